/*
 * Application object that starts the app's parts and holds state shared by all screens: the call
 * SDK and the current call. onCreate starts DbManager and UserManager through the mParts list,
 * sets up networking, imports the property tables, starts location and auto-check, creates the
 * SDK, and signs the user into the SDK when already logged in. onTerminate calls onAppStop on
 * every part in mParts, in the order they were added.
 */
package com.duowan.meow.application;

import android.app.Application;

import com.duowan.meow.bean.property.CalledtipFactory;
import com.duowan.meow.bean.property.CalltipFactory;
import com.duowan.meow.bean.property.FemaleNameFactory;
import com.duowan.meow.bean.property.IconFactory;
import com.duowan.meow.bean.property.MaleNameFactory;
import com.duowan.meow.db.DbManager;
import com.duowan.meow.net.Netroid;
import com.duowan.meow.service.AutoCheckService;
import com.duowan.meow.service.LocationService;
import com.duowan.meow.user.UserManager;
import com.duowan.meow.utils.Logger;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.MobileSdk;

import java.util.ArrayList;
import java.util.List;

public class MeowApp extends Application {
    /**
     * Set at the start of onCreate, so getInstance returns null before that point.
     */
    private static MeowApp sInstance;

    /**
     * Created near the end of onCreate, so loginCall only works after onCreate has reached that
     * step.
     */
    public MobileSdk mMobileSdk;
    public Call mCurrentCall;

    /**
     * Parts that get onAppStop in onTerminate: DbManager, UserManager and LocationService, in that
     * order.
     */
    private final List<AppInitInterface> mParts = new ArrayList<AppInitInterface>();

    public static MeowApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any part starts, so code run from the steps below can already reach the app
        // through getInstance.
        sInstance = this;
        Logger.init(this);
        mParts.add(DbManager.getInStance());
        mParts.add(UserManager.getInstance(this));
        for (AppInitInterface part : mParts) {
            part.onAppStarted(this);
        }
        Netroid.init(this);
        new CalltipFactory().initDB(this);
        new CalledtipFactory().initDB(this);
        new FemaleNameFactory().initDB(this);
        new MaleNameFactory().initDB(this);
        new IconFactory().initDB(this);
        LocationService location = LocationService.getInstance(this);
        // Added to mParts after the loop, so it is started on its own here, yet it is still
        // stopped in onTerminate.
        mParts.add(location);
        location.onAppStarted(this);
        new AutoCheckService().init(this);
        mMobileSdk = new MobileSdk(this);
        // Logs into the call SDK at startup only when a user is already logged in.
        if (UserManager.get().isLogin()) {
            loginCall();
        }
    }

    @Override
    public void onTerminate() {
        for (AppInitInterface part : mParts) {
            part.onAppStop();
        }
        super.onTerminate();
    }

    /**
     * 以当前用户登录通话SDK
     */
    public void loginCall() {
        // The isStarted check makes repeated calls do nothing while the SDK is already running.
        if (!mMobileSdk.isStarted()) {
            mMobileSdk.start(UserManager.get().getId());
        }
    }

    public void logout() {
        UserManager.get().logout();
    }
}
