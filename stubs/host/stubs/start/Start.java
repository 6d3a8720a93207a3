/*
 * Entry of the start command: runs GameHost, the game under Robolectric, with the given keys.
 */
package stubs.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        System.setProperty("keys", String.join(" ", args));
        Result result = JUnitCore.runClasses(GameHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
