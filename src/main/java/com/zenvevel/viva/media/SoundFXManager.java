/*
 * Plays short sound effects from a SoundPool at the current music-stream volume. initSounds must
 * be called first. addSound loads a resource and maps a caller-chosen index to the pool's sound
 * id, which playSound and playLoopedSound look up.
 */
package com.zenvevel.viva.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundFXManager {
	private SoundPool mSoundPool;
	private AudioManager  mAudioManager;
	private Context mContext;
	private HashMap<Integer, Integer> mSoundPoolMap;

	public SoundFXManager() { }

	public void initSounds(Context theContext) {
		mContext = theContext;
		// Up to four streams play at once; the last argument is the source quality.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>(); 
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		
	}

	public void addSound(int Index,int SoundID) 	{
		mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
	}

	public void playSound(int index) 	{		
		int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

	     mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
	}
	
	public void playLoopedSound(int index) 	{		
		int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

	     // A loop count of -1 repeats the sound until its stream is stopped.
	     mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
	}
}
