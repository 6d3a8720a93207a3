/*
 * Holds one guard: a test name, an optional value and a flag that inverts the outcome. toString
 * leaves out the value part when it is null.
 */
package eu.aldevio.engine.action;

public class Condition {

    public String test;
    public String value;
    public boolean inverted;

    public Condition(String _test, String _value, boolean _inverted) {
        test = _test;
        value = _value;
        inverted = _inverted;
    }

    @Override
    public String toString() {
        return "Condition : " + " test=" + test + (value != null ? " - value=" + value : "") + (inverted ? " inverted" : "");
    }

}
