/*
 * Checks the notification-permission channel: how the reported status follows the system setting,
 * the rationale flag, the stored asked flag and the granted permission. It also checks the
 * settings screen that the channel opens and a method that the channel leaves unhandled.
 */
package com.energylt.mico

import android.Manifest
import android.app.NotificationManager
import android.provider.Settings
import com.energylt.mico.Launcher.Companion.call
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPermissionTest {
    private val activity = Launcher.start()
    private val dart = activity.flutterEngine.dartExecutor.dart

    private fun status() = call(dart, "miko/notification-permission", "notificationPermissionStatus")

    @Test
    fun statusFollowsTheSettingThePermissionAndTheAskedFlag() {
        // With notifications enabled, the status is authorized even before the permission is
        // granted.
        assertEquals("success authorized", status())
        // Notifications off, with no rationale and no asked flag, reads as notDetermined.
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals("success notDetermined", status())
        // A pending rationale means an earlier refusal, so the status becomes denied.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        assertEquals("success denied", status())
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false)
        // Once the rationale is cleared, the asked flag in Flutter's shared preferences alone
        // still yields denied.
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.notification_permission_asked", true).commit()
        assertEquals("success denied", status())
        // Granting the permission outweighs the disabled setting and the asked flag.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("success authorized", status())
    }

    @Test
    fun settingsOpenForTheAppsOwnPackage() {
        assertEquals("success true", call(dart, "miko/notification-permission", "openNotificationSettings"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        // The intent names the app's own package.
        assertEquals("com.energylt.mico", started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // requestPermission is not handled on this channel.
        assertEquals("not implemented", call(dart, "miko/notification-permission", "requestPermission"))
    }
}
