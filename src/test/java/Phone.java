import org.microemu.app.Headless;

/**
 * Starts MicroEmulator once for the tests, with no display, as org.microemu.app.Headless does.
 */
final class Phone {
	private static boolean started = false;

	static synchronized void start() {
		if (!started) {
			Headless.main(new String[0]);
			started = true;
		}
	}

	static void waitFor(String what, Condition condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.holds(); i++) {
			Thread.sleep(10);
		}
		if (!condition.holds()) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	interface Condition {
		boolean holds();
	}
}
