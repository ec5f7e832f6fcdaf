// Stand-in for the voice-call SDK: video switch (the stand-in carries no video, so nothing to do).
package com.yy.sdk.outlet;

public class VideoController {

    VideoController() {
    }

    public void muteVideo() {
    }
}
