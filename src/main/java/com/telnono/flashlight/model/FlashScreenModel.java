/*
 * Holds one flash-screen record as plain public fields and treats two records as equal when their
 * ids match.
 */
package com.telnono.flashlight.model;

import java.io.Serializable;

public class FlashScreenModel implements Serializable {
	public int id;
	public String appName; // app的名称
	public String appDownload; // app下载次数
	public int platform; // app平台
	public String insertTime; // 插入时间
	public String createTime; // 创建时间
	public String name; // 闪屏名称
	public int showCount; // 闪屏被展示的次数
	public int pid; // 表flashscreen
	public String pic; // 闪屏图片请求路径
	public int prio;

	@Override
	public String toString() {
		// insertTime is the one field left out of this dump.
		return "FlashScreenModel [id=" + id + ", appName=" + appName
				+ ", appDownload=" + appDownload + ", platform=" + platform
				+ ", createTime=" + createTime + ", name=" + name
				+ ", showCount=" + showCount + ", pid=" + pid + ", pic=" + pic
				+ ", prio=" + prio + "]";
	}

	@Override
	public boolean equals(Object object) {
		boolean value = false;

		if (object instanceof FlashScreenModel) {
			FlashScreenModel temp = (FlashScreenModel) object;
			// Only id takes part in the comparison, through its string form, so records with the
			// same id are equal whatever their names, counts or pictures.
			value = String.valueOf(temp.id).equals(String.valueOf(this.id));

		} else {
			// Any other argument, null included, falls back to Object identity, which gives false.
			value = super.equals(object);
		}

		return value;
	}
}
