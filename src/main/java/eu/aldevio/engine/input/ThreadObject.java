/*
 * Empty class that declares no fields or methods.
 */
package eu.aldevio.engine.input;

public class ThreadObject {
}
