// Stand-in for the voice-call SDK: why this side hangs up.
package com.yy.sdk.outlet;

public enum HangupReason {
    NORMAL
}
