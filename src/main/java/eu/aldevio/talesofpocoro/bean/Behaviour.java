/*
 * Abstract base for what a Being does over time: subclasses report their BehaviourType and advance
 * in update by elapsed milliseconds, acting on the parentBeing given at construction.
 */
package eu.aldevio.talesofpocoro.bean;

public abstract class Behaviour
{
    public enum BehaviourType
    {
        STILL, WALK_AROUND, WALK_PATH, PATROL_STILL, PATROL_AROUND, PATROL_PATH, SURPRISED
    }

    public static int WAIT_TIME = 2000;

    protected Being parentBeing;

    public Behaviour(Being parent)
    {
        this.parentBeing = parent;
    }

    public Being getParentBeing()
    {
        return parentBeing;
    }

    public abstract BehaviourType getBehaviourType();

    public abstract void update(long elapsedMilliseconds);
}
