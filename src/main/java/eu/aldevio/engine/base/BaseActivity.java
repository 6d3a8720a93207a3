/*
 * Base Android activity that passes key, touch, trackball and generic motion input to an attached
 * BaseView first, falling back to the default handling when there is no view or the view declines.
 * It keeps one Toast and tracks the most recently shown CustomAlertDialog, running dialog, toast
 * and caller work on the UI thread through runOnUiThread. quit cleans the view's thread on the UI
 * thread and then calls finish, which hides the dialog and stops the thread before finishing.
 * setView must be called before onResume, because onResume uses the view without a null check.
 */
package eu.aldevio.engine.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import eu.aldevio.engine.ui.CustomAlertDialog;
import eu.aldevio.engine.ui.ICustomAlertDialogBuilderListener;
import eu.aldevio.engine.ui.IInvokeOnUIThread;
import eu.aldevio.talesofpocoro.component.OptionsManager;

public class BaseActivity extends Activity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    private BaseView baseView;

    private Toast toast;

    private CustomAlertDialog currentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toast is created once per activity instance from the application context.
        if (toast == null) {
            toast = new Toast(super.getApplicationContext());
        }
    }

    protected boolean isFullscreenOpaque() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getView() != null && getView().onKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getView() != null && getView().onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (getView() != null && getView().onTrackballEvent(event)) {
            return true;
        } else {
            return super.onTrackballEvent(event);
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Generic motion events take the trackball path, so the view sees them the same way and
        // they never reach the default generic dispatch.
        return onTrackballEvent(ev);
    }

    public void quit() {
        try {
            // The clean-up is posted to the UI thread. finish sits in the finally block, so the
            // activity still finishes when clean throws.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if ((getView() != null) && (getView().getThread() != null)) {
                            getView().getThread().clean();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Exception while stopping thread :" + e);
                    } finally {
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while quiting");
        }
    }

    @Override
    public void finish() {
        try {
            // When called on the UI thread the dismissal runs at once; from another thread it is
            // only queued.
            hideAlertDialog();
            if ((getView() != null) && (getView().getThread() != null)) {
                getView().getThread().requestExitAndWait();
            }
        } catch (Exception e) {
            // A failure while stopping the view's thread is only logged, so super.finish still
            // runs.
            Log.w(TAG, "Exception while stopping thread :" + e);
        }
        // The system calls onDestroy once the activity has finished.
        super.finish();
        // Only a request to the JVM; collection is not guaranteed.
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        // The view is paused before the framework pause, so the view's own pause runs first.
        if (getView() != null) {
            getView().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Throws NullPointerException if no view was attached through setView.
        getView().onResume();
        super.onResume();
    }

    public BaseView getView() {
        return baseView;
    }

    public void setView(BaseView view) {
        baseView = view;
    }

    public Toast getToast() {
        return toast;
    }

    public void showToast(final Toast toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast.show();
            }
        });
    }

    /**
     * Always returns true, whether or not a dialog was showing, because the dismissal is only
     * posted.
     */
    public boolean hideAlertDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }
            }
        });
        return true;
    }

    /**
     * Returns true once the work is posted; errors inside the posted Runnable are not caught here
     * and do not change the result.
     */
    public boolean showCustomAlertDialog(final CustomAlertDialog.Builder builder, final ICustomAlertDialogBuilderListener listener) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (builder != null) {
                        CustomAlertDialog dialog;
                        if (listener != null) {
                            dialog = builder.create();
                            // The dialog is hidden so the listener can adjust or replace it before
                            // it appears; a null result from the listener is caught by the check
                            // below.
                            dialog.hide();
                            dialog = listener.onCreate(dialog);
                            OptionsManager.getInstance();
                            // The fullscreen window flag is applied only on the listener path; a
                            // builder used without a listener shows the dialog as created.
                            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } else {
                            dialog = builder.create();
                        }
                        if (dialog != null) {
                            dialog.show();
                            // currentDialog always refers to the latest dialog shown, which
                            // hideAlertDialog and finish dismiss.
                            currentDialog = dialog;
                        }
                    }
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while showing alert dialog");
            return false;
        }
    }

    public CustomAlertDialog getCurrentDialog() {
        return currentDialog;
    }

    /**
     * Runs codeToRun.exec on the UI thread with params passed through unchanged; exceptions thrown
     * by exec itself are not caught here.
     */
    public void invokeOnUithread(final IInvokeOnUIThread codeToRun, final String[] params) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    codeToRun.exec(params);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while invoking method on ui thread");
        }
    }

}
