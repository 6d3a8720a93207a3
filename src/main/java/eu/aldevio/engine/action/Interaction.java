/*
 * Interaction with guard conditions and a link to a following interaction, so interactions can
 * form a chain.
 */
package eu.aldevio.engine.action;

public abstract class Interaction {

    public Condition[] conditions;

    public Interaction nextInteraction;

    public abstract boolean launchAction();

    public abstract String getText();

    public abstract int getIcon();

    public abstract boolean isTextOnly();

}
