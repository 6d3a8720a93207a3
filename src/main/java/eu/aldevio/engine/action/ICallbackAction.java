/*
 * Contract for an object that keeps callback listeners and relays its start, stop, pause, finish,
 * error and change events to them.
 */
package eu.aldevio.engine.action;

import java.util.ArrayList;

public interface ICallbackAction {

    public ArrayList<ICallbackListener> getCallbackListeners();

    public void addCallbackListener(ICallbackListener callbackListener);

    public void start();

    public void stop();

    public void onFinish();

    public void onError();

    public void onChange();

    public void pause();

}
