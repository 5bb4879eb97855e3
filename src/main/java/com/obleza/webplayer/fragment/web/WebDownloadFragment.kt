/*
 * Lists saved network videos for playing, deleting and adding, and adds a download entry that is
 * reached through an interstitial ad. initView binds the views and bindEvent the listeners, then
 * onResume reloads the list from WebViewModel into NetVideoListAdapter. Pressing the download
 * button shows the loading view and calls loadInterstitialAd, whose callbacks hide it again and
 * open DownloadDetailActivity once the ad closes or fails to load. The add button shows a
 * reward-ad confirm dialog, and its callback opens AddNetworkVideoActivity with the action extra
 * set.
 */
package com.obleza.webplayer.fragment.web

import adcallback.AdCallback
import app.ad.utils.AdManager2
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import callback.ConfirmCallback
import com.obleza.webplayer.AddNetworkVideoActivity
import com.obleza.webplayer.DownloadDetailActivity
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

class WebDownloadFragment : BaseFragment() {
    private lateinit var loadingView: LoadingView
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnSelectAndPlay: ConstraintLayout
    /**
     * Unlike btnSelectAndPlay, this button leads to DownloadDetailActivity through the
     * interstitial ad.
     */
    private lateinit var btn2Download: ConstraintLayout
    private val viewModel by lazy { getViewModel(WebViewModel::class.java) }
    private val adapter by lazy { NetVideoListAdapter(ArrayList()) }
    /**
     * Created on the first click and reused afterwards, so the confirm callback is attached only
     * once.
     */
    private var videoDownloadAdDialog: AdConfirmDialog? = null

    override fun layoutView(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_web_download, group, false)
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        loadingView = rootView.findViewById(R.id.loading_view)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        btnSelectAndPlay = rootView.findViewById(R.id.btn_select_and_play)
        btn2Download = rootView.findViewById(R.id.btn_2_download)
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
        btn2Download.setOnClickListener {
            // The loading view stays visible while the ad loads, and whichever ad callback arrives
            // first hides it.
            loadingView.showLoadingView()
            loadInterstitialAd()
        }
        adapter.setOnItemLongClickListener { _, _, position ->
            val webPlayerActivity = requireActivity() as WebPlayerActivity
            // The cast throws ClassCastException unless the host activity is a WebPlayerActivity.
            webPlayerActivity.showErrorDialog("您确定要删除当前记录吗？", "确认", {
                val videoId = adapter.getItem(position)._id
                LogHelper.logError("要删除的id -> $videoId")
                // The index captured at the long press is used both to delete the record through
                // the view model and to remove the row from the adapter.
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
        // The list is refetched on every resume. An empty result hides the spinner but leaves the
        // adapter's current items in place.
        loadingView.showLoadingView()
        viewModel.getVideoList(2) { videoList ->
            if (isFragmentNotActive()) return@getVideoList
            loadingView.hideLoadingView()
            if (videoList.isEmpty()) return@getVideoList
            adapter.setList(videoList)
        }
    }

    private fun loadInterstitialAd() {
        // Ad results arrive later and possibly after the fragment is detached, so each override
        // checks isFragmentNotActive before touching views or calling requireContext, which throws
        // once the fragment is detached.
        AdManager2.loadInterstitialAd(requireActivity(), object : AdCallback() {
            // After a shown ad is closed, the user continues to the download details, the same
            // screen a failed load leads to.
            override fun onAdClosed() {
                super.onAdClosed()
                if (isFragmentNotActive()) return
                loadingView.hideLoadingView()
                val intent = Intent(requireContext(), DownloadDetailActivity::class.java)
                startActivity(intent)
            }

            // A failed load still opens DownloadDetailActivity, so the details remain reachable
            // without an ad, and the error code is not examined.
            override fun onAdFailed(code: Int) {
                super.onAdFailed(code)
                if (isFragmentNotActive()) return
                loadingView.hideLoadingView()
                val intent = Intent(requireContext(), DownloadDetailActivity::class.java)
                startActivity(intent)
            }

            // A loaded ad does not open the details itself. It only schedules showInterstitialAd
            // and leaves navigation to onAdClosed.
            override fun onAdLoaded(ad: Any?, vararg tag: Int) {
                super.onAdLoaded(ad, *tag)
                if (isFragmentNotActive()) return
                loadingView.hideLoadingView()
                // Show the loaded ad after a short delay
                loadingView.postDelayed({
                    // This is checked again because the fragment may become inactive during the
                    // 500 ms delay.
                    if (isFragmentNotActive()) return@postDelayed
                    AdManager2.showInterstitialAd(requireActivity())
                }, 500)
            }
        })
    }

    private fun showDownloadAdDialog() {
        if (videoDownloadAdDialog == null) {
            videoDownloadAdDialog =
                AdConfirmDialog(requireContext(), dialogType = 1)
            videoDownloadAdDialog?.confirmCallback = object : ConfirmCallback {
                override fun onConfirm() {
                    viewModel.loadRewardAd(requireActivity()) {
                        videoDownloadAdDialog?.dismiss()
                        val intent = Intent(
                            requireContext(),
                            AddNetworkVideoActivity::class.java
                        )
                        // The action extra is set to true for AddNetworkVideoActivity to read, and
                        // the dialog is already dismissed before the launch.
                        intent.putExtra("action", true)
                        startActivity(intent)
                    }
                }
            }
        }
        // The dialog is shown on every click, whether it was just created or reused.
        videoDownloadAdDialog?.show()

    }
}
