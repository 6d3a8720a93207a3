/*
 * Represents a movement or interaction command as an ActionType, with an optional string value and
 * an optional interactive target. Callers share the static instances, one for each walk and action
 * direction, and compare them by reference; getOppositeWalkAction relies on that.
 * getRandomWalkAction picks one of the eight walking directions, and isWalk and isAction sort a
 * type into movement or interaction.
 */
package eu.aldevio.engine.action;

import java.util.Random;

public class Action {

    public enum ActionType {
        DUMMY,
        WALK_UP,
        WALK_UP_LEFT,
        WALK_UP_RIGHT,
        WALK_DOWN,
        WALK_DOWN_LEFT,
        WALK_DOWN_RIGHT,
        WALK_LEFT,
        WALK_RIGHT,
        WALK_STOP,
        UNDO,
        ACTION,
        ACTION_UP,
        ACTION_LEFT,
        ACTION_RIGHT,
        ACTION_DOWN
    }

    public final static Action walkUpAction = new Action(ActionType.WALK_UP);
    public final static Action walkUpLeftAction = new Action(ActionType.WALK_UP_LEFT);
    public final static Action walkUpRightAction = new Action(ActionType.WALK_UP_RIGHT);
    public final static Action walkDownAction = new Action(ActionType.WALK_DOWN);
    public final static Action walkDownLeftAction = new Action(ActionType.WALK_DOWN_LEFT);
    public final static Action walkDownRightAction = new Action(ActionType.WALK_DOWN_RIGHT);
    public final static Action walkLeftAction = new Action(ActionType.WALK_LEFT);
    public final static Action walkRightAction = new Action(ActionType.WALK_RIGHT);
    public final static Action walkStopAction = new Action(ActionType.WALK_STOP);

    public final static Action undoAction = new Action(ActionType.UNDO);

    public final static Action actionAction = new Action(ActionType.ACTION);
    public final static Action actionUpAction = new Action(ActionType.ACTION_UP);
    public final static Action actionDownAction = new Action(ActionType.ACTION_DOWN);
    public final static Action actionLeftAction = new Action(ActionType.ACTION_LEFT);
    public final static Action actionRightAction = new Action(ActionType.ACTION_RIGHT);
    /**
     * A separate shared instance from actionAction, with a null target. setTargetInteractive
     * changes this object in place, so a target set here is seen by everyone holding the
     * reference.
     */
    public final static Action actionInteractiveAction = new Action(ActionType.ACTION, null);

    public final static Action dummyAction = new Action(ActionType.DUMMY);

    /**
     * One generator serves every call to getRandomWalkAction.
     */
    private static final Random random = new Random();

    private ActionType action;
    private String stringValue;
    private IInteractive targetInteractive;

    public static Action getRandomWalkAction() {
        Action action;
        // nextInt(8) yields 0 to 7, so each of the eight directions is equally likely and the
        // default branch is not reached; walkStopAction is never returned.
        switch (random.nextInt(8)) {
        case 0:
            action = walkDownAction;
            break;
        case 1:
            action = walkDownLeftAction;
            break;
        case 2:
            action = walkDownRightAction;
            break;
        case 3:
            action = walkUpAction;
            break;
        case 4:
            action = walkUpLeftAction;
            break;
        case 5:
            action = walkUpRightAction;
            break;
        case 6:
            action = walkLeftAction;
            break;
        case 7:
            action = walkRightAction;
            break;
        default:
            action = walkStopAction;
            break;
        }
        return action;
    }

    /**
     * Matches by reference, so only the shared static instances are recognised. A fresh new
     * Action(ActionType.WALK_UP) falls through to walkStopAction. Null input returns null, and
     * walkDownLeftAction maps to walkUpRightAction.
     */
    public static Action getOppositeWalkAction(Action _action) {
        Action action;
        if (_action == null) {
            action = null;
        } else if (_action == walkDownAction) {
            action = walkUpAction;
        } else if (_action == walkDownLeftAction) {
            action = walkUpRightAction;
        } else if (_action == walkDownRightAction) {
            action = walkUpLeftAction;
        } else if (_action == walkUpAction) {
            action = walkDownAction;
        } else if (_action == walkUpLeftAction) {
            action = walkDownRightAction;
        } else if (_action == walkUpRightAction) {
            action = walkDownLeftAction;
        } else if (_action == walkLeftAction) {
            action = walkRightAction;
        } else if (_action == walkRightAction) {
            action = walkLeftAction;
        } else {
            action = walkStopAction;
        }
        return action;
    }

    /**
     * The type is stored as given; the string value and target start as null.
     */
    public Action(ActionType action) {
        setAction(action);
    }

    /**
     * Delegates to the one-argument constructor, then attaches the target; walkStop and the other
     * shared instances use the shorter form and keep a null target.
     */
    public Action(ActionType action, IInteractive targetIInteractive) {
        this(action);
        setTargetInteractive(targetIInteractive);
    }

    public ActionType getAction() {
        return action;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    public String toString() {
        // Yields the enum constant name, e.g. "WALK_UP".
        return action.toString();
    }

    /**
     * Only the eight directional walk types count; WALK_STOP, UNDO, DUMMY and the ACTION types
     * return false.
     */
    public boolean isWalk() {
        return action.equals(ActionType.WALK_DOWN) || action.equals(ActionType.WALK_UP) || action.equals(ActionType.WALK_LEFT) || action.equals(ActionType.WALK_RIGHT) || action.equals(ActionType.WALK_DOWN_LEFT)
                || action.equals(ActionType.WALK_DOWN_RIGHT) || action.equals(ActionType.WALK_UP_LEFT) || action.equals(ActionType.WALK_UP_RIGHT);
    }

    /**
     * True for plain ACTION and its four directional variants; walk, stop, undo and dummy types
     * return false.
     */
    public boolean isAction() {
        return action.equals(ActionType.ACTION) || action.equals(ActionType.ACTION_UP) || action.equals(ActionType.ACTION_DOWN)
                || action.equals(ActionType.ACTION_LEFT) || action.equals(ActionType.ACTION_RIGHT);
    }

    public IInteractive getTargetInteractive() {
        return targetInteractive;
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public Action setTargetInteractive(IInteractive targetInteractive) {
        this.targetInteractive = targetInteractive;
        return this;
    }

}
