package com.telnono.flashlight.model;

public class LuckyDraw {
	public int result;
	public String weibo;
	public int level;
	public int bonus;
	public String url;
	public String code;
	/**
	 * @param result
	 *            0为未转发
	 * @param weibo
	 *            分享微博的url
	 * @param level
	 *            0不是幸运用户，1三等奖，2二等奖，3一等奖
	 * @param bonus
	 *            0为未点亮五角星
	 * @param url
	 *            中奖用户获取奖品的url
	 * @param code
	 *            中奖用户获取奖品所需的兑换码
	 */
}
