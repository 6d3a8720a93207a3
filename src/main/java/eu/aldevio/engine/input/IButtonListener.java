/*
 * Callback pair for a button, with one method for click and one for release.
 */
package eu.aldevio.engine.input;

public interface IButtonListener {
        
        void onButtonClick();
        
        void onButtonRelease();
}
