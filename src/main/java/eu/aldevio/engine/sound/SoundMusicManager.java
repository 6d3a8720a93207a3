/*
 * Keeps one shared manager that plays registered resource ids either as music, each through its
 * own MediaPlayer, or as short sounds through one SoundPool; the id list that holds the id decides
 * which. getInstance(parentThread) builds it once, reading the music and sound switches from
 * OptionsManager and registering the game's tracks and sounds. Musics can be brought in or out
 * through two reusable FaderSoundCallbackAction objects, which only move while the owner keeps
 * calling update. clean releases the players and the pool and clears the singleton.
 */
package eu.aldevio.engine.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import eu.aldevio.engine.action.ICallbackListener;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.component.IGameComponent;
import eu.aldevio.engine.sound.FaderSoundCallbackAction.FaderSoundType;
import eu.aldevio.talesofpocoro.R;
import eu.aldevio.talesofpocoro.component.OptionsManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is a manager to play musics (MediaPlayer) and sounds (SoundPool).
 * Musics can be faded in/out (see FaderSoundCallbackAction) <br/>
 * It follows the level of the device for the sounds (for the FadeIn/FadeOut)<br/>
 * 
 * 
 */
public class SoundMusicManager implements IGameComponent {

	private static final String TAG = "SoundMusicManager";
	private static SoundMusicManager singleton;

	/**
	 * Filled on the first play of each music and keyed by resource id.
	 */
	private HashMap<Integer, MediaPlayer> mediaPlayers;
	private SoundPool soundPool;
	private boolean running;
	private boolean playMusic;
	private boolean playSounds;
	/**
	 * Maps a resource id to the sample id that the pool's load returned.
	 */
	private HashMap<Integer, Integer> soundPoolIdMap;
	/**
	 * A flag set by play and cleared by stop; it does not follow a stream that ends by itself.
	 */
	private HashMap<Integer, Boolean> soundPoolStateMap;
	/**
	 * Holds the stream id of each sound's latest play, which stop needs.
	 */
	private HashMap<Integer, Integer> soundPoolStreamIdMap;

	/**
	 * One action per fade type, reused across musics; see createFaderSoundCallbackAction.
	 */
	private FaderSoundCallbackAction fadeInAction;
	private FaderSoundCallbackAction fadeOutAction;
	private final int MAX_SOUNDPOOL_STREAMS = 10;
	private BaseThread parentThread;

	private final ArrayList<Integer> musicIds;
	private final ArrayList<Integer> soundIds;

	public final int FADE_IN_SPEED = 40; // speed given to the fade in action
	public final int FADE_OUT_SPEED = 40; // speed given to the fade out action

	/**
	 * Private constructor, use the "getInstance" method with the parent
	 * thread.
	 */
	private SoundMusicManager(BaseThread parentThread) {
		this.parentThread = parentThread;
		musicIds = new ArrayList<Integer>();
		soundIds = new ArrayList<Integer>();

		// initComponent must run before addSound, which loads into the pool and writes to the maps
		// that initComponent creates. The id lists are still empty here, so its load loop does
		// nothing.
		initComponent();

		setPlayMusic(OptionsManager.getInstance(parentThread.getContext())
				.getMusic());
		setPlaySounds(OptionsManager.getInstance(parentThread.getContext())
				.getSound());

		addMusic(R.raw.music_menu);
		addMusic(R.raw.music_easy);
		addMusic(R.raw.music_normal);
		addMusic(R.raw.music_hard);
		
		addSound(R.raw.sound_boing);
		addSound(R.raw.sound_down);
		addSound(R.raw.sound_down2);
		addSound(R.raw.sound_fail);
		addSound(R.raw.sound_steam);
		addSound(R.raw.sound_telport);
		addSound(R.raw.sound_win);
	}

	/**
	 * parentThread is used only for the first build; later calls return the existing manager
	 * whatever thread they pass.
	 */
	public synchronized static SoundMusicManager getInstance(
			BaseThread parentThread) {
		if (singleton == null) {
			synchronized (SoundMusicManager.class) {
				singleton = new SoundMusicManager(parentThread);
			}
		}
		return singleton;
	}

	/**
	 * Returns null until the other overload has run, and again after clean.
	 */
	public synchronized static SoundMusicManager getInstance() {
		return singleton;
	}

	@Override
	public void initComponent() {
		mediaPlayers = new HashMap<Integer, MediaPlayer>();
		soundPool = new SoundPool(MAX_SOUNDPOOL_STREAMS,
				AudioManager.STREAM_MUSIC, 100);

		soundPoolIdMap = new HashMap<Integer, Integer>();
		soundPoolStateMap = new HashMap<Integer, Boolean>();
		soundPoolStreamIdMap = new HashMap<Integer, Integer>();

		// Reloads every registered sound, so calling initComponent again rebuilds the pool with
		// the same ids.
		for (Integer soundId : soundIds) {
			soundPoolIdMap.put(soundId,
					soundPool.load(parentThread.getContext(), soundId, 1));
			soundPoolStateMap.put(soundId, false);
		}
	}

