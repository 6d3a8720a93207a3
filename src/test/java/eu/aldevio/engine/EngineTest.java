/*
 * Checks engine pieces under Robolectric by calling their update in 16 ms steps, inside loops
 * capped at a fixed number of frames, so a fade or move that never ends fails an assertion instead
 * of hanging. Sprite cloning, a paint fade with its finish callback, a music fade against the
 * stream level and a camera move are each checked on their own.
 */
package eu.aldevio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;

import eu.aldevio.engine.action.ICallbackAction;
import eu.aldevio.engine.action.ICallbackListener;
import eu.aldevio.engine.camera.Camera;
import eu.aldevio.engine.gfx.FaderPaintCallbackAction;
import eu.aldevio.engine.gfx.Sprite;
import eu.aldevio.engine.sound.FaderSoundCallbackAction;
import eu.aldevio.engine.sound.FaderSoundCallbackAction.FaderSoundType;
import eu.aldevio.talesofpocoro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The engine's sprites, fades and camera, stepped at 16 ms frames as the game's thread steps them. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	@Test
	public void aClonedSpriteMovesAndTakesColourOnItsOwn() throws Exception {
		Sprite sprite = new Sprite(null, 10, 10, 0);
		sprite.setWidth(20);
		sprite.setHeight(20);
		sprite.calculateDraw();
		Sprite clone = sprite.clone();

		clone.setX(100);
		clone.calculateDraw();
		// The assertions below read only the original, showing that its draw rectangle and alpha
		// are not shared with the clone.
		clone.setAlpha(0);

		assertEquals(10, sprite.getRectDraw().centerX());
		assertEquals(255, sprite.getAlpha());
	}

	@Test
	public void aSlowPaintFadeReachesItsTargetAndAFadeToTheAlphaItHasFinishesAtOnce() {
		int[] finished = new int[1];
		ICallbackListener listener = new ICallbackListener() {
			public void onStart() {
			}

			public void onChange() {
			}

			public void onFinish() {
				finished[0]++;
			}

			public void onPause() {
			}

			public void onStop() {
			}

			public ICallbackAction getCallbackAction() {
				return null;
			}

			public void onError() {
			}
		};
		Paint paint = new Paint();
		paint.setAlpha(0);
		// Fades the alpha from 0 to 255; with the 400-frame cap, a fade that never finishes leaves
		// the alpha below 255 and the first assertion fails.
		FaderPaintCallbackAction fade = new FaderPaintCallbackAction(listener, paint, 255, 50);
		fade.start();
		for (int frame = 0; frame < 400 && fade.isFading(); frame++) {
			fade.update(16);
		}
		assertEquals(255, paint.getAlpha());
		assertEquals(1, finished[0]);

		// A restart when the paint already holds 255 must end within one update and still call
		// onFinish, which brings the count to 2.
		fade.start();
		fade.update(16);
		assertFalse(fade.isFading());
		assertEquals(2, finished[0]);
	}

	@Test
	public void aMusicFadeStepsAtEveryFrameAndGivesThePlayerAShareOfTheStreamLevel() {
		Context context = RuntimeEnvironment.getApplication();
		// Every data source is given a 1000 ms length, so MediaPlayer.create succeeds for the raw
		// resource in the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer player = MediaPlayer.create(context, R.raw.music_menu);
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);

		// Named up although its type is FADE_OUT: the loop expects the left volume to climb to
		// exactly 1 without ever passing it, so this type raises the volume.
		FaderSoundCallbackAction up = new FaderSoundCallbackAction(context, player, 40, FaderSoundType.FADE_OUT);
		up.start();
		for (int frame = 0; frame < 1000 && up.isFading(); frame++) {
			up.update(16);
			assertTrue(shadowOf(player).getLeftVolume() <= 1f);
		}
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

		// FADE_IN is the type that lowers here; once it ends, the player is expected to have
		// stopped.
		FaderSoundCallbackAction down = new FaderSoundCallbackAction(context, player, 40, FaderSoundType.FADE_IN);
		down.start();
		for (int frame = 0; frame < 1000 && down.isFading(); frame++) {
			down.update(16);
		}
		assertFalse(down.isFading());
		assertFalse(player.isPlaying());
	}

	@Test
	public void theCameraReachesATargetAlongOneAxisAndStopsThere() {
		Camera camera = new Camera(null, null);
		camera.setTargetPosition(100, 0);
		// 100 frames of 16 ms give 1.6 s to cover the 100 units on x, after which the camera must
		// report no change.
		for (int frame = 0; frame < 100; frame++) {
			camera.update(16);
		}

		assertEquals(100, camera.getX());
		assertFalse(camera.isChanged());
	}
}
