// Replacement for the outside utility library's tool.SwingWorker: construct() runs on a new thread.
package tool;

public abstract class SwingWorker {

	public abstract Object construct();

	public void start() {
		new Thread() {
			public void run() {
				construct();
			}
		}.start();
	}
}
