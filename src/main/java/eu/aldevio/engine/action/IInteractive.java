/*
 * An object in the scene that carries an Interaction, has logical and drawing coordinates and a
 * draw rectangle, can be highlighted, and can be activated by a Sprite.
 */
package eu.aldevio.engine.action;

import android.graphics.Rect;

import eu.aldevio.engine.gfx.Sprite;

public interface IInteractive {

    public Interaction getInteraction();

    public void setInteraction(Interaction interaction);

    public int getX();

    public int getY();

    public int getDrawX();

    public int getDrawY();

    public Rect getRectDraw();

    public boolean isHighlighted();

    public void setHighlighted(boolean isHighlighted);

    public boolean activate(Sprite sprite);

}
