package ch.tachyon.tunnel.testbundle;

/** A plugin that starts a thread and never stops it (the thread ends by itself later). */
public class ThreadLeaker extends BundleGain {
	public ThreadLeaker() {
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ex) {
				// ends
			}
		}, "Leaked thread");
		thread.setDaemon(true);
		thread.start();
	}
}
