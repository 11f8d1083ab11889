/*
 * Opens a Flutter method channel named miko/aliyun-push-config on the given messenger and routes
 * its calls to a CallbackAdapter built with 5 and this plugin. The plugin also keeps the
 * Application and a Handler tied to the main looper.
 */
package app.image;

import io.flutter.plugin.common.BinaryMessenger;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import plugins.bridge.CallbackAdapter;

public final class AliyunPushPlugin {
    public final Application application;
    public final MethodChannel channel;
    public final Handler mainHandler;

    public AliyunPushPlugin(Application application, BinaryMessenger messenger) {
        // Only messenger is null-checked; application is stored exactly as passed.
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.application = application;
        this.channel = new MethodChannel(messenger, "miko/aliyun-push-config");
        this.channel.setMethodCallHandler(new CallbackAdapter(5, this));
    }
}
