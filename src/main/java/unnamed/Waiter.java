package unnamed;

public interface Waiter {
	/**
	 * Blocks until ready.
	 * 
	 * @throws InterruptedException
	 */
	public void waitUntilReady() throws InterruptedException;
}