	@Override
	public void update(long elapsedMilliseconds) {
		// Each fade advances only while its action is fading, so between fades this does nothing.
		if (fadeInAction != null && fadeInAction.isFading()) {
			fadeInAction.update(elapsedMilliseconds);
		}

		if (fadeOutAction != null && fadeOutAction.isFading()) {
			fadeOutAction.update(elapsedMilliseconds);
		}
	}

	@Override
	public void clean() {
		// Stops everything without fading, releases the players and the pool, then drops the
		// singleton so the next getInstance(parentThread) builds a new manager.
		stopMusic(false);
		stopSound();
		for (MediaPlayer mediaPlayer : mediaPlayers.values()) {
			mediaPlayer.release();
		}
		soundPool.release();
		singleton = null;
	}

	@Override
	public void catchException(Exception e) {

	}

	public void play(int musicId) {
		play(musicId, false, false);
	}

	/**
	 * An id in neither list, or with its switch off, does nothing; errors are logged by the catch
	 * below.
	 */
	public void play(final int musicId, boolean loop, final boolean fadeOut) {
		try {
			if (isMusic(musicId) && isPlayMusic()) {

				if (getMediaPlayer(musicId) == null) {

					// On the first play of a music, the new player starts at once. With fadeOut
					// and no fade-out running, the fade action silences and starts it instead. If
					// a fade-out is already running, the new player just starts normally.
					final MediaPlayer mp = MediaPlayer.create(
							parentThread.getContext(), musicId);
					mp.setLooping(loop);
					if (fadeOut
							&& (fadeOutAction == null || !fadeOutAction
									.isFading())) {
						createFaderSoundCallbackAction(mp, FADE_OUT_SPEED,
								FaderSoundType.FADE_OUT);
						fadeOutAction.start();
					} else if (!mp.isPlaying()) {
						mp.start();
					}

					// The prepared listener matters only for later plays, which re-prepare this
					// player after it was stopped.
					addOnPrepareListener(fadeOut, mp);

					mediaPlayers.put(musicId, mp);
				} else {
					MediaPlayer mp = getMediaPlayer(musicId);
					mp.setLooping(loop);
					addOnPrepareListener(fadeOut, mp);

					// Reuses the player: prepareAsync needs it stopped, and the onPrepared
					// listener then starts or fades it.
					mp.prepareAsync();
				}

			} else if (isSound(musicId) && isPlaySounds()
					&& soundPool != null) {

				AudioManager mgr = (AudioManager) parentThread.getContext()
						.getSystemService(Context.AUDIO_SERVICE);
				// Both channel volumes take the raw music stream level. A true loop gives a loop
				// count of 1, which is one repeat and not endless looping.
				soundPoolStreamIdMap.put(musicId, soundPool.play(soundPoolIdMap.get(musicId).intValue(),
						mgr.getStreamVolume(AudioManager.STREAM_MUSIC),
						mgr.getStreamVolume(AudioManager.STREAM_MUSIC), 1,
						loop ? 1 : 0, 1.0f));
				soundPoolStateMap.put(musicId, true);
			}
		} catch (Exception e) {
			Log.w(SoundMusicManager.TAG, "Erreur while playing : " + musicId
					+ " : " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void addOnPrepareListener(final boolean fadeOut,
			final MediaPlayer mp) {
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaplayer) {
				if (fadeOut
						&& (fadeOutAction == null || !fadeOutAction
								.isFading())) {
					createFaderSoundCallbackAction(mp, FADE_OUT_SPEED,
							FaderSoundType.FADE_OUT);
					fadeOutAction.start();
				} else if (!mp.isPlaying()) {
					mp.start();
				}
			}
		});
	}

	public void stop(int musicId, boolean fadeIn) {
		try {
			if (isMusic(musicId)) {

				// A music never played has no player, so this throws and the empty catch below
				// swallows it.
				if (getMediaPlayer(musicId).isPlaying()) {

					// With fadeIn and no fade-in running, the action lowers the volume and stops
					// the player itself when done; otherwise the player stops at once.
					if (fadeIn
							&& (fadeInAction == null || !fadeInAction
									.isFading())) {

						createFaderSoundCallbackAction(getMediaPlayer(musicId),
								FADE_IN_SPEED, FaderSoundType.FADE_IN);
						fadeInAction.start();

					} else {
						getMediaPlayer(musicId).stop();
					}

				}
			} else if (isSound(musicId) && soundPool != null) {
				// The pool stops a stream by the id that play returned; a sound never played has none.
				if (soundPoolStreamIdMap.containsKey(musicId)) {
					soundPool.stop(soundPoolStreamIdMap.get(musicId));
				}
				soundPoolStateMap.put(musicId, false);
			}

		} catch (Exception e) {
		}

	}

