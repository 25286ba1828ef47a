package com.telnono.flashlight.erweima.model;

/**
 * One scanned code record, a row of table ewm (id, etype, econtent, ecre_t, egroup_t, iscollect).
 * ischeckbox is the row's check state in the history list and is not stored.
 */
public class ErWeiMaModel {

	private int id;
	private String type;
	private String content;
	private String cret;
	private String groupt;
	private int iscollect;
	private int ischeckbox;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCret() {
		return cret;
	}

	public void setCret(String cret) {
		this.cret = cret;
	}

	public String getGroupt() {
		return groupt;
	}

	public void setGroupt(String groupt) {
		this.groupt = groupt;
	}

	public int getIscollect() {
		return iscollect;
	}

	public void setIscollect(int iscollect) {
		this.iscollect = iscollect;
	}

	public int getIscheckbox() {
		return ischeckbox;
	}

	public void setIscheckbox(int ischeckbox) {
		this.ischeckbox = ischeckbox;
	}

}
