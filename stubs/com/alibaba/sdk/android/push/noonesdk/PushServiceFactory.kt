// Stand-in for the push SDK's PushServiceFactory and PushInitConfig: init keeps a local
// CloudPushService for the app key it is given.
package com.alibaba.sdk.android.push.noonesdk

import android.app.Application
import com.alibaba.sdk.android.push.CloudPushService

object PushServiceFactory {
    private var service: CloudPushService? = null

    fun init(config: PushInitConfig) {
        service = CloudPushService(config.appKey)
    }

    fun getCloudPushService(): CloudPushService = checkNotNull(service) { "PushServiceFactory.init was not called" }
}

class PushInitConfig private constructor(val appKey: String) {
    class Builder {
        private var appKey = ""

        fun application(application: Application) = this

        fun appKey(appKey: String) = apply { this.appKey = appKey }

        /**
         * The secret is dropped here, whereas the SDK's builder keeps it for registration.
         */
        fun appSecret(appSecret: String) = this

        fun build() = PushInitConfig(appKey)
    }
}
