/*
 * Builds binary reply messages for incoming requests. Each create method sizes a new array as
 * BASESIZE plus its payload, copies and patches the request's 40-byte header through setHeader,
 * fills payload fields with Tool.setValue starting at offset 40, and calls setCRC last. setCRC
 * must come last because its checksum covers every byte written before it. The public rc field is
 * replaced on every call, so it always holds the most recent reply.
 */
package jaldero;

import autoraidclass.Device;
import autoraidclass.concurrent.ConcurrentHashMap;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import tool.Tool;

public class CreateOutputMsg {
	/**
	 * 40 header bytes plus a 4-byte trailing CRC, so the payload starts at BASESIZE - 4 and a
	 * reply with no payload is exactly 44 bytes.
	 */
	final int BASESIZE = 44;
	public byte[] rc;

	public byte[] createGetAllDevice(InputMessage inMsg, List log) {
		int count = log.size();

		rc = new byte[BASESIZE + count * 16];
		setHeader(inMsg.msg, rc, 350, count * 16);

		for (int i = 0; i < count; i++) {
			LogName ln = (LogName) log.get(i);

			// Only the uid is written, at the second 4-byte slot of each 16-byte record; the other
			// 12 bytes stay zero.
			Tool.setValue(rc, ln.uid, BASESIZE + i * 16, 4);
		}
		setCRC(rc);

		return rc;
	}

	public byte[] createGetAllDevice(InputMessage inMsg, ThreadGroup devicesGroup) {
		// activeCount is only an estimate, so enumerate may leave trailing nulls; instanceof skips
		// them.
		int count = devicesGroup.activeCount();
		Thread[] ts = new Thread[count];
		devicesGroup.enumerate(ts);
		// The first pass counts only handlers with a nonzero uid, so the array holds exactly one
		// record per device written in the second pass.
		count = 0;

		for (int i = 0; i < ts.length; i++) {
			if (ts[i] instanceof DeviceHandler) {
				DeviceHandler devH = (DeviceHandler) ts[i];
				if (devH.device.uid != 0)
					count++;
			}
		}

		rc = new byte[BASESIZE + count * 16];
		setHeader(inMsg.msg, rc, 350, count * 16);
		int j = 0;
		for (int i = 0; i < ts.length; i++) {
			
			try {
				if (ts[i] instanceof DeviceHandler) {
					DeviceHandler devH = (DeviceHandler) ts[i];

					if (devH.device.uid != 0) {
						// deviceID is the first field of each 16-byte record, which spans from
						// BASESIZE - 4. For j = 1, the fields sit at 56, 60, 64, 68 and 70.
						Tool.setValue(rc, devH.device.deviceID, BASESIZE - 4 + j * 16, 4);
						Tool.setValue(rc, devH.device.uid, BASESIZE + j * 16, 4);
						byte[] ips = toIPByte(devH.device.getAgent().ip);
						Tool.setValue(rc, ips, BASESIZE + 4 + j * 16, 4);
						Tool.setValue(rc, devH.device.getAgent().port, BASESIZE + 8 + j * 16, 2);
						Tool.setValue(rc, (devH.device.getAgent().useSSL) ? 1 : 0, BASESIZE + 10 + j * 16, 1);
						j++;
					}
					
				}


			} catch (Exception e) {
				// j is not advanced when a device throws, so the next device overwrites that
				// partly written slot.
				e.printStackTrace();
			}
		}
		setCRC(rc);

		return rc;
	}

	public byte[] createGetAuthenticateKey(InputMessage inMsg, byte[] enval) {
		rc = new byte[BASESIZE + 4 + enval.length];
		// The declared size counts a 1-byte length field plus the key, but the key starts 4 bytes
		// into the payload, after the length byte and 3 unused bytes.
		setHeader(inMsg.msg, rc, 350, 1 + enval.length);
		Tool.setValue(rc, enval.length, BASESIZE - 4, 1);
		System.arraycopy(enval, 0, rc, BASESIZE, enval.length);
		setCRC(rc);
		return rc;
	}

