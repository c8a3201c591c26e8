/*
 * Sets up process-wide state at app start: it publishes itself as instance, makes sure a stored
 * "oaid" value exists, initializes the UMConfigure analytics SDK with the key AppConfig supplies,
 * and asks that SDK for an OAID, which arrives later in a callback.
 */
package com.calletro.ocvpnaio;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.listener.OnGetOaidListener;

public class MyApplication extends Application {
    public static MyApplication instance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String oaid = Utils.getData(this, "oaid");
        // A missing or empty stored "oaid" is filled with the device id from
        // Utils.getOrGenDeviceId, so the key has a value before the SDK answers.
        if(oaid==null || oaid.isEmpty()){
            Utils.saveData(this, "oaid", Utils.getOrGenDeviceId(this));
        }
        Log.i(MyApplication.class.getSimpleName(), "umeng init start");
        UMConfigure.preInit(this,  AppConfig.get(this, "UMENG_APPKEY"), getPackageName()
                );
        UMConfigure.init(this, AppConfig.get(this, "UMENG_APPKEY"), getPackageName(),
                UMConfigure.DEVICE_TYPE_PHONE, "");

        UMConfigure.getOaid(this, new OnGetOaidListener() {
            @Override
            public void onGetOaid(String s) {
                Log.i(MyApplication.class.getSimpleName(), "oaid is "+s);
                // Only a non-empty OAID replaces the stored values; a null or empty answer leaves
                // the device-id fallback in place. The same value is saved under both "oaid" and
                // "androidOaid".
                if(s!=null && !s.isEmpty()){
                    Utils.saveData(MyApplication.this, "oaid", s);
                    Utils.saveData(MyApplication.this, "androidOaid", s);
                }
            }
        });
        Log.i(MyApplication.class.getSimpleName(), "umeng init done");
    }

}
