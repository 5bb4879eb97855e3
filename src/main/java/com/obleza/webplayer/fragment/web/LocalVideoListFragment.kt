/*
 * Shows the videos the user has picked from local storage, loaded through WebViewModel, and lets
 * the user play, delete or add one. A tap opens WebVideoPlayerActivity with the item's name and
 * URI and isWeb false. A long press asks for confirmation, then deletes the row through the view
 * model and removes it from the adapter. Adding goes through selectVideoFile, after a
 * READ_EXTERNAL_STORAGE request on versions below Android 11. The system document picker returns
 * through onActivityResult with request code 1001, where duplicates are rejected and a new
 * WebPlayListEntity of type 1 is inserted into the Room database and appended to the adapter.
 */
package com.obleza.webplayer.fragment.web

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.obleza.webplayer.R
import com.obleza.webplayer.WebPlayerActivity
import com.obleza.webplayer.WebVideoPlayerActivity
import com.obleza.webplayer.adapter.web.LocalVideoListAdapter
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.WebPlayListEntity
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.LoadingView
import app.tools.ToastHelper
import viewmodel.WebViewModel

class LocalVideoListFragment : BaseFragment() {

    /**
     * Both are created on first use; the adapter starts with an empty list that init may replace.
     */
    private val viewModel by lazy { getViewModel(WebViewModel::class.java) }
    private val adapter by lazy { LocalVideoListAdapter(ArrayList()) }

    private lateinit var loadingView: LoadingView
    private lateinit var recyclerView: RecyclerView

    private lateinit var btnSelectAndPlay: ConstraintLayout
    /**
     * Registered in initView and null until then, so each launch uses ?. and does nothing before
     * registration.
     */
    private var permissionLauncher: ActivityResultLauncher<String>? = null

    override fun bindEvent() {
        super.bindEvent()
        // Reads the item at the tapped position; url holds the content URI string saved in
        // onActivityResult.
        adapter.setOnItemClickListener { _, _, position ->
            val info = adapter.getItem(position)
            val intent = Intent(requireContext(), WebVideoPlayerActivity::class.java)
            intent.putExtra("webName", info.videoName)
            intent.putExtra("webUriString", info.url)
            intent.putExtra("isWeb", false)
            startActivity(intent)
        }

        // Returning true marks the long press as consumed.
        adapter.setOnItemLongClickListener { _, _, position ->
            val basePlayer = requireActivity() as WebPlayerActivity
            basePlayer.showErrorDialog("您确定要删除当前记录吗？",
                    "确认",
                    {
                        // The item is looked up when the user confirms, not when the long press
                        // happens.
                        val id = adapter.getItem(position)._id
                        viewModel.deletePlayList(id)
                        // The database row is deleted by id through the view model, while the
                        // adapter drops the same position.
                        adapter.removeAt(position)
                    },
                    "取消",
                    {

                        basePlayer.dismissErrorDialog()
                    })
            true
        }

        btnSelectAndPlay.setOnClickListener {
            // From Android 11 (API 30) the picker opens with no runtime check. Below that,
            // READ_EXTERNAL_STORAGE must be granted first; a missing grant goes to
            // permissionLauncher, whose callback opens the picker once granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 申请权限
                    permissionLauncher?.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                } else {
                    selectVideoFile()
                }
            } else {
                selectVideoFile()
            }
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        loadingView.showLoading()

        // The argument 1 is the same value set as type on entries added in onActivityResult.
        viewModel.getVideoList(1) { list ->

            if (isFragmentNotActive()) {
                return@getVideoList
            }

            loadingView.hideLoadingView()

            // An empty result keeps the adapter's initial empty list, with the loading view
            // already hidden.
            if (list.isEmpty()) {
                return@getVideoList
            }

            adapter.setList(list)
        }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        loadingView = rootView.findViewById(R.id.local_video_loading_view)
        recyclerView = rootView.findViewById(R.id.rvLocalVideoList)

        val linearLayoutManager =
                WrapLinearLayoutManager(requireContext())
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
        btnSelectAndPlay = rootView.findViewById(R.id.cl_select_and_play)

