package com.quadefen.Jnpc.Event;

import java.util.ArrayList;

/**
 * One controller's identity and the events collected for it.
 */
public class EventBase {

	public String ip;							//agent's IP index
	public String model;						// Controller Mode
	public String ctlName;						//controller name
	public int uid;								//controller serial number
	public ArrayList evtObjs = new ArrayList();	//array of EventObj
	
	
}
