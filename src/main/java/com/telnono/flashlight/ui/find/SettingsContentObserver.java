/*
 * Follows changes to the music-stream volume. The constructor records the starting STREAM_MUSIC
 * level, and each onChange rereads it, compares it with the last level, prints a down or up marker
 * and stores the new level. A change that leaves the volume equal is ignored. The observer must be
 * registered with a ContentResolver to receive onChange calls.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class SettingsContentObserver extends ContentObserver {
    Context context;

    public SettingsContentObserver(Context c, Handler handler) {
        super(handler);
        context=c;

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        previousVolume=audio.getStreamVolume(AudioManager.STREAM_MUSIC);

    }


    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    int previousVolume;
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);


        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume=audio.getStreamVolume(AudioManager.STREAM_MUSIC);



        // A positive delta means the volume went down; for example, 7 → 5 gives 2.
        int delta=previousVolume-currentVolume;

        if(delta>0)
        {
            System.out.println("-------------------------");
            previousVolume=currentVolume;
        }
        else if(delta<0)
        {
        	System.out.println("+++++++++++++++++++++++++");
        	previousVolume=currentVolume;
        }



    }
}
