import org.microemu.app.Headless;

/**
 * Starts the MIDlet once for the tests, in MicroEmulator with no display (org.microemu.app.Headless),
 * its classes taken from the test's class path so that the tests can look into them.
 */
final class Phone {
	/**
	 * Set only after Headless.main returns, so MicroEmulator is started once however many test
	 * classes call start.
	 */
	private static boolean started = false;

	static synchronized void start() {
		if (!started) {
			Headless.main(new String[] {"--appclassloader", "system",
				"--impl", "org.microemu.cldc.file.FileSystem", "SpectrumMIDlet"});
			started = true;
		}
	}

	/**
	 * Polls about 500 times, 10 ms apart (some five seconds), then checks once more before
	 * failing.
	 */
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
