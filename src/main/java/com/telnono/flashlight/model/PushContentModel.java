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

	public void setContent(String content) {
		this.content = content;
	}

	public String getJump() {
		return jump;
	}

	public void setJump(String jump) {
		this.jump = jump;
	}
}
