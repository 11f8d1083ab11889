package app.image;

import B1.l_2;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import l3.p;

import plugins.bridge.CallbackAdapter;

public final class AliyunPushPlugin {
    public final Application application;
    public final p channel;
    public final Handler mainHandler;

    /**
     * The handler is bound to the main looper, so work posted to it runs on the UI thread
     * whichever thread builds this plugin.
     */
    public AliyunPushPlugin(Application application, l_2 messenger) {
        L3.i_2.e("messenger", messenger);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.application = application;
        p methodChannel = new p(messenger, "miko/aliyun-push-config");
        this.channel = methodChannel;
        // The channel field is set before this call, so the adapter holding this instance can
        // already reach it.
        methodChannel.b(new CallbackAdapter(5, this));
    }
}
