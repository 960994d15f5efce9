// Replacement for the outside utility library's tool.Tool: little-endian byte helpers.
package tool;

public class Tool {

	public static void setValue(byte[] buf, long value, int offset, int len) {
		for (int i = 0; i < len; i++)
			buf[offset + i] = (byte) (value >>> (8 * i));
	}

	public static void setValue(byte[] buf, byte[] src, int offset, int len) {
		System.arraycopy(src, 0, buf, offset, Math.min(len, src.length));
	}

	public static int getInt(byte[] buf, int offset, int len) {
		return (int) getLong(buf, offset, len);
	}

	public static long getLong(byte[] buf, int offset, int len) {
		long rc = 0;
		for (int i = len - 1; i >= 0; i--)
			rc = (rc << 8) | (buf[offset + i] & 0xFF);
		return rc;
	}

	public static String getIPString(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) + "." + (buf[offset + 1] & 0xFF) + "." + (buf[offset + 2] & 0xFF) + "." + (buf[offset + 3] & 0xFF);
	}

	public static byte[] getIpByte(String ip) {
		byte[] rc = new byte[4];
		String[] parts = ip.trim().split("\\.");
		for (int i = 0; i < 4 && i < parts.length; i++)
			rc[i] = (byte) Integer.parseInt(parts[i]);
		return rc;
	}

	public static void printHexBytes(byte[] buf, String title) {
		StringBuffer sb = new StringBuffer(title);
		for (int i = 0; i < buf.length; i++) {
			if (i % 16 == 0)
				sb.append("\n");
			sb.append(String.format("%02X ", buf[i] & 0xFF));
		}
		System.out.println(sb);
	}
}
