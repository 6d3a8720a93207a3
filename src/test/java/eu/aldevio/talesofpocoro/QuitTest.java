/*
 * Runs stubs.start.Start in a child JVM with the test's own classpath and the key names BACK,
 * BUTTON_A and BUTTON_B as arguments, and merges the child's stderr into its stdout. The
 * jdk.net.hosts.file property makes the child resolve host names from stubs/hosts.
 */
package eu.aldevio.talesofpocoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Yes on the quit prompt ends the process, so it runs the start in a process of its own.
 */
public class QuitTest {

	@Test
	public void yesOnTheQuitPromptEndsTheProcess() throws Exception {
		Process start = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djdk.net.hosts.file=stubs/hosts", "-Drobolectric.usePreinstrumentedJars=false",
				"-cp", System.getProperty("java.class.path"), "stubs.start.Start", "BACK", "BUTTON_A", "BUTTON_B")
				.redirectErrorStream(true).start();
		// readAllBytes returns only once the child closes its output, so the waitFor that follows
		// only bounds the exit.
		String output = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertTrue(start.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, start.exitValue());
		// BUTTON_A is logged and BUTTON_B never is: the process ended on Yes before the last key.
		assertTrue(output, output.contains("screen: dialog \"Quit\""));
		assertTrue(output.contains("host: key BUTTON_A"));
		assertFalse(output.contains("host: key BUTTON_B"));
	}
}
