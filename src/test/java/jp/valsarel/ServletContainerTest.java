/*
 * Runs start, stop and restart through SecureSwitchTest.run and watches the container two ways:
 * whether localhost:18080 answers HTTP, and which child processes of the test JVM have a command
 * line ending in Bootstrap start or Bootstrap stop. tearDown stops any container a test leaves
 * running, first through SecureSwitch and then by force.
 */
package jp.valsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/**
 * start / stop / restart : repo の conf/nyx.properties と tomcat/ で Apache Tomcat を動かします。
 */
public class ServletContainerTest {

	/**
	 * Any HTTP status counts as up; a refused or failed connection counts as down.
	 */
	private static boolean answers() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080/").openConnection();
			return c.getResponseCode() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Waits about 30 seconds at most for the port to reach the wanted state, then returns a fresh
	 * check.
	 */
	private static boolean waitAnswers(boolean up) throws InterruptedException {
		for (int i = 0; i < 300 && answers() != up; i++) {
			Thread.sleep(100);
		}
		return answers() == up;
	}

	private static List<ProcessHandle> containers() {
		return containers("start");
	}

	/** Bootstrap を word (start / stop) で動かしている子プロセス */
	private static List<ProcessHandle> containers(String word) {
		// Only direct children are scanned; a process whose command line the platform does not
		// report is treated as an empty string and never matches.
		return ProcessHandle.current().children()
				.filter(p -> p.info().commandLine().orElse("").endsWith("Bootstrap " + word))
				.collect(Collectors.toList());
	}

	@After
	public void tearDown() throws Exception {
		if (!containers().isEmpty()) {
			SecureSwitchTest.run(null, "stop");
			waitAnswers(false);
		}
		containers().forEach(ProcessHandle::destroyForcibly);
	}

	@Test
	public void startThenStop() throws Exception {
		// Fails early when something else already answers on the port, since every later check
		// would pass regardless.
		assertFalse("port 18080 is taken", answers());
		SecureSwitchTest.run(null, "start");
		assertTrue(waitAnswers(true));
		SecureSwitchTest.run(null, "stop");
		assertTrue(waitAnswers(false));
	}

	@Test
	public void restartReplacesARunningContainer() throws Exception {
		SecureSwitchTest.run(null, "start");
		assertTrue(waitAnswers(true));
		ProcessHandle old = containers().get(0);
		SecureSwitchTest.run(null, "restart");
		// start は stop の終了後に動きます
		assertTrue(containers("stop").isEmpty());
		// Waits up to 30 seconds for the old container to exit; get throws TimeoutException
		// otherwise.
		old.onExit().get(30, TimeUnit.SECONDS);
		for (int i = 0; i < 300 && containers().isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Exactly one container must be running afterwards, so restart must not leave the old one
		// alongside the new one.
		assertEquals(1, containers().size());
		assertTrue(waitAnswers(true));
	}
}
