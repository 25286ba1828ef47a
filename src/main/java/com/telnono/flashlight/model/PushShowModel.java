/*
 * Wraps one string field t with a getter and setter.
 */
package com.telnono.flashlight.model;

public class PushShowModel {
	public String t;

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

}
