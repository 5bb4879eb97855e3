/*
 * Keeps one casting session in a singleton: the bound UPnP service, a registry listener that
 * republishes renderers, the chosen device and a position poll on the main handler.
 * addSearchListener binds the service, or publishes and searches at once when the service is
 * already up. onServiceConnected then registers the listener and starts the first search. play,
 * stop and setVolume return quietly until connect has chosen a device. Results of execute are
 * posted to mainHandler before listeners see them. The service is unbound only when neither
 * listeners nor a device remain.
 */
package cast

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import castcallback.ConnectCallback
import castcallback.DeviceSearchListener
import castcallback.PlaybackPositionListener
import com.obleza.screencast.dlna.DLNABrowserService
import com.obleza.webplayer.base.BaseApplication
import org.jupnp.android.AndroidUpnpService
import org.jupnp.controlpoint.ActionCallback
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.message.header.UDADeviceTypeHeader
import org.jupnp.model.meta.Device
import org.jupnp.model.meta.RemoteDevice
import org.jupnp.model.meta.Service
import org.jupnp.model.types.UDADeviceType
import org.jupnp.model.types.UDAServiceType
import org.jupnp.registry.DefaultRegistryListener
import org.jupnp.registry.Registry
import java.util.concurrent.CopyOnWriteArrayList

/**
 * DLNA casting over the UPnP service DLNABrowserService: searches the network for media
 * renderers, keeps the chosen one and drives its AVTransport (and RenderingControl for the
 * volume). The service runs while a search is on or a device is connected.
 */
object CastManager {

    private const val TAG = "ScreenCast"
    /**
     * Period in milliseconds between GetPositionInfo calls while a video plays.
     */
    private const val POSITION_INTERVAL = 1000L

    /**
     * Searches and registry lookups are filtered to this device type; connect also requires
     * AVTransport.
     */
    private val rendererType = UDADeviceType("MediaRenderer")
    private val avTransportType = UDAServiceType("AVTransport")
    private val renderingControlType = UDAServiceType("RenderingControl")

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write, so publishDevices can iterate on the main thread while listeners are added or
     * cleared.
     */
    private val searchListeners = CopyOnWriteArrayList<DeviceSearchListener>()

    /**
     * In seconds; search clamps it to 1..120, so 0 becomes 1 and 300 becomes 120.
     */
    private var searchTimeout = 10
    private var upnpService: AndroidUpnpService? = null
    /**
     * Set from the bindService result; it guards against binding twice or unbinding a service that
     * was never bound.
     */
    private var bound = false
    private var device: Device<*, *, *>? = null
    private var positionListener: PlaybackPositionListener? = null

    /**
     * Any addition or removal republishes the whole renderer list, not only the changed device.
     */
    private val registryListener = object : DefaultRegistryListener() {
        override fun deviceAdded(registry: Registry, device: Device<*, *, *>) {
            publishDevices()
        }

        override fun deviceRemoved(registry: Registry, device: Device<*, *, *>) {
            publishDevices()
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type is ignored, and upnpService stays null.
            val upnp = service as? AndroidUpnpService ?: return
            upnpService = upnp
            upnp.registry.addListener(registryListener)
            publishDevices()
            search()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // With upnpService null, searches and actions return quietly; bound stays true, so
            // bind does not bind again.
            upnpService = null
        }
    }

    /**
     * Reschedules itself after each query, so one post keeps a poll every second going until
     * removeCallbacks.
     */
    private val positionTask = object : Runnable {
        override fun run() {
            queryPosition()
            mainHandler.postDelayed(this, POSITION_INTERVAL)
        }
    }

    private val context: Context
        get() = BaseApplication.context

    /** How long, in seconds, renderers are given to answer a search. */
    fun setSearchTimeout(timeout: Int) {
        searchTimeout = timeout
    }

    fun addSearchListener(listener: DeviceSearchListener) {
        // A repeated registration is ignored, so each listener gets one call per publish.
        if (!searchListeners.contains(listener)) {
            searchListeners.add(listener)
        }
        // Without a service, the device list and the search wait for onServiceConnected.
        if (upnpService == null) {
            bind()
        } else {
            publishDevices()
            search()
        }
    }

    fun stopSearch() {
        // Drops all listeners but keeps the service bound while a device is connected, so casting
        // controls still work.
        searchListeners.clear()
        if (device == null) {
            unbind()
        }
    }

    fun connect(address: String, callback: ConnectCallback) {
        // Matches against the current registry, so an address from an earlier search fails once
        // that renderer has been removed.
        val found = renderers().firstOrNull { addressOf(it) == address }
        // A renderer without AVTransport cannot play, so it is refused like an unknown address.
        if (found == null || found.findService(avTransportType) == null) {
            callback.onConnectFailed()
            return
        }
        device = found
        callback.onConnectSuccess()
    }

    fun disconnect() {
        stopPositionUpdates()
        device = null
        // The service stays bound while a search screen still listens.
        if (searchListeners.isEmpty()) {
            unbind()
        }
    }

