// Stand-in for the voice-call SDK: whether a call was placed here or rang here.
package com.yy.sdk.call.data;

public enum CallDirection {
    INCOMING, OUTGOING
}