	public void stopMusic(boolean fadeIn) {
		// Stops every registered music, not just the playing one; a failure is ignored and the
		// loop continues.
		for (Integer musicId : musicIds) {
			try {
				stop(musicId, fadeIn);
			} catch (Exception e) {
			}
		}
	}

	public void stopSound() {
		for (Integer musicId : soundIds) {
			try {
				stop(musicId, false);
			} catch (Exception e) {
			}
		}
	}

	public void stopAll(boolean fadeIn) {
		stopMusic(fadeIn);
		stopSound();
	}

	private MediaPlayer getMediaPlayer(int musicId) {
		return mediaPlayers.containsKey(musicId) ? mediaPlayers.get(musicId)
				: null;
	}

	private boolean isSound(int id) {
		return soundIds.contains(id);
	}

	private boolean isMusic(int id) {
		return musicIds.contains(id);
	}

	public boolean isSoundPlaying(int musicId) {
		boolean playing = false;

		if (isMusic(musicId)) {
			playing = getMediaPlayer(musicId) != null ? getMediaPlayer(musicId)
					.isPlaying() : false;
		} else if (isSound(musicId)) {
			// For sounds this is the map flag, not the pool's real stream state.
			playing = soundPoolStateMap.get(musicId);
		}
		return playing;
	}

	public boolean isPlayMusic() {
		return playMusic;
	}

	public void setPlayMusic(boolean playMusic) {
		this.playMusic = playMusic;
	}

	public boolean isPlaySounds() {
		return playSounds;
	}

	public void setPlaySounds(boolean playSounds) {
		this.playSounds = playSounds;
	}

	@Override
	public BaseThread getParentThread() {
		return parentThread;
	}

	@Override
	public void setParentThread(BaseThread thread) {
		this.parentThread = thread;

	}

	public void createFaderSoundCallbackAction(MediaPlayer mediaplayerToFade,
			int speedVolume, FaderSoundType faderSoundType) {
		createFaderSoundCallbackAction(mediaplayerToFade, speedVolume,
				faderSoundType, null);
	}

	/**
	 * Reuses the existing action of the same type if there is one, clearing fading and swapping
	 * the player and speed; start then re-reads the levels.
	 */
	public void createFaderSoundCallbackAction(MediaPlayer mediaplayerToFade,
			int speedVolume, FaderSoundType faderSoundType,
			ICallbackListener callbackListener) {
		if (FaderSoundType.FADE_IN.equals(faderSoundType)) {
			if (fadeInAction == null) {
				fadeInAction = new FaderSoundCallbackAction(getParentThread()
						.getContext(), mediaplayerToFade, speedVolume,
						faderSoundType);
			} else {
				fadeInAction.setFading(false);

				fadeInAction.setSpeedVolume(speedVolume);
				fadeInAction.setMediaplayerToFade(mediaplayerToFade);
			}

		} else if (FaderSoundType.FADE_OUT.equals(faderSoundType)) {
			if (fadeOutAction == null) {
				fadeOutAction = new FaderSoundCallbackAction(getParentThread()
						.getContext(), mediaplayerToFade, speedVolume,
						faderSoundType);
			} else {
				fadeOutAction.setFading(false);

				fadeOutAction.setSpeedVolume(speedVolume);

				fadeOutAction.setMediaplayerToFade(mediaplayerToFade);
			}

		}

	}

	public FaderSoundCallbackAction getFadeInAction() {
		return fadeInAction;
	}

	public void setFadeInAction(FaderSoundCallbackAction fadeInAction) {
		this.fadeInAction = fadeInAction;
	}

	public FaderSoundCallbackAction getFadeOutAction() {
		return fadeOutAction;
	}

	public void setFadeOutAction(FaderSoundCallbackAction fadeOutAction) {
		this.fadeOutAction = fadeOutAction;
	}

	public ArrayList<Integer> getMusicIds() {
		return musicIds;
	}

	public ArrayList<Integer> getSoundIds() {
		return soundIds;
	}

	/**
	 * Registers a sound once and loads it into the pool right away; returns false for a duplicate
	 * id. Needs initComponent to have run.
	 */
	public boolean addSound(int soundId) {
		boolean added = false;
		if (!this.getSoundIds().contains(soundId)) {
			this.getSoundIds().add(soundId);
			soundPoolIdMap.put(soundId,
					soundPool.load(parentThread.getContext(), soundId, 1));
			soundPoolStateMap.put(soundId, false);
			added = true;
		}

		return added;
	}

	/**
	 * Only registers the id; the music's player is made on its first play.
	 */
	public boolean addMusic(int musicId) {
		boolean added = false;
		if (!this.getMusicIds().contains(musicId)) {
			this.getMusicIds().add(musicId);
			added = true;
		}

		return added;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setRunning(boolean running) {
		this.running = running;
	}
}
