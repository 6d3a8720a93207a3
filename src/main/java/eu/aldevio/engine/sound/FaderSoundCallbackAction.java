/*
 * Moves a MediaPlayer's volume over time between silence and the device's music stream level, as a
 * CallbackAction advanced by repeated update calls. FADE_IN lowers the volume from the stream
 * level to 0 and then stops the player. FADE_OUT starts the player silent and raises it to the
 * stream level. start must run before update, since it sets fading and re-reads the stream level
 * into the current, target and reference volumes. When the target is reached, update notifies each
 * callback listener once and clears fading, so later updates do nothing.
 */
package eu.aldevio.engine.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import eu.aldevio.engine.action.CallbackAction;
import eu.aldevio.engine.action.ICallbackListener;

/**
 * A fader system for the sounds (Play with the MediaPlayer setVolume method)<br/>
 * This action create a new FadeIn/FadeOut on the mediaplayer<br/>
 *
 *
 */
public class FaderSoundCallbackAction extends CallbackAction {

	public enum FaderSoundType {
		FADE_IN, FADE_OUT
	}

	private boolean fading;
	private MediaPlayer mediaplayerToFade;
	private int targetVolume;
	/**
	 * Volume units per second; multiplied by the elapsed time and the direction, it gives each
	 * tick's step.
	 */
	private int speedVolume;
	private float currentVolume;
	private float volumeStep;
	/**
	 * -1 for FADE_IN and +1 for FADE_OUT; it becomes 0 once the target is reached or when no type
	 * is given. The finish test in update keys on it.
	 */
	private int directionVolume;
	/** The music stream level at start, which the player's full volume (1) stands for. */
	private int streamVolume;
	private FaderSoundType faderSoundType;
	private Context context;

	public FaderSoundCallbackAction(Context context,
			MediaPlayer mediaplayerToFade, int speedVolume,
			FaderSoundType faderSoundType, ICallbackListener callbackListener) {
		this(context, mediaplayerToFade, speedVolume, faderSoundType);
		addCallbackListener(callbackListener);
	}

	public FaderSoundCallbackAction(Context context,
			MediaPlayer mediaplayerToFade, int speedVolume,
			FaderSoundType faderSoundType) {

		this.context = context;
		this.mediaplayerToFade = mediaplayerToFade;
		this.speedVolume = speedVolume;
		this.faderSoundType = faderSoundType;

		// Same setup as start, so the getters report the fade's levels before start runs.
		if (FaderSoundType.FADE_IN.equals(faderSoundType)) {
			this.directionVolume = -1;

			AudioManager audioManager = (AudioManager) this.context
					.getSystemService(Context.AUDIO_SERVICE);
			this.currentVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			this.targetVolume = 0;

		} else if (FaderSoundType.FADE_OUT.equals(faderSoundType)) {
			this.directionVolume = 1;

			this.currentVolume = 0;
			AudioManager audioManager = (AudioManager) this.context
					.getSystemService(Context.AUDIO_SERVICE);
			this.targetVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

		} else {

			// With a null type the direction stays 0, so update adds nothing and the finish test
			// never passes.
			this.directionVolume = 0;
		}

	}

	@Override
	public void start() {
		super.start();
		setFading(true);

		// Levels are re-read on every start because SoundMusicManager reuses one action per type
		// and swaps only the player and speed through setters.
		if (FaderSoundType.FADE_IN.equals(faderSoundType)) {
			this.directionVolume = -1;
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			this.currentVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			this.targetVolume = 0;
		} else if (FaderSoundType.FADE_OUT.equals(faderSoundType)) {
			// The player is silenced before it starts, so the fade begins from zero rather than at
			// full volume.
			mediaplayerToFade.setVolume(0, 0);
			this.currentVolume = 0;
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			this.targetVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

			mediaplayerToFade.start();
		}
		// The stream level is where a FADE_IN starts and where a FADE_OUT ends.
		this.streamVolume = Math.max((int) this.currentVolume, this.targetVolume);
	}

	public void update(long elapsedMilliseconds) {

		// Does nothing once fading is cleared, or while the current level already equals the
		// target.
		if (isFading() && this.targetVolume != this.currentVolume) {
			// Volume step for this tick, e.g. speed 40 over 16 ms going up gives 40*16*1/1000 = 0.64.
			this.volumeStep = (this.speedVolume * elapsedMilliseconds * this.directionVolume)
					/ 1000f;

			// FADE_OUT grows in proportion to the current level, using 0.1 at zero. With target 10
			// and step 0.64, the first tick goes from 0 to 0.0064, and each later tick multiplies
			// the level by 1.064.
			if (FaderSoundType.FADE_OUT.equals(faderSoundType)) {
				this.currentVolume += this.volumeStep
						* (this.currentVolume != 0 ? this.currentVolume
								: 0.1f)
						/ this.targetVolume;
			} else if (FaderSoundType.FADE_IN.equals(faderSoundType)) {
				// FADE_IN falls linearly: a step of -0.64 per 16 ms tick takes a level of 10 to 0
				// in about 16 ticks.
				this.currentVolume += this.volumeStep;
			}

			if ((this.directionVolume == 1
					&& this.currentVolume >= this.targetVolume)
					|| (this.directionVolume == -1 && this.currentVolume <= this.targetVolume)) {
				// Clamps to the target so any overshoot never reaches setVolume.
				this.currentVolume = this.targetVolume;
				this.directionVolume = 0;

				// Listeners are told before fading is cleared and before a FADE_IN stops the
				// player.
				if (getCallbackListeners() != null) {
					for (int i = 0; i < getCallbackListeners().size(); i++) {
						getCallbackListeners().get(i).onFinish();
					}
				}

				setFading(false);

				if (FaderSoundType.FADE_IN.equals(faderSoundType)) {
					mediaplayerToFade.stop();
				}
			}

			// Also runs on the final tick, after a FADE_IN has already stopped the player. The
			// player takes 0 to 1, a share of the stream level.
			mediaplayerToFade.setVolume(currentVolume / streamVolume, currentVolume / streamVolume);
		}
	}

		/**
		 * Only clears fading; the player keeps its current volume and playing state.
		 */
		@Override
	public void stop() {
		super.stop();
		setFading(false);
	}

	/**
	 * Freezes the fade at its current level; a later start re-reads the levels rather than
	 * resuming.
	 */
	@Override
	public void pause() {
		super.pause();
		setFading(false);
	}

	public boolean isFading() {
		return fading;
	}

	public void setFading(boolean fading) {
		this.fading = fading;
	}

	public MediaPlayer getMediaplayerToFade() {
		return mediaplayerToFade;
	}

	public void setMediaplayerToFade(MediaPlayer mediaplayerToFade) {
		this.mediaplayerToFade = mediaplayerToFade;
	}

	public int getTargetVolume() {
		return targetVolume;
	}

	public void setTargetVolume(int targetVolume) {
		this.targetVolume = targetVolume;
	}

	public int getSpeedVolume() {
		return speedVolume;
	}

	public void setSpeedVolume(int speedVolume) {
		this.speedVolume = speedVolume;
	}

	public float getCurrentVolume() {
		return currentVolume;
	}

	public void setCurrentVolume(float currentVolume) {
		this.currentVolume = currentVolume;
	}

	public int getDirectionVolume() {
		return directionVolume;
	}

	public void setDirectionVolume(int directionVolume) {
		this.directionVolume = directionVolume;
	}

	public FaderSoundType getFaderSoundType() {
		return faderSoundType;
	}

	public void setFaderSoundType(FaderSoundType faderSoundType) {
		this.faderSoundType = faderSoundType;
	}
}
