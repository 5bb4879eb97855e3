/*
 * Manages the notification permission and the battery-optimization exemption for activities.
 * requestNotificationPermission requests POST_NOTIFICATIONS or shows a rationale.
 * onPermissionResult handles the grant results and stores a lasting refusal in SPUtils under
 * AppConstants.isRefuseNotification, and that stored flag then stops later requests.
 * requestIgnoreBatteryOptimization calls its success callback at once when the app is already
 * exempt, otherwise only after a dialog.
 */
package app.tools

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SPUtils
import com.obleza.webplayer.R
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.base.BaseApplication

/**
 * 权限请求工具类
 */
object PermissionUtils {

    fun onPermissionResult(activity: Activity, grantResults: IntArray, showReasonDialog: () -> Unit) {
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // a denial, just like any denied entry.
        if (grantResults.isEmpty() || !grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            // If a rationale should still be shown, the user can be asked again; otherwise the
            // refusal is stored so requestNotificationPermission stops prompting.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                showReasonDialog.invoke()
            } else {
                SPUtils.getInstance().put(AppConstants.isRefuseNotification, true)
            }
        }
    }

    fun requestIgnoreBatteryOptimization(activity: BaseActivity, success: () -> Unit) {
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True when the app is already exempt, in which case no dialog is shown.
        val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(activity.packageName)

        if (isIgnoringBatteryOptimizations) {
            success.invoke()
        } else {
            val message = activity.getString(R.string.battery_dialog_message)
            val okText = activity.getString(R.string.battery_dialog_confirm)
            val cancelText = activity.getString(R.string.battery_dialog_cancel)
            // Confirm opens the system exemption prompt for this package and does not call
            // success; cancel calls success without the exemption.
            activity.showErrorDialog(
                message,
                okText,
                { _ ->
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:${activity.packageName}")
                    activity.startActivity(intent)
                },
                cancelText,
                { _ ->
                    success.invoke()
                }
            )
        }
    }

    fun requestNotificationPermission(
        activity: Activity,
        requestCode: Int,
        showReasonDialog: () -> Unit
    ) {
        // Proceeds only while BaseApplication.isPrivacyAccepted is false, no refusal is stored,
        // and the device runs API 33 or later, where POST_NOTIFICATIONS is a runtime permission.
        if (!BaseApplication.isPrivacyAccepted &&
            !SPUtils.getInstance().getBoolean(AppConstants.isRefuseNotification) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Nothing happens when the permission is already granted.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                    showReasonDialog.invoke()
                } else {
                    // The result arrives in the activity's permission callback under requestCode,
                    // where its grantResults can be passed to onPermissionResult.
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
                }
            }
        }
    }
}
