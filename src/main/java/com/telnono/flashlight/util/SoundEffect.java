/*
 * Wraps one SoundPool that preloads six raw audio resources and plays them by resource id. The
 * constructor loads each resource and stores the pool's sound id in a SparseIntArray under the
 * resource id, so callers pass constants such as SOUND_ALARM rather than pool ids. Each play
 * method returns a stream id, 0 on failure, which pause, resume and stop then take; release ends
 * all use of the pool.
 */
package com.telnono.flashlight.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.telnono.flashlight.R;

public class SoundEffect {

    public static int SOUND_STAFF = R.raw.cell_move;
    public static int SOUND_CLICK_OFF_Close = R.raw.closeflashlightoff;
    public static int SOUND_CLICK_ON_OPEN = R.raw.openflashlighton;
    public static int SOUND_ALARM = R.raw.alarm;
    public static int SOUND_SEEKCHANGE = R.raw.seekchange;
    public static int SOUND_DOG = R.raw.dog;

    private float streamVolume;

    /**
     * Every id listed here is loaded at construction; any other resource id resolves to 0 through
     * sounds.get, and SoundPool.play then returns 0.
     */
    private int[] soundType = {SOUND_STAFF, SOUND_CLICK_OFF_Close, SOUND_CLICK_ON_OPEN, SOUND_ALARM, SOUND_SEEKCHANGE, SOUND_DOG};
    private SoundPool soundPool = null;
    private SparseIntArray sounds = null;
    AudioManager audioManager;

    @SuppressWarnings("deprecation")
    public SoundEffect(Context context) {
        // At most ten streams play at once on the music stream; loading is asynchronous, so a play
        // made before a sample has loaded can return 0.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        sounds = new SparseIntArray();
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        for (int i = 0; i < soundType.length; i++) {
            sounds.put(soundType[i], soundPool.load(context, soundType[i], 1));
        }
    }

    public int playOnce(int soundID) {
        int streamId = 0;
        try {
            streamVolume = audioManager.getStreamVolume(
                    AudioManager.STREAM_MUSIC);
            // Loop count 0 plays the sample once, at priority 1 and normal rate, with the current
            // music-stream volume passed for both channels.
            streamId = soundPool.play(sounds.get(soundID),
                    streamVolume, streamVolume, 1, 0, 1.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return streamId;
    }

    public int playRepeat(int soundID) {
        int streamId = 0;
        try {
            streamVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            // Loop -1 repeats until stop or pause gets the returned id; left volume 0 and right
            // volume 1 make it sound only on the right channel.
            streamId = soundPool.play(sounds.get(soundID), 0.0f, 1.0f, 1, -1,
                    1.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return streamId;
    }

    public void pause(int streamId) {
        soundPool.pause(streamId);
    }

    public void stop(int streamId) {
        soundPool.stop(streamId);
    }

    public void resume(int streamId) {
        soundPool.resume(streamId);
    }

    /**
     * After release the pool cannot play again and the cleared map resolves every id to 0, so a
     * new SoundEffect is needed.
     */
    public void release() {
        soundPool.release();
        sounds.clear();
    }

    public int playForSpecial(int soundID) {
        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Loops forever like playRepeat but at the current volume on both channels, and without a
        // try block, so exceptions reach the caller.
        int streamId = soundPool.play(sounds.get(soundID),
                streamVolume, streamVolume, 1, -1, 1.0f);
        return streamId;
    }

    public void resumeForSpecial(int streamId) {
        soundPool.resume(streamId);
    }

    public void pauseForSpecial(int streamId) {
        soundPool.pause(streamId);
    }
}
