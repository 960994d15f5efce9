/*
 * Callbacks Redundancy_2 invokes from its threads on connections, non-protocol data, keep-alive
 * timeouts and role changes; it ignores the int results.
 */
package Redundancy;

import java.net.Socket;

public interface RedundantListener
{
	int newConnectionAccepted(Socket sk);
	int serverConnected(String server, Socket sk);
	int serverOnlined();
	int clientRecv(Socket sk, byte[] data, int len);
	int systemChange2BackupUnit();
	int systemTerminated(Exception e);
	int prepareSendReleaseRequest(Socket sk);
	int serverRecv(Socket sk, byte[] data, int len);
	int clientTimeout();
}
