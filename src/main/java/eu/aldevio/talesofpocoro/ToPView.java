/*
 * Surface view that owns a ToPThread: each constructor creates one, and when the surface is
 * destroyed the view asks the thread to exit and waits before the base teardown.
 */
package eu.aldevio.talesofpocoro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import eu.aldevio.engine.base.BaseActivity;
import eu.aldevio.engine.base.BaseView;

public class ToPView extends BaseView {

    private static final String TAG = "ToPView";

    public ToPView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public ToPView(Context context, AttributeSet attrs, BaseActivity activity) {
        super(activity, context, attrs);
        setThread(getNewThread());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The thread is stopped before the base class handles the destroyed surface.
        getThread().requestExitAndWait();
        super.surfaceDestroyed(holder);
    }

    @Override
    public ToPThread getThread() {
        return (ToPThread) super.getThread();
    }

    @Override
    public ToPThread getNewThread() {
        return new ToPThread(this);
    }

}
