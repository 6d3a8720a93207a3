/*
 * Describes one step: a move or a jump in one of four directions, or standing still, and caches
 * whether the type is a jump. Shared static instances cover every type. Both lookups return those
 * shared instances rather than new ones, so changing one through setAction or setStringValue
 * changes it for every holder. getOppositeAction reverses the direction while keeping the move or
 * jump kind.
 */
package eu.aldevio.talesofpocoro.bean;

public class Action
{
    public enum ActionType
    {
        MOVE_UP, MOVE_DOWN, MOVE_LEFT, MOVE_RIGHT,
        JUMP_UP, JUMP_DOWN, JUMP_LEFT, JUMP_RIGHT,
        STILL
    }

    public static final Action moveRightAction = new Action(ActionType.MOVE_RIGHT);
    public static final Action moveLeftAction = new Action(ActionType.MOVE_LEFT);
    public static final Action moveUpAction = new Action(ActionType.MOVE_UP);
    public static final Action moveDownAction = new Action(ActionType.MOVE_DOWN);
    public static final Action jumpRightAction = new Action(ActionType.JUMP_RIGHT);
    public static final Action jumpLeftAction = new Action(ActionType.JUMP_LEFT);
    public static final Action jumpUpAction = new Action(ActionType.JUMP_UP);
    public static final Action jumpDownAction = new Action(ActionType.JUMP_DOWN);
    public static final Action dummyAction = new Action(ActionType.STILL);

    private ActionType action;
    private boolean jumping;
    private String stringValue;

    public Action(ActionType action)
    {
        setAction(action);
    }

    /**
     * Picks the branch by the cached jumping flag, so JUMP_LEFT yields jumpRightAction and MOVE_UP
     * yields moveDownAction; STILL matches no branch and gives null.
     */
    public Action getOppositeAction()
    {
        if (jumping)
        {
            if (action.equals(ActionType.JUMP_UP))
            {
                return jumpDownAction;
            }
            else if (action.equals(ActionType.JUMP_DOWN))
            {
                return jumpUpAction;
            }
            else if (action.equals(ActionType.JUMP_LEFT))
            {
                return jumpRightAction;
            }
            else if (action.equals(ActionType.JUMP_RIGHT))
            {
                return jumpLeftAction;
            }
        }
        else
        {
            if (action.equals(ActionType.MOVE_UP))
            {
                return moveDownAction;
            }
            else if (action.equals(ActionType.MOVE_DOWN))
            {
                return moveUpAction;
            }
            else if (action.equals(ActionType.MOVE_LEFT))
            {
                return moveRightAction;
            }
            else if (action.equals(ActionType.MOVE_RIGHT))
            {
                return moveLeftAction;
            }
        }
        return null;
    }

    /**
     * Maps each move and jump type to its shared instance; STILL falls through every test and
     * yields null, and a null argument throws.
     */
    public static Action getActionFromActionType(ActionType actionType)
    {
        return actionType.equals(ActionType.JUMP_UP) ? jumpUpAction : actionType.equals(ActionType.JUMP_DOWN) ? jumpDownAction
                : actionType.equals(ActionType.JUMP_LEFT) ? jumpLeftAction : actionType.equals(ActionType.JUMP_RIGHT) ? jumpRightAction
                        : actionType.equals(ActionType.MOVE_UP) ? moveUpAction : actionType.equals(ActionType.MOVE_DOWN) ? moveDownAction
                                : actionType.equals(ActionType.MOVE_LEFT) ? moveLeftAction : actionType.equals(ActionType.MOVE_RIGHT) ? moveRightAction : null;

    }

    public ActionType getAction()
    {
        return action;
    }

    /**
     * Recomputes jumping on every change so getOppositeAction and isJumping follow the new type; a
     * null type throws here, and so does the constructor.
     */
    public void setAction(ActionType action)
    {
        this.action = action;
        this.jumping = this.action.equals(ActionType.JUMP_DOWN) || this.action.equals(ActionType.JUMP_RIGHT) || this.action.equals(ActionType.JUMP_LEFT) || this.action.equals(ActionType.JUMP_UP);
    }

    public String getStringValue()
    {
        return stringValue;
    }

    public void setStringValue(String stringValue)
    {
        this.stringValue = stringValue;
    }

    /**
     * Prints only the type name, so two instances of one type with different string values look
     * the same.
     */
    public String toString()
    {
        return action.toString();
    }

    public boolean isJumping()
    {
        return jumping;
    }
}
