package com.telnono.flashlight.model;

/**
 * The content of a push entry: the notification text and where a tap on it leads.
 */
public class PushContentModel {
	public String content;
	public String jump;

	public String getContent() {
		return content;
	}

	public String getJump() {
		return jump;
	}
}
