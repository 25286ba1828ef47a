/*
 * Plain holder for one push entry as stored in the push table, with a getter and setter for each
 * field. Its fields follow PushModel's, with the show model kept under the name showModel_t, plus
 * the isshow flag.
 */
package com.telnono.flashlight.model;

/**
 * A push entry as stored in the push table; isshow is 0 until its notification was posted.
 */
public class PushSModel {
	private int id;
	private String title;
	private String firstTime;
	private String lastTime;
	/**
	 * Stored counterpart of PushModel's showModel text.
	 */
	private String showModel_t;
	/**
	 * Stored counterpart of PushModel's content text.
	 */
	private String content;
	private int isshow;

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

	public String getShowModel_t() {
		return showModel_t;
	}

	public void setShowModel_t(String showModel_t) {
		this.showModel_t = showModel_t;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getIsshow() {
		return isshow;
	}

	public void setIsshow(int isshow) {
		this.isshow = isshow;
	}
}
