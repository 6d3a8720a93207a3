/*
 * Receives lifecycle events from an ICallbackAction and exposes the action it belongs to.
 */
package eu.aldevio.engine.action;

public interface ICallbackListener {

    public ICallbackAction getCallbackAction();

    public void onStart();

    public void onStop();

    public void onFinish();

    public void onError();

    public void onChange();

    public void onPause();

}
