/*
 * Gathers the int codes used as message types: 10 to 16 for update checks, download progress,
 * timers and fetches, 36 and 37 for banner and flash-screen fetches, and 30 to 35 for failure
 * conditions.
 */
package com.telnono.flashlight.model;

/**
 * Constants only; every value differs from every other, so a single switch on the code can tell
 * each kind of message apart.
 */
public class MessageType {
	/**
	 * 检查版本更新
	 */
	public final static int MESSAGE_TYPE_CHECK_UPDATE = 10;
	/**
	 * 下载文件总长度
	 */
	public final static int MESSAGE_TYPE_DOWNLOAD_TOTAL_LENGTH = 11;

	/**
	 * 下载长度通知
	 */
	public final static int MESSAGE_TYPE_DOWNLOAD_PROGRESS = 12;
	/**
	 * 定时器是通知
	 */
	public final static int MESSAGE_TYPE_TIMER_NOTIFY = 13;
	/**
	 * 推荐应用
	 */
	public final static int MESSAGE_TYPE_FETCH_RECOMMEND = 14;
	/**
	 * 皮肤
	 */
	public final static int MESSAGE_TYPE_FETCH_SKIN = 15;
	/**
	 * 用户抽奖
	 */
	public final static int MESSAGE_TYPE_FETCH_LUCKYDERAW = 16;
	/**
	 * BANNER图片
	 */
	public final static int MESSAGE_TYPE_FETCH_BARNNER = 36;
	/**
	 * 闪屏图片
	 */
	public final static int MESSAGE_TYPE_FETCH_FLASH_SCREEN = 37;

	/**
	 * 网络不可用
	 */
	public final static int MESSAGE_TYPE_NETWORK_DISABLED = 30;
	/**
	 * 资源不存
	 */
	public final static int MESSAGE_TYPE_RESOURCE_NOTEXISTING = 31;
	/**
	 * 文件操作异常
	 */
	public final static int MESSAGE_TYPE_IO_EXCEPTION = 32;
	/**
	 * 文件不存在
	 */
	public final static int MESSAGE_TYPE_FILE_NOTFOUND = 33;
	/**
	 * JSON具名称分析异常
	 */
	public final static int MESSAGE_TYPE_JSON_EXCEPTION = 34;
	/**
	 * 内存溢出
	 */
	public final static int MESSAGE_TYPE_OUTOFMEMORY = 35;
}
