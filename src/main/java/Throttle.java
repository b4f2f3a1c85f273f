/**
 * Counts update calls between periodic resets: tick resets the counter and records the reset time,
 * then skips the next three ticks, so resets happen on every fourth tick. The interval is fixed at
 * 3500 whatever the constructor receives.
 */
public final class Throttle {

	private long lastResetTime;
	private long lastTime;
	
	private int counter = 0;

	private int skipCount = 0;
	private int interval;
	
	public Throttle(int prefsInterval) {
		interval = 3500;
	}
	
	public final void update(byte speaker, long time) {
		lastTime = time;
		counter++;
	}

	public final void tick(long time) {
		try {
			if (skipCount == 0) {
				//not skipping -> reset the counter
				resetTimer(time);
				//prepare to skip ticks
				skipCount = 3;
			} else {
				//skipping ticks
				skipCount--;
			}
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	private void resetTimer(long time) {
		try {
			counter = 0;
			lastResetTime = time;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