        // On a grant the picker opens. On a denial, when the rationale check returns true the dialog requests
        // again; otherwise it sends the user to this app's details page in settings.
        permissionLauncher = registerForActivityResult(
                ActivityResultContracts.RequestPermission()) { result ->
            if (result) {
                // 单个权限申请成功执行案例
                selectVideoFile()
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showRequestPermissionAlertDialog()
                } else {
                    // 给解释弹窗，提示失败后的影响和去授权界面
                    val builder =
                            AlertDialog.Builder(requireContext())
                    builder.setMessage("未经授权我们无法读取您的媒体资源，也无法播放本地视频文件！")
                            .setNegativeButton("拒绝授权",
                                    DialogInterface.OnClickListener { p0, p1 -> })
                            .setPositiveButton("去授权",
                                    DialogInterface.OnClickListener { _, _ ->
                                        val intent =
                                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        // The package: URI targets this app's own details page in
                                        // system settings, and the activity is started through the
                                        // context with FLAG_ACTIVITY_NEW_TASK.
                                        val uri = Uri.fromParts("package",
                                                requireContext().packageName,
                                                null)
                                        intent.data = uri
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        requireContext().startActivity(intent)
                                    })
                            .show()
                }
            }
        }
    }

    override fun layoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_local_video, container, false)
    }

    private fun requestMediaFilePermissionR() {
        // 在Android 11及以上版本上，需要转到设置页面打开“如果您需要允许APP访问对所有文件的访问权限，请启用“管理所有文件”权限。”
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
        intent.data = Uri.parse("package:" + requireActivity().packageName)
        startActivityForResult(intent, 1002)
    }

    private fun selectVideoFile() {
        // ACTION_OPEN_DOCUMENT lets onActivityResult take a persistable read grant on the returned
        // URI; the type limits the picker to video MIME types.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "video/*"
        startActivityForResult(intent, 1001)
    }

    private fun showRequestPermissionAlertDialog() {
        val builder =
                AlertDialog.Builder(requireContext())
        builder.setMessage("未经授权我们无法读取您的媒体资源，也无法播放本地视频文件！")
                .setNegativeButton("拒绝授权",
                        DialogInterface.OnClickListener { p0, p1 -> })
                .setPositiveButton("申请权限",
                        DialogInterface.OnClickListener { p0, p1 ->
                            permissionLauncher?.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                        })
                .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 1001 is the picker started by selectVideoFile; 1002 is the all-files access screen
        // opened by requestMediaFilePermissionR.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                if (data?.data != null) {
                    val videoFileUri = data.data
                    if (videoFileUri == null) {
                        ToastHelper.showToast("当前视频无法正常播放！")
                        return
                    }
                    val list = adapter.data
                    // Duplicates are found by comparing URI strings with every loaded entry. For
                    // example, picking the same file twice stops at the second pick with a toast
                    // and no insert.
                    for (videoInfo in list) {
                        if (videoInfo.url == videoFileUri.toString()) {
                            ToastHelper.showToast("视频已经在播放列表！")
                            return
                        }
                    }
                    // Persisting the read grant lets the stored URI be opened in later sessions,
                    // after the picker's temporary grant has lapsed.
                    requireContext().contentResolver.takePersistableUriPermission(videoFileUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    val documentFile = DocumentFile.fromSingleUri(requireContext(), videoFileUri)
                    val historyInfo = WebPlayListEntity()
                    // The name may be null, and size falls back to 0 when fromSingleUri returns null.
                    // playTime is milliseconds since the epoch.
                    historyInfo.videoName = documentFile?.name
                    historyInfo.url = videoFileUri.toString()
                    historyInfo.type = 1
                    // Example: a 5,000,000-byte file stores size 5000000, and size is 0 when the
                    // document cannot be resolved.
                    historyInfo.size = documentFile?.length() ?: 0L

                    historyInfo.playTime = System.currentTimeMillis()
                    // The row id returned by insert becomes _id, so a later long-press delete can
                    // target this row.
                    historyInfo._id = WebPlayerRoomUtils.getInstance().webPlayListDao.insert(historyInfo)
                    adapter.addData(historyInfo)
                    // The loading view is hidden here too, since the list now has at least one
                    // entry.
                    loadingView.hideLoadingView()
                }
            }
        } else if (requestCode == 1002) {
            //所有文件访问权限
            if (Build.VERSION.SDK_INT >= 30) {
                selectVideoFile()
            }
        }
    }

}
