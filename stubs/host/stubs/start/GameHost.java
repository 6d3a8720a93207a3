/*
 * The start: runs the game with ToPActivity as its entry under Robolectric, its host here, with
 * the stats stand-in listening. Keys come from the system property "keys" (names such as BUTTON_A,
 * DPAD_LEFT, BACK, BUTTON_L1, separated by spaces or commas). Android's log is printed. It ends
 * when the game quits (the process exits) or when the keys have run out.
 */
package stubs.start;

import eu.aldevio.talesofpocoro.ToPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class GameHost {

    /** The longest the splash and the fade into the menu may take. */
    private static final long START_MILLIS = 20000;
    /** Time given to the game to answer each key. */
    private static final long KEY_MILLIS = 1500;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        StatsServer stats = StatsServer.start();
        try {
            Host host = new Host();
            ToPActivity activity = host.start();
            host.runUntil(() -> ShadowToast.getLatestToast() != null, START_MILLIS);
            host.showScreen();
            for (String key : System.getProperty("keys", "").split("[,\\s]+")) {
                if (!key.isEmpty() && !activity.isFinishing()) {
                    System.out.println("host: key " + key);
                    host.press(key);
                    host.run(KEY_MILLIS);
                    host.showScreen();
                }
            }
        } finally {
            stats.stop();
        }
    }
}
