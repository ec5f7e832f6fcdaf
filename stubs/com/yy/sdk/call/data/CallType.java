// Stand-in for the voice-call SDK: the kind of a call.
package com.yy.sdk.call.data;

public enum CallType {
    AUDIO_ONLY, AUDIO_VIDEO
}
