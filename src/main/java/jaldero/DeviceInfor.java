/*
 * Holds a device ID and uid pair in package-visible fields.
 */
package jaldero;

public class DeviceInfor
{
	int uid;
	int deviceID;
	
	public DeviceInfor(int deviceID, int uid)
	{
		this.deviceID = deviceID;
		this.uid = uid;
	}
}
