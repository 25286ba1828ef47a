/*
 * Static front for a shared SoundEffect, which stays null until initInstance fetches it from
 * ObjectFactory. On two listed device models, initInstance sets isSAMSUNG, and playRepeat and stop
 * then use a special stream that is started once and afterwards resumed or paused by its
 * remembered id.
 */
package com.telnono.flashlight.ui.home;

import android.content.Context;
import android.os.Build;

import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.SoundEffect;

public class SoundControl {

	public static SoundEffect soundEffect;
	private static boolean initToPlay = false;
	public static boolean isSAMSUNG = false;
	private static int specialStreamId = 0;

	public static void initInstance(Context context) {
		if ("GT-S7562".equalsIgnoreCase(Build.MODEL)
				|| "GT-I9220".equalsIgnoreCase(Build.MODEL)) {
			isSAMSUNG = true;
		}
		soundEffect = ObjectFactory.getInstance().getSoundEffect(context);
	}

	public static void playOnce(int type) {
		if (ObjectFactory.getInstance().getConstantUtil().systemvoice) {
			soundEffect.playOnce(type);
		}
	}

	/**
	 * Returns 0 on the special path, which is not a real stream id.
	 */
	public static int playRepeat(int type) {
		if(isSAMSUNG){
			playSAMSUNG();
			return 0;
		}else
			return soundEffect.playRepeat(type);
	}

	public void pause(int streamID){
		soundEffect.pause(streamID);
	}

	public static void stop(int streamID) {
		if(isSAMSUNG){
			pauseSAMSUNG();
		}else{
			soundEffect.stop(streamID);
		}
	}

	/**
	 * 首次播放报警音，之后恢复播放
	 */
	public static void playSAMSUNG() {
		// The alarmdog choice is read only on the first call; later calls resume that same stream.
		if (initToPlay) {
			soundEffect.resumeForSpecial(specialStreamId);
		} else {
            if(ObjectFactory.getInstance().getConstantUtil().alarmdog){
                specialStreamId = soundEffect.playForSpecial(SoundEffect.SOUND_DOG);
            }else {
                specialStreamId = soundEffect.playForSpecial(SoundEffect.SOUND_ALARM);
            }
			initToPlay = true;
		}
	}

	public static void pauseSAMSUNG() {
		soundEffect.pauseForSpecial(specialStreamId);
	}
}
