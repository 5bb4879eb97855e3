/*
 * Shows a list of saved network videos that the user can play, delete or add to, reloading the
 * list through WebViewModel each time the fragment resumes. initView binds the views and sets a
 * lazily built NetVideoListAdapter on the RecyclerView. bindEvent attaches the tap, long-press and
 * button listeners, and onResume fills the adapter, so the lateinit views set in initView must
 * exist before either of them runs. A tap plays the item in WebVideoPlayerActivity, a long press
 * deletes it after confirmation, and the button opens AddNetworkVideoActivity only after a reward
 * ad.
 */
package com.obleza.webplayer.fragment.web

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import callback.ConfirmCallback
import com.obleza.webplayer.AddNetworkVideoActivity
import com.obleza.webplayer.R
import com.obleza.webplayer.WebPlayerActivity
import com.obleza.webplayer.WebVideoPlayerActivity
import com.obleza.webplayer.adapter.web.NetVideoListAdapter
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.LoadingView
import app.dialog.AdConfirmDialog
import app.tools.LogHelper
import viewmodel.WebViewModel

class NetworkVideoListFragment : BaseFragment() {
    private lateinit var loadingView: LoadingView
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnSelectAndPlay: ConstraintLayout
    /**
     * Both lazy values are built on first access and then reused for the fragment's lifetime; the
     * adapter starts empty until onResume supplies a list.
     */
    private val viewModel by lazy { getViewModel(WebViewModel::class.java) }
    private val adapter by lazy { NetVideoListAdapter(ArrayList()) }
    /**
     * Kept in a field so the dialog and its confirm callback are created once and only shown again
     * on later clicks.
     */
    private var videoDownloadAdDialog: AdConfirmDialog? = null

    override fun layoutView(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_network_video_list, group, false)
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        loadingView = rootView.findViewById(R.id.loading_view)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        btnSelectAndPlay = rootView.findViewById(R.id.btn_select_and_play)
        recyclerView.layoutManager = WrapLinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
    }

    override fun bindEvent() {
        super.bindEvent()
        adapter.setOnItemClickListener { _, _, position ->
            val netWorkVideo = adapter.getItem(position)
            // The player receives the item's videoName and url as webName and webUriString, with
            // isWeb set to true.
            val intent = Intent(requireContext(), WebVideoPlayerActivity::class.java)
            intent.putExtra("webName", netWorkVideo.videoName)
            intent.putExtra("webUriString", netWorkVideo.url)
            intent.putExtra("isWeb", true)
            startActivity(intent)
        }
        adapter.setOnItemLongClickListener { _, _, position ->
            val webPlayerActivity = requireActivity() as WebPlayerActivity
            // The host activity owns the confirm dialog, so the cast throws ClassCastException if
            // this fragment is placed in any other activity.
            webPlayerActivity.showErrorDialog("您确定要删除当前记录吗？", "确认", {
                // The index captured at the long press is read when Confirm is pressed, not when
                // the dialog opened.
                val videoId = adapter.getItem(position)._id
                LogHelper.logError("要删除的id -> $videoId")
                // The same item is removed from storage through the view model and from the
                // adapter by index, so the row disappears without waiting for a reload.
                viewModel.deletePlayList(videoId)
                adapter.removeAt(position)
            }, "取消", {
                webPlayerActivity.dismissErrorDialog()
            })
            // Returning true consumes the long press.
            true
        }
        btnSelectAndPlay.setOnClickListener {
            showDownloadAdDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched again on every resume, so it reflects changes made while the
        // fragment was paused.
        loadingView.showLoadingView()
        viewModel.getVideoList(2) { videoList ->
            if (isFragmentNotActive()) return@getVideoList
            loadingView.hideLoadingView()
            // The spinner is hidden before this check, so an empty result still stops it, and the
            // adapter then keeps whatever items it already shows.
            if (videoList.isEmpty()) return@getVideoList
            adapter.setList(videoList)
        }
    }

    private fun showDownloadAdDialog() {
        if (videoDownloadAdDialog == null) {
            videoDownloadAdDialog =
                AdConfirmDialog(requireContext(), dialogType = 0)
            videoDownloadAdDialog?.confirmCallback = object : ConfirmCallback {
                override fun onConfirm() {
                    // The add screen is opened only from the reward-ad callback, after the dialog
                    // is dismissed.
                    viewModel.loadRewardAd(requireActivity()) {
                        videoDownloadAdDialog?.dismiss()
                        startActivity(
                            Intent(
                                requireContext(),
                                AddNetworkVideoActivity::class.java
                            )
                        )
                    }
                }
            }
        }
        videoDownloadAdDialog?.show()

    }
}