	public byte[] createGetDeviceErrInfo(InputMessage inMsg, HashMap errDevice, int dataLen) {
		rc = new byte[BASESIZE + dataLen];
		setHeader(inMsg.msg, rc, 350, dataLen);

		// Major and minor version bytes at 40 and 41 and the data type at 44 are echoed from the
		// request into the same positions.
		int major = Tool.getInt(inMsg.msg, BASESIZE - 4, 1);
		int minor = Tool.getInt(inMsg.msg, BASESIZE - 3, 1);
		int dataType = Tool.getInt(inMsg.msg, BASESIZE, 1);
		int cntDev = errDevice.size();
		Tool.setValue(rc, major, BASESIZE - 4, 1);
		Tool.setValue(rc, minor, BASESIZE - 3, 1);
		Tool.setValue(rc, dataType, BASESIZE, 1);
		Tool.setValue(rc, cntDev, BASESIZE + 2, 2);
		int i = 0;
		// device records follow the 8-byte data header and one 8-byte index entry per device
		int offset = 4 * 2 + errDevice.size() * 2 * 4;
		int len = 0;
		Iterator deviceIter = errDevice.keySet().iterator();

		while (deviceIter.hasNext()) {
			try {
				Device device = (Device) deviceIter.next();
				ConcurrentHashMap errData = (ConcurrentHashMap) errDevice.get(device);
				int cnt = errData.size(), j = 0;
				String modelName = device.getPage18().getModelName(), ctlrName = device.getPage18().getControllerName();
				// Worked example: 2 error components, model "AB" and controller "C" give 24 + 8 +
				// 2 + 1 = 35 bytes.
				len = 6 * 4 + cnt * 4 + modelName.getBytes().length + ctlrName.getBytes().length;
				// Index entry i sits 8 bytes apart: uid (4), record length (2), record offset (2);
				// offsets count from the payload start at 40.
				Tool.setValue(rc, device.getUID(), BASESIZE + 4 + i * 4 * 2, 4);
				Tool.setValue(rc, len, BASESIZE + 8 + i * 4 * 2, 2);
				Tool.setValue(rc, offset, BASESIZE + 10 + i * 4 * 2, 2);
				int errCnt = errData.size();
				Tool.setValue(rc, device.deviceID, offset + BASESIZE - 4, 4);
				Tool.setValue(rc, Tool.getIpByte(device.getAgent().ip), offset + BASESIZE, 4);
				Tool.setValue(rc, device.getAgent().port, offset + BASESIZE + 4, 4);
				Tool.setValue(rc, (device.getAgent().useSSL) ? 1 : 0, offset + BASESIZE + 8, 1);
				Tool.setValue(rc, modelName.length(), offset + BASESIZE + 10, 2);
				// Model name bytes follow the 24-byte fixed part and the 4-byte error entries.
				// With one device, offset 16 and 2 errors, this stores 48.
				Tool.setValue(rc, offset + 6 * 4 + errCnt * 4, offset + BASESIZE + 12, 2);

				if (modelName.length() > 0)
					try {
						Tool.setValue(rc, modelName.getBytes(), offset + BASESIZE + 20 + errCnt * 4, modelName.length());
					} catch (ArrayIndexOutOfBoundsException ex) {
						System.err.println("modelName " + modelName);
						ex.printStackTrace();
					}
				Tool.setValue(rc, ctlrName.length(), offset + BASESIZE + 14, 2);
				Tool.setValue(rc, offset + 6 * 4 + errCnt * 4 + modelName.length(), offset + BASESIZE + 16, 2);
				if (ctlrName.length() > 0)
					Tool.setValue(rc, ctlrName.getBytes(), offset + BASESIZE + 20 + errCnt * 4 + modelName.length(), ctlrName.length());
				Tool.setValue(rc, errCnt, offset + BASESIZE + 18, 1);
				j = 0;
				Iterator itt = errData.keySet().iterator();
				while (itt.hasNext()) {
					Integer component = (Integer) itt.next();
					int cntErr = (Integer) errData.get(component);
					// Each error entry holds the component id at +24 and its count at +26,
					// relative to the record start.
					Tool.setValue(rc, component.intValue(), offset + BASESIZE + 20 + j * 4, 1);
					Tool.setValue(rc, cntErr, offset + BASESIZE + 22 + j * 4, 1);
					j++;
				}
				// Advances to the next record only after success; the catch below zeroes this
				// device's whole 8-byte index entry and leaves offset where it was.
				offset += len;
			} catch (Exception ex) {
				ex.printStackTrace();
				Tool.setValue(rc, 0, BASESIZE + 4 + i * 4 * 2, 8);
			}
			i++;
		}
		setCRC(rc);
		return rc;
	}

