/*
 * Carries one update record: id, version, download link and note, serializable and printable.
 */
package com.telnono.flashlight.model;

import java.io.Serializable;

public class Update implements Serializable{
	public int id;
	public String version;
	public String downloadUrl;
	public String note;
	
	@Override
	public String toString() {
		return "Update [id=" + id + ", version=" + version + ", downloadUrl="
				+ downloadUrl + ", note=" + note + "]";
	}
	
}
