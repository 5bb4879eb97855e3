package app.tools

object AppHelper {

    // ==================== app, resources, UI ====================

    private val appContext: android.content.Context
        get() = com.obleza.webplayer.base.BaseApplication.context

    /** Called once from BaseApplication.onCreate; the utility library then has the app at hand. */
    fun init(context: android.content.Context) {
        com.blankj.utilcode.util.Utils.init(context.applicationContext as android.app.Application)
    }

    fun getStringResource(id: Int): String = appContext.getString(id)

    fun getColor(id: Int): Int = androidx.core.content.ContextCompat.getColor(appContext, id)

    /** Opens the link in the user's browser. */
    fun openUrl(url: String) {
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Shares the stored home config's shareUrl (the store link until one is stored) through the system chooser. */
    fun shareAppLink(context: android.content.Context) {
        val link = com.obleza.webplayer.db.WebPlayerRoomUtils.getInstance().homeDao.all?.firstOrNull()?.shareUrl
            ?.takeIf { it.isNotEmpty() } ?: ("https://play.google.com/store/apps/details?id=" + context.packageName)
        val send = android.content.Intent(android.content.Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(android.content.Intent.EXTRA_SUBJECT, com.blankj.utilcode.util.AppUtils.getAppName())
        send.putExtra(android.content.Intent.EXTRA_TEXT, com.blankj.utilcode.util.AppUtils.getAppName() + " " + link)
        val chooser = android.content.Intent.createChooser(send, "分享到")
        if (findActivity(context) == null) chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(chooser)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Records that the server verified the user's keyword (LimitVerifier reads it). */
    fun setVerifiedFlag() {
        com.blankj.utilcode.util.SPUtils.getInstance().put(AppConstants.VERIFY_NUM_RESULT_KEY, true)
    }

    fun hideKeyboard(view: android.view.View) {
        val imm = view.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }

    fun showKeyboard(view: android.view.View) {
        view.requestFocus()
        val imm = view.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
        imm?.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
    }

    /** The activity behind a (possibly wrapped) context, or null. */
    fun findActivity(context: android.content.Context?): android.app.Activity? {
        var c = context
        while (c is android.content.ContextWrapper) {
            if (c is android.app.Activity) return c
            c = c.baseContext
        }
        return null
    }

    fun findAppCompatActivity(context: android.content.Context?): androidx.appcompat.app.AppCompatActivity? =
        findActivity(context) as? androidx.appcompat.app.AppCompatActivity

    /**
     * True when the launcher started a second copy of the start screen on top of a running task:
     * the copy is finished and its set-up skipped.
     */
    fun shouldInterceptCreate(activity: android.app.Activity): Boolean {
        val intent = activity.intent ?: return false
        if (!activity.isTaskRoot && intent.hasCategory(android.content.Intent.CATEGORY_LAUNCHER) &&
            android.content.Intent.ACTION_MAIN == intent.action
        ) {
            activity.finish()
            return true
        }
        return false
    }

    fun isTablet(res: android.content.res.Resources): Boolean =
        (res.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >=
            android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE

    /**
     * Scales the density so that the screen's short side is [designWidthDp] dp wide, whatever the
     * device; font scale is kept.
     */
    fun adjustDensity(activity: android.app.Activity, res: android.content.res.Resources?, designWidthDp: Int): android.content.res.Resources? {
        if (res == null) return null
        val dm = res.displayMetrics
        val system = android.content.res.Resources.getSystem().displayMetrics
        val shortSide = minOf(dm.widthPixels, dm.heightPixels)
        if (shortSide <= 0 || designWidthDp <= 0) return res
        val density = shortSide.toFloat() / designWidthDp
        val fontScale = if (system.density > 0) system.scaledDensity / system.density else 1f
        dm.density = density
        dm.scaledDensity = density * fontScale
        dm.densityDpi = (density * android.util.DisplayMetrics.DENSITY_DEFAULT).toInt()
        return res
    }

    fun getCurrentProcessName(context: android.content.Context): String? {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val name = android.app.Application.getProcessName()
            if (!name.isNullOrEmpty()) return name
        }
        val pid = android.os.Process.myPid()
        val am = context.getSystemService(android.content.Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
        am?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName?.let { return it }
        return context.applicationInfo?.processName
    }

    /** True while a VPN tunnel interface is up. */
    fun hasVpnInterface(): Boolean {
        return try {
            java.net.NetworkInterface.getNetworkInterfaces()?.toList()?.any {
                it.isUp && (it.name.startsWith("tun") || it.name.startsWith("ppp") || it.name.startsWith("pptp"))
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /** The label a play source (线路) is shown with. */
    fun getResolutionLabel(id: Int): String = "线路$id"

    /** The title of one episode of a video outside the series categories. */
    fun resolveVideoName(name: String, title: String?, index: Int): String =
        if (title.isNullOrEmpty()) name else "$name  $title"

    // ==================== keys, assets, sign ====================

    private val assetValues = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** A value the app ships in src/main/assets, read once. */
    private fun readAsset(name: String): String {
        assetValues[name]?.let { return it }
        return try {
            com.blankj.utilcode.util.Utils.getApp().assets.open(name).bufferedReader().use { it.readText().trim() }
                .also { assetValues[name] = it }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun readAssetByAppId(): String = readAsset("app_id")

    fun readAssetByAppKey(): String = readAsset("app_secret")

    fun readAssetSignKey(): String = readAsset("sign_key")

    fun getRsaPublicKey(): String = readAsset("rsa_public_key")

    fun getRsaPrivateKey(): String = readAsset("rsa_private_key")

    fun getPlayInfoKey(): String = readAsset("play_info_key")

    fun getIronSourceKey(): String = readAsset("ironsource_key")

    fun getChannelValue(): String = readAsset("channel")

    /** The app's title, the salt of every request sign. */
    fun getAppTitle(): String = com.blankj.utilcode.util.AppUtils.getAppName()

    /** The user id the server gave at the first login; it also keys the play info. */
    fun getStoredString(): String =
        com.blankj.utilcode.util.SPUtils.getInstance().getString(AppConstants.WEB_PLAYER_USER_ID_KEY, "")

    /** MD5 (lowercase hex) of the values joined in the given order. */
    fun md5Lowercase(vararg values: Any?): String {
        val text = values.joinToString("") { it.toString() }
        val digest = java.security.MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun getSign(vararg values: Any?): String = md5Lowercase(*values)
}
