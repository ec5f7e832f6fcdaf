// Stand-in for the voice-call SDK: microphone mute and speaker switch, done on the device's AudioManager.
package com.yy.sdk.outlet;

import android.content.Context;
import android.media.AudioManager;

public class AudioController {
    private final Context mContext;

    AudioController(Context context) {
        mContext = context;
    }

    private AudioManager audioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void muteAudio() {
        audioManager().setMicrophoneMute(true);
    }

    public void unmuteAudio() {
        audioManager().setMicrophoneMute(false);
    }

    public void enableAudioSpeaker() {
        audioManager().setSpeakerphoneOn(true);
    }

    public void disableAudioSpeaker() {
        audioManager().setSpeakerphoneOn(false);
    }
}
