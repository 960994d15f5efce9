package jaldero;

public class ProxySyncThread extends Thread {

	public ProxySyncThread(JaldeRo agent) {
	}

	public void close() {
	}

	public void createPacketAndSend() {
	}
}
