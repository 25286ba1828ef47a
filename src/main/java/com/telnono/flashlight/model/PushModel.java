package com.telnono.flashlight.model;

/**
 * A push entry as the server sends it. showModel and content stay JSON text: they are stored as
 * they are and read later through TorchTask.getPushTime and TorchTask.getPushContent.
 */
public class PushModel {
	private int id;
	private String title;
	private String firstTime;
	private String lastTime;
	private String showModel;
	private String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstTime() {
		return firstTime;
	}

	public void setFirstTime(String firstTime) {
		this.firstTime = firstTime;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public String getShowModel() {
		return showModel;
	}

	public void setShowModel(String showModel) {
		this.showModel = showModel;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
