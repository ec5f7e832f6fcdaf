/*
 * Plays call sounds through one MediaPlayer held in mPlayer. Every play method first stops and
 * releases the current player, so a new sound always replaces the old one. Ringtones loop until
 * stopRingtone, while the end-call tone plays once and then notifies its listener.
 */
package com.duowan.meow.application;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.duowan.meow.R;

/**
 * 播放呼叫、来电铃声和挂断提示音。同一时间只播放一个声音。
 */
public class AudioPlayer {
    private final Context mContext;
    private MediaPlayer mPlayer;

    public AudioPlayer(Context context) {
        // Keeps the application context so that the player does not hold on to a caller's
        // activity.
        mContext = context.getApplicationContext();
    }

    /**
     * @param outgoing true 呼出的回铃音，false 来电铃声；都循环播放直到 stopRingtone
     */
    public void playRingtone(boolean outgoing) {
        stopRingtone();
        mPlayer = MediaPlayer.create(mContext, outgoing ? R.raw.ring_out : R.raw.ring_incoming);
        // MediaPlayer.create returns null when it fails, in which case nothing plays and mPlayer
        // stays null.
        if (mPlayer != null) {
            mPlayer.setLooping(true);
            mPlayer.start();
        }
    }

    public void stopRingtone() {
        if (mPlayer != null) {
            mPlayer.stop();
            // Releasing frees the native player, and setting the field to null makes any further
            // stopRingtone call do nothing.
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * 挂断提示音，主叫和被叫相同；播放完成后通知 listener。
     */
    public void playEndCall(boolean outgoing, OnCompletionListener listener) {
        stopRingtone();
        mPlayer = MediaPlayer.create(mContext, R.raw.end);
        // The tone does not loop, so the completion listener fires once; mPlayer stays set until
        // the next stopRingtone.
        if (mPlayer != null) {
            mPlayer.setOnCompletionListener(listener);
            mPlayer.start();
        }
    }
}
