/*
 * Reduces a server JSON response to a three-value result code by reading its "status" field, with
 * no state kept between calls.
 */
package com.telnono.flashlight.util;

import org.json.JSONObject;

public class ParseJson {

	private final static String TAG = "ParseJson";

	/**
	 * 解析json数据中的status字段
	 * 
	 * @param body
	 *            响应回来的json数据
	 * @return status为"1"或"2"时返回"2"，其他status返回"1"，数据为空或解析失败返回"0"
	 */
	public static String checkResult(String body) {
		// Every path below assigns result again, so this starting value is never returned as is.
		String result = "1";
		if (body != null && !"".equals(body)) {
			JSONObject obj = null;
			try {
				obj = new JSONObject(body);
				// A missing "status" key or malformed JSON throws, which the catch turns into "0".
				String status = obj.getString("status");
				if (status.equals("2")) {
					result = "2";
				}else if(status.equals("1")){
					result = "2";
				}else{
					result = "1";
				}
			} catch (Exception e) {
				System.out.println("请求数据失败,具体原因--->" + e.getMessage());
				result = "0";
			}
		} else {
			result = "0";
		}
		return result;
	}

}
