/*
 * Fans lifecycle events out to a list of registered listeners. The list is created lazily on the
 * first non-null add, so getCallbackListeners returns null until then. start, stop and pause call
 * onStart, onStop and onPause on each listener in insertion order. onFinish, onError and onChange
 * are relayed under the same name.
 */
package eu.aldevio.engine.action;

import java.util.ArrayList;

public abstract class CallbackAction implements ICallbackAction {

    /**
     * Null until a listener is first added; every notifier checks for null before looping.
     */
    private ArrayList<ICallbackListener> callbackListeners;

    @Override
    public void addCallbackListener(ICallbackListener callbackListener) {
        // Null listeners are ignored. The same listener can be added twice and is then notified
        // twice per event.
        if (callbackListener != null) {
            if (callbackListeners == null) {
                callbackListeners = new ArrayList<ICallbackListener>();
            }
            callbackListeners.add(callbackListener);
        }
    }

    @Override
    public ArrayList<ICallbackListener> getCallbackListeners() {
        return callbackListeners;
    }

    @Override
    public void pause() {
        if (getCallbackListeners() != null) {
            // The loop re-reads the size on each pass, so a listener added during notification is
            // also called in the same pass.
            for (int i = 0; i < getCallbackListeners().size(); i++) {
                getCallbackListeners().get(i).onPause();
            }
        }
    }

    @Override
    public void start() {
        if (getCallbackListeners() != null) {
            for (int i = 0; i < getCallbackListeners().size(); i++) {
                getCallbackListeners().get(i).onStart();
            }
        }
    }

    @Override
    public void stop() {
        if (getCallbackListeners() != null) {
            for (int i = 0; i < getCallbackListeners().size(); i++) {
                getCallbackListeners().get(i).onStop();
            }
        }
    }

    @Override
    public void onFinish() {
        if (getCallbackListeners() != null) {
            for (int i = 0; i < getCallbackListeners().size(); i++) {
                getCallbackListeners().get(i).onFinish();
            }
        }
    }

    @Override
    public void onError() {
        if (getCallbackListeners() != null) {
            for (int i = 0; i < getCallbackListeners().size(); i++) {
                getCallbackListeners().get(i).onError();
            }
        }
    }

    @Override
    public void onChange() {
        if (getCallbackListeners() != null) {
            for (int i = 0; i < getCallbackListeners().size(); i++) {
                getCallbackListeners().get(i).onChange();
            }
        }
    }

}
