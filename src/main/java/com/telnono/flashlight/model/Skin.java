/*
 * Describes one skin both as server JSON and as local download state. The @SerializedName
 * annotations map server keys such as imageurl, downzip, var1 and var2 onto readable fields.
 * status, progress, isDownloading and the transient handler track a download on the device.
 * Equality depends on id alone.
 */
package com.telnono.flashlight.model;

import android.os.Handler;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Skin implements Serializable{
	
	public Integer id;
	public String name;
	
	@SerializedName(value = "imageurl")
	public String icon;
	public String note;
	
	@SerializedName(value = "downzip")
	public String url;
	
	@SerializedName(value = "var6")
	public String size;
	
	@SerializedName(value = "var1")
	public int recommend;
	
	@SerializedName(value = "var2")
	public int rate;
	
	/**
	 * new 0不是新的 1是新的
	 */
	@SerializedName(value = "new")
	public int newFlag;
	public int pubDate;
	/**
	 * 状态0未下载;1已下载;2下载中;3下载失败
	 */
	public int status;
	public boolean isDefauleTheme = false;
	public int skinSize;
	// transient: runtime state only, kept out of the JSON (Gson cannot reflect a Handler on the JVM)
	public transient Handler handler;
	
	public int itemPoistionId;
	
	public int progress;
	
	/**
	 * isDownloading 是否正在下载中
	 */
	public boolean isDownloading;

	
	@Override
	public boolean equals(Object object) {
		boolean value = false;
		
		if(object instanceof Skin){
			Skin temp = (Skin) object;
			// String.valueOf on a null Integer gives "null", so two skins that both lack an id
			// compare equal, and no NullPointerException is thrown.
			value = String.valueOf(temp.id).equals(String.valueOf(this.id));
			
		}else{
			// Non-Skin arguments, null included, fall back to Object identity.
			value = super.equals(object);
		}
		
		return value;
	}
	
	
	@Override
	public String toString() {
		return "Skin [id=" + id + ", name=" + name + ", status=" + status
				+ ", isDefauleTheme=" + isDefauleTheme + "]";
	}
}
