package com.zenvevel.viva.media;

import android.media.MediaPlayer;

/**
 * Holds at most one shared player. Play does nothing while one exists, until Stop clears it.
 */
public class AudioPlayer
{
        private static MediaPlayer mp;

    /**
     * Starts playing the given location unless a player already exists.
     *
     * @param location
     */
    public static void Play(String location)
    {
        if (mp == null)
        {
        	mp = new MediaPlayer();
			try {
				mp.setDataSource(location);
				mp.setVolume(1, 1);
				mp.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing to start: the player goes, so the next Play can try again.
				mp.release();
				mp = null;
				return;
			}

        	mp.start();
        }
    }

    public static void Stop()
    {
        if(mp != null)
        {
            mp.stop();
            mp.release();
            // Dropping the reference lets the next Play build a new player.
            mp = null;
        }
    }
}
