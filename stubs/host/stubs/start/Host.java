/*
 * The host's part for the game under Robolectric, and no more: it builds and resumes ToPActivity,
 * calls ToPView's surface callbacks (which Robolectric does not), gives the window focus, keeps the
 * main looper running in step with the wall clock, and delivers gamepad keys, the right stick and
 * touches as a device would. The audio device is Robolectric's own: every raw file is given media
 * info so that MediaPlayer plays it.
 */
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import eu.aldevio.talesofpocoro.R;
import eu.aldevio.talesofpocoro.ToPActivity;
import eu.aldevio.talesofpocoro.ToPView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public final class Host {

    /** A key is held until the game has drawn a whole frame with it down, or that long at most. */
    private static final long HOLD_MILLIS = 500;

    /** The scan code of a pad's Back button. */
    private static final int SCAN_CODE_BACK = 158;

    private ActivityController<ToPActivity> controller;
    private Toast lastToast;
    private long lastIdle = System.currentTimeMillis();

    /** Builds, resumes and shows the activity, then hands ToPView its surface and the focus. */
    public ToPActivity start() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(ToPActivity.class).setup();
        ToPView view = controller.get().getView();
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        view.onWindowFocusChanged(true);
        return controller.get();
    }

    public ActivityController<ToPActivity> controller() {
        return controller;
    }

    /** Runs the main looper for that long. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the main looper until the condition holds or the time is out; tells which. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The looper's clock follows the wall clock, which the game's own thread goes by.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastIdle)));
            lastIdle = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Presses and releases a key (a KeyEvent name without KEYCODE_, such as BUTTON_A). */
    public void press(String keyName) {
        press(KeyEvent.keyCodeFromString("KEYCODE_" + keyName));
    }

    /** Presses, holds and releases a key on the dialog on top, else on the activity. */
    public void press(int keyCode) {
        long now = SystemClock.uptimeMillis();
        int scanCode = keyCode == KeyEvent.KEYCODE_BACK ? SCAN_CODE_BACK : 0;
        int source = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD;
        deliver(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 1, scanCode, 0, source));
        // The frame under way may have passed its update already: the next one sees the key.
        long frame = frames();
        runUntil(() -> frames() > frame + 1, HOLD_MILLIS);
        deliver(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, 0, 1, scanCode, 0, source));
    }

    /** Moves the pad's right stick (axes Z and RZ, -1 to 1); 0, 0 lets it rest. */
    public void stick(float z, float rz) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_Z, z);
        coords.setAxisValue(MotionEvent.AXIS_RZ, rz);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0);
        controller.get().dispatchGenericMotionEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the screen at that point, down then up. */
    public void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        controller.get().dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        controller.get().dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Frames shown by the GPU stand-in. Robolectric never loads javax classes itself, so the
     * stand-in that the game's EGL reaches is the one beside EGLContext, not a copy of its own.
     */
    public static long frames() {
        try {
            return (Long) EGLContext.class.getClassLoader().loadClass("stubs.gpu.StandInGpu").getMethod("frames").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints what a player would read now: the dialog on top and a new toast. */
    public void showScreen() {
        Dialog dialog = controller.get().getCurrentDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder buttons = new StringBuilder();
            collectButtons(dialog.getWindow().getDecorView(), buttons);
            System.out.println("screen: dialog \"" + text(dialog.findViewById(R.id.alertTitle)) + "\"" + buttons);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast && toast.getView() != null) {
            lastToast = toast;
            System.out.println("screen: toast \"" + text(toast.getView().findViewById(R.id.toast_text)) + "\"");
        }
    }

    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static void collectButtons(View view, StringBuilder buttons) {
        if (view instanceof Button && view.isShown()) {
            buttons.append(" [").append(((Button) view).getText()).append(view.isFocused() ? "*" : "").append("]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    /**
     * Hands the event to the window on top; a D-pad press that nothing takes moves the focus, as
     * Android's window system does.
     */
    private void deliver(KeyEvent event) {
        Dialog dialog = controller.get().getCurrentDialog();
        boolean onDialog = dialog != null && dialog.isShowing();
        boolean handled = onDialog ? dialog.dispatchKeyEvent(event) : controller.get().dispatchKeyEvent(event);
        int direction = focusDirection(event.getKeyCode());
        if (!handled && direction != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            View focused = (onDialog ? dialog.getWindow() : controller.get().getWindow()).getDecorView().findFocus();
            View next = focused == null ? null : focused.focusSearch(direction);
            if (next != null) {
                next.requestFocus(direction);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int focusDirection(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return View.FOCUS_RIGHT;
            default:
                return 0;
        }
    }
}
