/*
 * Shows a list of unlockable items in a RecyclerView, taking them from the activity-scoped
 * OverseasDramasViewModel's unlockMoreLiveData when that already holds a non-empty list, and
 * fetching them over the network otherwise. A LoadingView covers the loading, empty and failed
 * states, and its retry action starts the request again after a short delay. Tapping a row builds
 * a GenreResponse from that row and opens OverseasDramasActivity. init and the callbacks use the
 * lateinit views, so they rely on initView having run first.
 */
package com.obleza.webplayer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import network.ResultCallback
import com.obleza.webplayer.OverseasDramasActivity
import com.obleza.webplayer.R
import com.obleza.webplayer.adapter.MoreAdapter
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.db.entity.UnlockMoreEntity
import com.obleza.webplayer.network.response.GenreResponse
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.LoadingView
import viewmodel.OverseasDramasViewModel

class MoreFragment : BaseFragment() {

    /**
     * The ViewModel is looked up in the activity's ViewModelStore rather than the fragment's, so
     * data it caches outlives this fragment's own lifetime.
     */
    private val viewModelDelegate by lazy {
        getViewModel(
            requireActivity().viewModelStore,
            OverseasDramasViewModel::class.java
        )
    }
    /**
     * The adapter starts empty and is filled only through setList, from either the cached list or
     * a successful response.
     */
    private val moreAdapterDelegate by lazy { MoreAdapter(arrayListOf()) }
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingView: LoadingView

    private val viewModel get() = viewModelDelegate
    private val moreAdapter get() = moreAdapterDelegate

    override fun layoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        // The inflated layout must contain music_story_recycler and loading_layout, because
        // initView looks both up to set the lateinit fields.
        return inflater.inflate(R.layout.item_more_head, container, false)
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        recyclerView = rootView.findViewById(R.id.music_story_recycler)
        loadingView = rootView.findViewById(R.id.loading_layout)
        recyclerView.layoutManager =
            WrapLinearLayoutManager(requireContext())
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = moreAdapter
    }

    override fun bindEvent() {
        super.bindEvent()
        moreAdapter.setOnItemClickListener { _, _, position ->
            val model = moreAdapter.data[position]
            val response = GenreResponse(model.name, model.id.toLong(), model.genre_id)
            OverseasDramasActivity.start(requireContext(), response)
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // A null response, a null list or an empty list all fall through to a fresh request, so
        // only a non-empty cached list skips the network.
        val response = viewModel.unlockMoreLiveData.value
        val list = response?.data
        if (!list.isNullOrEmpty()) {
            moreAdapter.setList(list)
        } else {
            loadingView.showLoadingView()
            doHttpUnlockMore()
        }
    }

    private fun doHttpUnlockMore() {
        viewModel.loadUnlockMoreList(object : ResultCallback<UnlockMoreEntity> {
            override fun onSuccess(t: UnlockMoreEntity) {
                // The response can arrive after the fragment is no longer active, and getString
                // and the views must not be touched then.
                if (isFragmentNotActive) return
                loadingView.hideLoadingView()
                val list = t.data
                if (list.isNullOrEmpty()) {
                    loadingView.showMessage(getString(R.string.empty_data))
                } else {
                    moreAdapter.setList(list)
                }
            }

            override fun onError(msg: String) {
                if (isFragmentNotActive) return
                loadingView.hideLoadingView()
                loadingView.showError(
                    getString(R.string.load_failed),
                    getString(R.string.retry)
                ) {
                    // On retry the spinner shows at once, and the request is sent after 500 ms
                    // only if the fragment is still active, so each failure can be retried again.
                    loadingView.showLoadingView()
                    loadingView.postDelayed({
                        if (isFragmentNotActive) return@postDelayed
                        doHttpUnlockMore()
                    }, 500L)
                }
            }
        })
    }
}
