/*
 * Keeps the device's last city and address from the location client in battery-saving mode, and
 * reports the city code to the server while a user is logged in. App start asks for a first fix
 * after 10 seconds. Each fix stops the client, and a handler message restarts it 3 minutes later
 * whether or not a city was found. refresh asks for a fix at once; app stop cancels the pending
 * restart and stops the client.
 */
package com.duowan.meow.service;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.duowan.meow.application.AppInitInterface;
import com.duowan.meow.application.MeowApp;
import com.duowan.meow.net.request.SubmitRequest;
import com.duowan.meow.user.UserManager;
import com.duowan.meow.utils.Logger;
import com.duowan.meow.utils.StrUtil;
import com.duowan.meow.utils.ViewHelper;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

public class LocationService implements AppInitInterface{
    private static final String DEFAULT_UNKOWN_ADDRESS = "火星";
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile LocationService sService;
    private String mProvince;
    private String mCity;
    private String mAddr;
    private String mDistreet;
    private LocationClient mLocationClient;
    private MyLocationListener mMyLocationListener;
    /**
     * The retry delay and the update delay are both 3 minutes.
     */
    private static final int FAILURE_LOCATION_TRY_INTERVAL = 3 * 60 * 1000;
    private static final int INIT_DELAY_TIMES = 10 * 1000;
    private static final int DO_LOCATION_REQUEST_EVENT = 1000;
    private static final int UPDATE_MAX_LOCATION_INTERVAL = 3 * 60 * 1000;
    
    public double mLatitude;
    public double mLontitude;
    public double mAltitude;
    private String mCityCode;

    /**
     * The first call builds the client with the given context; later calls ignore ctx and return
     * the same instance.
     */
    public static LocationService getInstance(Context ctx) {
        if (sService == null) {
            synchronized (LocationService.class) {
                if (sService == null) {
                    sService = new LocationService(ctx);
                }
            }
        }
        return sService;
    }

    private LocationService(Context ctx) {
        mLocationClient = new LocationClient(ctx);
        mMyLocationListener = new MyLocationListener();
        // 在这个回调中接收定位信息
        mLocationClient.registerLocationListener(mMyLocationListener); 
        
        // 设置节电模式
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        mLocationClient.setLocOption(option);
        
        // new Handler() binds to the calling thread's Looper, so the first getInstance call must
        // run on a thread that has one.
        mHandler =  new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                case DO_LOCATION_REQUEST_EVENT:
                    // The start is skipped while the client is running, so overlapping init,
                    // refresh and retry messages start it only once.
                    if(!mLocationClient.isStarted()){
                        mLocationClient.start();
                    }
                    break;
                default:
                    break;
                }
            }
        };
    }
    
    public void init() {
        mHandler.sendEmptyMessageDelayed(DO_LOCATION_REQUEST_EVENT, INIT_DELAY_TIMES);
    }
    
    public void fini() {
        mHandler.removeMessages(DO_LOCATION_REQUEST_EVENT);
        if (mLocationClient.isStarted()) {
            mLocationClient.stop();
        }

    }
    
    /**
     * Removing the pending message first leaves a single start request, which then runs at once.
     */
    public void refresh(){
        mHandler.removeMessages(DO_LOCATION_REQUEST_EVENT);
        mHandler.sendEmptyMessage(DO_LOCATION_REQUEST_EVENT);
        
    }
    
    /**
     * No province gives the default text, and no city gives the province. When city equals
     * province ignoring case, the result is city plus district, or the province if there is no
     * district. Otherwise it is province plus city; for example, province P and city C give PC.
     */
    public String getAddress() {
        String ret = DEFAULT_UNKOWN_ADDRESS;
        if (mProvince == null) {
            return ret;
        } else if (mCity == null) {
            return mProvince;
        } else if (mCity.equalsIgnoreCase(mProvince)) {
            if (mDistreet == null) {
                return mProvince;
            } else {
                return mCity + mDistreet;
            }
        } else {
            return mProvince + mCity;
        }
    }
    
    public String getDetailAddress(){
        return mAddr;
    }

    public String getCityCode() {
        return mCityCode;
    }

    /**
     * Sends the code as the city URL parameter, only for a logged-in user; a failure is shown as a
     * toast with the error message.
     */
    private void report(String code) {
        if(UserManager.get().isLogin()){
            String url = "http://api.example/user/reset.do";
            url = StrUtil.setUrlParam(url, "city", code);
            new SubmitRequest(url, new Listener<Boolean>() {
    
                @Override
                public void onSuccess(Boolean response) {
                    Logger.d("上报城市成功.cityCode = " + mCityCode);
                }
                
                @Override
                public void onError(NetroidError error) {
                    super.onError(error);
                    ViewHelper.toast(MeowApp.getInstance(), error.getMessage());
                }
            }).execute();
        }
    }
    
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stopping first lets the next handler message start the client again, since the
            // handler starts only a stopped client.
            mLocationClient.stop();
            // A fix without a city counts as a failure: the stored values keep their old contents
            // and another try is scheduled.
            if(location.getCity() != null){
                mProvince = location.getProvince();
                mCity = location.getCity();
                mAddr = location.getAddrStr();
                mDistreet = location.getDistrict();
                mLatitude = location.getLatitude();
                mLontitude = location.getLongitude();
                mAltitude = location.getAltitude();
                mCityCode = location.getCityCode();
                report(mCityCode);
                mHandler.sendEmptyMessageDelayed(DO_LOCATION_REQUEST_EVENT, UPDATE_MAX_LOCATION_INTERVAL);
            }else{
                mHandler.sendEmptyMessageDelayed(DO_LOCATION_REQUEST_EVENT, FAILURE_LOCATION_TRY_INTERVAL);
            }    
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
    
    private Handler mHandler;

    /**
     * Location polling follows the app lifecycle through AppInitInterface.
     */
    @Override
    public void onAppStarted(Application app) {
        init();
    }

    @Override
    public void onAppStop() {
        fini();
    }
    

}