	public byte[] createGetDevicePage(InputMessage inMsg, DeviceHandler devH, byte[] pagedata) {
		rc = new byte[BASESIZE + pagedata.length + 8];
		setHeader(inMsg.msg, rc, 350, pagedata.length + 8);
		// Layout: deviceID at 40, uid at 44, page bytes from 48, then the CRC.
		Tool.setValue(rc, devH.device.deviceID, BASESIZE - 4, 4);
		Tool.setValue(rc, devH.device.uid, BASESIZE, 4);
		System.arraycopy(pagedata, 0, rc, BASESIZE + 4, pagedata.length);
		setCRC(rc);
		return rc;
	}

	public byte[] createGetEvent(InputMessage inMsg, byte[] evtByte, int index, int uid) {
		rc = new byte[BASESIZE + evtByte.length + 8];
		setHeader(inMsg.msg, rc, 350, evtByte.length + 8);
		// Layout: uid at 40, index at 44, event bytes from 48.
		Tool.setValue(rc, uid, BASESIZE - 4, 4);
		Tool.setValue(rc, index, BASESIZE, 4);
		System.arraycopy(evtByte, 0, rc, BASESIZE + 4, evtByte.length);
		setCRC(rc);
		return rc;
	}
	
	public byte[] createGetEventLog(InputMessage inMsg, byte[] evtByte, int index, int uid) {
		rc = new byte[BASESIZE + evtByte.length + 8];
		setHeader(inMsg.msg, rc, 350, evtByte.length + 8);
		// Uses the same layout as createGetEvent: uid, index, then the event bytes.
		Tool.setValue(rc, uid, BASESIZE - 4, 4);
		Tool.setValue(rc, index, BASESIZE, 4);
		System.arraycopy(evtByte, 0, rc, BASESIZE + 4, evtByte.length);
		setCRC(rc);
		return rc;
	}

	public byte[] createGetEvtLogSize(InputMessage inMsg, int uid, int size) {
		rc = new byte[BASESIZE + 8];
		setHeader(inMsg.msg, rc, 350, 8);
		// A 52-byte reply: uid at 40, size at 44, CRC at 48.
		Tool.setValue(rc, uid, BASESIZE - 4, 4);
		Tool.setValue(rc, size, BASESIZE, 4);
		setCRC(rc);
		return rc;
	}
	
	public byte[] createMsg(InputMessage inMsg, int statusCode) {
		// Header-only reply whose status is the caller's code and whose payload size is 0.
		rc = new byte[BASESIZE];
		setHeader(inMsg.msg, rc, statusCode, 0);
		setCRC(rc);
		return rc;
	}

	/**
	 * Writes the CRC32 of all bytes but the last four into those four, least significant byte
	 * first; 0x11223344 is stored as 44 33 22 11.
	 */
	private static void setCRC(byte[] msg) {
		int len = msg.length - 4;
		CRC32 crc = new CRC32();
		crc.update(msg, 0, len);
		long checksum = crc.getValue();
		for (int i = 0; i < 4; i++) {
			msg[len + i] = (byte) (checksum & 0xFF);
			checksum >>= 8;
		}
	}

	/**
	 * Builds a header from nothing rather than from a request, with 0xAEFA at 0, 40 at 2, the op
	 * code at 4, 1 at 8, the status at 16 and the payload size at 20.
	 */
	private void setHeader(byte[] out, int opCode, int status, int inputSize) {
		Tool.setValue(out, 0xAEFA, 0, 2);
		Tool.setValue(out, 40, 2, 2);
		Tool.setValue(out, opCode, 4, 2);
		out[8] = (byte) 1;
		Tool.setValue(out, status, 16, 2);

		Tool.setValue(out, inputSize, 20, 4);
	}

	private void setHeader(byte[] in, byte[] out, int status, int inputSize) {
		// Echoing the request's first 40 bytes keeps its header fields in the reply; the request
		// must hold at least 40 bytes.
		System.arraycopy(in, 0, out, 0, 40);
		out[8] = (byte) 1;
		// Bytes 18 and 19 are cleared before status (16-17) and payload size (20-23) are written.
		out[18] = (byte) 0;
		out[19] = (byte) 0;
		Tool.setValue(out, status, 16, 2);
		Tool.setValue(out, inputSize, 20, 4);
	}

	private static byte[] toIPByte(String ip) {
		// Stays as four zero bytes if the address lookup throws.
		byte[] rc = new byte[4];

		try {
			rc = InetAddress.getByName(ip).getAddress();

		} catch (Exception e) {
			e.printStackTrace();

		}

		return rc;
	}

}
