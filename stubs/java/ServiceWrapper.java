// Stand-in for the Windows service wrapper: runs NpcMain and, on a "stop" line or the end of input, NpcMainStop in one JVM.
import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.quadefen.Jnpc.NpcMain;
import com.quadefen.Jnpc.NpcMainStop;

public class ServiceWrapper {
	public static void main(String[] args) throws Exception {
		NpcMain.main(args);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.equals("stop")) {
		}

		NpcMainStop.main(args);
		System.exit(0);
	}
}
