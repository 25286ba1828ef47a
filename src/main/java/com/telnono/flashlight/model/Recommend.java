/*
 * Holds one recommended-app record as public fields, mostly strings, and can be serialized and
 * printed through toString.
 */
package com.telnono.flashlight.model;

import java.io.Serializable;

public class Recommend implements Serializable{

	/**
	 * A fixed version id keeps the serialized form readable across builds as long as the field
	 * layout does not change.
	 */
	private static final long serialVersionUID = 1L;
	public String id;
	public String appclassuid;
	public String appname;
	public String appclassname;
	public String applink;
	public String appdown;
	public String sort;
	public String appcompany;
	public String appicon;
	public String appother;
	public String uid;
	public String cid;
	public int iconid;
	public String intentUrl;
	
	public String bt;
	public String icon;
	public int sign;
	public String img;
	public String net;
	public String other;
	
	
	@Override
	public String toString() {
		// All twenty fields appear in the dump, in declaration order.
		return "Recommend [id=" + id + ", appclassuid=" + appclassuid
				+ ", appname=" + appname + ", appclassname=" + appclassname
				+ ", applink=" + applink + ", appdown=" + appdown + ", sort="
				+ sort + ", appcompany=" + appcompany + ", appicon=" + appicon
				+ ", appother=" + appother + ", uid=" + uid + ", cid=" + cid
				+ ", iconid=" + iconid + ", intentUrl=" + intentUrl + ", bt="
				+ bt + ", icon=" + icon + ", sign=" + sign + ", img=" + img
				+ ", net=" + net + ", other=" + other + "]";
	}
	
	
}
