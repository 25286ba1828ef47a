/*
 * Pairs a category id with its class name, printable via toString.
 */
package com.telnono.flashlight.model;

public class Type {
	public int cid;
	public String appclassname;
	
	@Override
	public String toString() {
		return "Type [cid=" + cid + ", appclassname=" + appclassname + "]";
	}
	
	
}
