/*
 * A full-screen dialog anchored to the bottom of the screen that lists the cast devices found by
 * CastManager's search, connects to the one tapped and starts casting the stored video.
 * startCasting shows the dialog, saves the URL, title and duration, and registers the dialog as
 * the search listener. onSearchedDevices then fills the adapter. Once a device is chosen,
 * selectedDevice and the playing flag drive togglePlayback, playVideo, stopPlayback and setVolume,
 * which all do nothing while no device is selected. Connection, playback and position events go
 * out through the CastListener.
 */
package app.dialog

import castcallback.ConnectCallback
import castcallback.DeviceSearchListener
import castcallback.PlaybackPositionListener
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cast.CastDevice
import com.obleza.webplayer.ResourceIds
import com.obleza.webplayer.adapter.CastScreenDevicesAdapter
import listener.CastListener
import cast.CastManager

class CastScreenDialog constructor(
    context: Context,
    themeResId: Int = ResourceIds.DimenIds.cast_screen_dialog
) : Dialog(context, themeResId), DeviceSearchListener, PlaybackPositionListener {

    companion object {
        fun createDialog(context: Context): CastScreenDialog {
            return CastScreenDialog(context)
        }
    }

    private lateinit var backButton: View
    private lateinit var topLayout: View
    private lateinit var deviceRecyclerView: RecyclerView
    private lateinit var deviceListLayout: ViewGroup
    private lateinit var emptyLayout: ViewGroup
    private lateinit var methodLayout: ViewGroup

    private var videoUrl: String? = null
    private var videoTitle: String? = null
    private var duration: Long = 0

    private var listener: CastListener? = null

    private var hideTop: Boolean = false

    private var selectedDevice: CastDevice? = null
    private var playing: Boolean = false
    private var connected = false

    // 设备列表适配器
    val deviceAdapter by lazy { CastScreenDevicesAdapter(ArrayList()) }


    /**
     * Stops the search and drops the connection; only the back button and the top area call this,
     * so picking a device keeps the connection open.
     */
    private fun releaseCast() {
        // Release all resources
        CastManager.stopSearch()
        CastManager.disconnect()
    }

    /**
     * 实现搜索结果监听回调，将搜索结果添加到列表中
     */
    override fun onSearchedDevices(devices: List<CastDevice>) {

        Log.e("ScreenCast", "onSearchedDevices..." + devices.size)
        // With no devices, the empty hint and the method hint are shown together; any result hides
        // both.
        if (devices.isEmpty()) {
            emptyLayout.visibility = View.VISIBLE
            methodLayout.visibility = View.VISIBLE
        } else {
            emptyLayout.visibility = View.GONE
            methodLayout.visibility = View.GONE
        }
        deviceAdapter.setList(devices)
    }

    override fun onPositionUpdate(position: Long) {
        listener?.onPositionUpdate(position)
    }

    fun setVolume(volume: Int) {
        // Volume changes are ignored until a device has been picked from the list.
        selectedDevice ?: return
        CastManager.setVolume(volume)
    }

    /**
     * Clearing selectedDevice makes isPlaying return false and turns the guarded playback controls
     * into no-ops until another device is tapped.
     */
    fun reset() {
        selectedDevice = null
        playing = false
        CastManager.disconnect()
        CastManager.stopSearch()
    }

    /**
     * A leftover playing flag is ignored when no device is selected.
     */
    fun isPlaying() = if (selectedDevice == null) {
        false
    } else {
        playing
    }


    fun setConnected(connect: Boolean) {
        connected = connect
    }


    fun stopPlayback() {
        selectedDevice ?: return
        CastManager.stop()
    }

    fun setListener(listener: CastListener) {
        this.listener = listener
    }

    fun setHideTop(hideTop: Boolean) {
        this.hideTop = hideTop
    }

    /**
     * super.show() must come first, because the first show runs onCreate, which sets the lateinit
     * views; touching emptyLayout earlier would throw. The list is cleared so devices from an
     * earlier session are not shown while the new search runs.
     */
    fun startCasting(videoUrl: String, title: String?, duration: Long, searchTimeout: Int) {
        super.show()
        this.videoTitle = title
        this.videoUrl = videoUrl
        this.duration = duration
        emptyLayout.visibility = View.VISIBLE
        deviceAdapter.setList(ArrayList())
        CastManager.setSearchTimeout(searchTimeout)
        CastManager.addSearchListener(this)

    }

    fun playVideo() {
        selectedDevice ?: return
        // Passing this registers the dialog for position updates, which onPositionUpdate forwards
        // to the listener; videoUrl must already have been set by startCasting.
        CastManager.play(videoUrl!!, videoTitle, this)
    }

    /**
     * Flips the state and returns the new one. For example, while playing it stops, calls onPause,
     * sets playing to false and returns false; with no device selected it returns false and
     * nothing changes.
     */
    fun togglePlayback(): Boolean {
        selectedDevice ?: return false
        if (playing) {
            CastManager.stop()
            listener?.onPause()
        } else {
            CastManager.play(videoUrl!!, videoTitle, this)
            listener?.onStart()
        }
        playing = !playing
        return playing
    }

    /**
     * Removes the decor padding and makes the window fill the screen, anchored at the bottom, so
     * the layout's top area can act as a tap-to-close backdrop.
     */
    private fun setupWindow(): Unit {
        window?.decorView?.apply {
            setPadding(0, 0, 0, 0)
        }
        val attr = window?.attributes
        attr?.width = ViewGroup.LayoutParams.MATCH_PARENT
        attr?.height = ViewGroup.LayoutParams.MATCH_PARENT
        attr?.gravity = Gravity.BOTTOM
        window?.setAttributes(attr)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupWindow()

        setContentView(ResourceIds.LayoutResIds.dialog_cast_screen)
        setCancelable(true)
        setCanceledOnTouchOutside(true)

        //初始化控件
        backButton = findViewById<View>(ResourceIds.IdIds.btn_back)

        topLayout = findViewById<View>(ResourceIds.IdIds.top_layout)

        deviceListLayout = findViewById<ViewGroup>(ResourceIds.IdIds.layout_device_list)

        emptyLayout = findViewById<ViewGroup>(ResourceIds.IdIds.layout_cast_screen_empty)

        deviceRecyclerView = findViewById<RecyclerView>(ResourceIds.IdIds.device_recycler_view)

        methodLayout = findViewById<ViewGroup>(ResourceIds.IdIds.layout_method)


        // 初始化设备列表
        deviceRecyclerView.layoutManager = LinearLayoutManager(context)
        deviceRecyclerView.adapter = deviceAdapter
        // 设备列表item点击，连接投屏设备
        deviceAdapter.setOnItemClickListener { _, _, position ->
            selectedDevice = deviceAdapter.getItem(position)
            if (TextUtils.isEmpty(selectedDevice?.address())) {
                return@setOnItemClickListener
            }
            listener?.onDeviceSelected(selectedDevice?.address()!!)
            CastManager.connect(selectedDevice?.address()!!, object : ConnectCallback {
                override fun onConnectFailed() {
                    listener?.onError("链接失败，请重试！")
                }

                // playing is set before play starts, so the next togglePlayback call stops
                // playback.
                override fun onConnectSuccess() {
                    listener?.onConnectFinished()

                    if (TextUtils.isEmpty(videoUrl)) {
                        listener?.onError("视频播放地址Null！")
                        return
                    }
                    playing = true
                    CastManager.play(videoUrl!!, videoTitle, this@CastScreenDialog)
                    listener?.onStart()
                }
            })
            // The dialog closes right away without waiting for the connect result; the callback
            // still reaches the listener and CastManager through this instance.
            dismiss()
        }

        // 关闭按钮事件监听
        backButton.setOnClickListener {
            releaseCast()
            dismiss()
        }
        // 点击上方空白区域事件监听
        topLayout.setOnClickListener {
            releaseCast()
            dismiss()
        }
        // hideTop is only read here, so setHideTop must be called before the first show to have
        // any effect.
        topLayout.visibility = if (hideTop) View.GONE else View.VISIBLE
    }
}
