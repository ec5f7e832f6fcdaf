// Stand-in for the voice-call SDK: events of a call, delivered on the main looper.
package com.yy.sdk.outlet;

public interface CallListener {
    void onCallAlerting(Call call);

    void onCallReject(Call call);

    void onCallAccept(Call call);

    void onCallEstablished(Call call);

    void onCallReconnecting(Call call);

    void onVideoFirstFrameArrived(Call call);

    void onVideoRemoteReqOpen(Call call);

    void onVideoRemoteReqClose(Call call);

    void onCallEnd(Call call);

    void onCallRemoteEnd(Call call);

    void onCallExchangeInfo(String msgId, String msgContent);
}