    fun play(url: String, title: String?, listener: PlaybackPositionListener) {
        // The listener is replaced before the device check, even when nothing will play.
        positionListener = listener
        val service = device?.findService(avTransportType) ?: return
        execute(service, "SetAVTransportURI", mapOf(
            "InstanceID" to "0",
            "CurrentURI" to url,
            "CurrentURIMetaData" to metadata(url, title)
        )) {
            // Play is sent only after SetAVTransportURI succeeds; if the first action fails, that
            // failure is only logged and no position polling starts.
            execute(service, "Play", mapOf("InstanceID" to "0", "Speed" to "1")) {
                // Posted so that starting the poll runs on the main thread, the same thread the
                // poll itself runs on.
                mainHandler.post { startPositionUpdates() }
            }
        }
    }

    fun stop() {
        // Polling stops even when no device is connected.
        stopPositionUpdates()
        val service = device?.findService(avTransportType) ?: return
        execute(service, "Stop", mapOf("InstanceID" to "0"))
    }

    fun setVolume(volume: Int) {
        val service = device?.findService(renderingControlType) ?: return
        // Clamped before sending: 150 is sent as "100" and -5 as "0".
        execute(service, "SetVolume", mapOf(
            "InstanceID" to "0",
            "Channel" to "Master",
            "DesiredVolume" to volume.coerceIn(0, 100).toString()
        ))
    }

    private fun bind() {
        if (bound) return
        // If bindService returns false, bound stays false and a later call tries again.
        bound = context.bindService(
            Intent(context, DLNABrowserService::class.java), connection, Context.BIND_AUTO_CREATE
        )
    }

    private fun unbind() {
        // Removing the listener stops registry changes from publishing lists after casting has
        // ended.
        upnpService?.registry?.removeListener(registryListener)
        upnpService = null
        if (bound) {
            bound = false
            context.unbindService(connection)
        }
    }

    private fun search() {
        upnpService?.controlPoint?.search(UDADeviceTypeHeader(rendererType), searchTimeout.coerceIn(1, 120))
    }

    private fun renderers(): List<Device<*, *, *>> {
        val registry = upnpService?.registry ?: return emptyList()
        return registry.getDevices(rendererType).toList()
    }

    private fun addressOf(device: Device<*, *, *>): String {
        // Remote renderers are addressed by their description URL; any other device falls back to
        // its UDN string, which connect then has to match.
        return (device as? RemoteDevice)?.identity?.descriptorURL?.toString()
            ?: device.identity.udn.identifierString
    }

    private fun publishDevices() {
        val devices = renderers().map {
            // A device without a friendly name is shown by its display string.
            CastDevice(it.details?.friendlyName ?: it.displayString, addressOf(it))
        }
        // The list is built on the calling thread, but listeners receive it on the main thread.
        mainHandler.post {
            searchListeners.forEach { it.onSearchedDevices(devices) }
        }
    }

    private fun startPositionUpdates() {
        // Removing first keeps a single poll running when play is called twice.
        mainHandler.removeCallbacks(positionTask)
        mainHandler.post(positionTask)
    }

    private fun stopPositionUpdates() {
        mainHandler.removeCallbacks(positionTask)
    }

    private fun queryPosition() {
        val service = device?.findService(avTransportType) ?: return
        // A missing or malformed RelTime turns into a position of 0.
        execute(service, "GetPositionInfo", mapOf("InstanceID" to "0")) { invocation ->
            val position = parseTime(invocation.getOutput("RelTime")?.value?.toString())
            mainHandler.post { positionListener?.onPositionUpdate(position) }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun execute(
        service: Service<*, *>,
        actionName: String,
        input: Map<String, String>,
        onSuccess: (ActionInvocation<*>) -> Unit = {}
    ) {
        val upnp = upnpService ?: return
        // An action the renderer does not offer returns without any callback or log entry.
        val action = (service as Service<*, Service<*, *>>).getAction(actionName) ?: return
        val invocation = ActionInvocation(action)
        input.forEach { (name, value) -> invocation.setInput(name, value) }
        upnp.controlPoint.execute(object : ActionCallback(invocation) {
            override fun success(invocation: ActionInvocation<*>) {
                onSuccess(invocation)
            }

            override fun failure(invocation: ActionInvocation<*>, operation: UpnpResponse?, defaultMsg: String?) {
                // Failures are only logged; the caller and the listeners are never told.
                Log.e(TAG, "$actionName failed: $defaultMsg")
            }
        })
    }

    /** "H:MM:SS" (optionally with fractions) to milliseconds. */
    private fun parseTime(time: String?): Long {
        // For example, "0:01:30.500" drops ".500" and splits into 0, 01 and 30, giving
        // ((0*60+1)*60+30)*1000 = 90000. Any string that does not split into three numbers gives
        // 0.
        val parts = time?.substringBefore('.')?.split(':') ?: return 0L
        if (parts.size != 3) return 0L
        val hours = parts[0].toLongOrNull() ?: return 0L
        val minutes = parts[1].toLongOrNull() ?: return 0L
        val seconds = parts[2].toLongOrNull() ?: return 0L
        return ((hours * 60 + minutes) * 60 + seconds) * 1000
    }

    private fun metadata(url: String, title: String?): String {
        // The title and the URL are escaped, so an & in a query string keeps the DIDL-Lite XML
        // valid.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${escape(title ?: "")}</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:video/*:*\">${escape(url)}</res>" +
            "</item></DIDL-Lite>"
    }

    private fun escape(text: String): String {
        // & must be replaced first; replacing it later would turn the &lt; made from a < into
        // &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")
    }
}
