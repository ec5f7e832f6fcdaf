package com.duowan.meow;

import android.os.Handler;

import net.tsz.afinal.FinalActivity;

/**
 * Base of the app's screens: fills @ViewInject fields and gives a main-thread handler.
 */
public class BasicActivity extends FinalActivity {
    /**
     * Bound to the constructing thread's looper, which is the main thread for activities.
     */
    protected Handler mHandler = new Handler();
}
