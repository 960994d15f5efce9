package com.quadefen.Jnpc.Event;

/**
 * One event kept in three string forms, plus its severity and time.
 */
public class EventObj {

	public String evtString;				// event string
	public String fullEvtString;			// event full string including adaptor id,date,time
	public String orgEvtString;				// original event string which is provided from controller
	public String severityStr;
	public int severity;					// severity level
	public String time;						// event time
}
