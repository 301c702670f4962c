/*
 * Starts the stand-ins for the app's servers, once per JVM: the HTTP stand-in on 127.0.0.1:80
 * (every server name of the app, see stubs/hosts) and the push stand-in on 127.0.0.1:5000.
 * Tests and the app's start call start(); main runs them alone.
 */
package standin;

public final class StandIns {

	private static boolean started;

	private StandIns() {
	}

	public static synchronized void start() {
		if (!started) {
			try {
				HttpStandIn.start(80);
				PushStandIn.start(5000);
			} catch (Exception e) {
				throw new IllegalStateException("stand-in servers", e);
			}
			started = true;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-ins on 127.0.0.1:80 and 127.0.0.1:5000");
		Thread.currentThread().join();
	}
}
