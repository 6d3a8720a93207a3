package eu.aldevio.engine.action;

// Used for smaller / simpler callbacks to implement as inline as possible
public abstract class SuperSimpleCallback {

    /**
     * One callback with no arguments and no result.
     */
    public abstract void execute();

}
