package jaldero;

import java.util.Vector;

public class IPEntry {
	String ip;
	boolean isAlive = true;

	public IPEntry(String ip){
		this.ip = ip;		
	}

	public String toString(){
		return "IP Entry:"+ip;
	}

	public Vector toTableVector(){
		Vector v = new Vector();

		// The entry matching JaldeRo.ip is labeled "(Myself)" and is always reported as Valid.
		if(JaldeRo.ip.equals(ip)){
			isAlive = true;
			v.add(ip+"(Myself)");
		}else
			v.add(ip);
		if(isAlive)
			v.add("Valid");
		else
			v.add("Not Valid");

		return v;
	}
}
