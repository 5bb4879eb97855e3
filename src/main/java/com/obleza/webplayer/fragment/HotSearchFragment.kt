/*
 * Shows a list of hot search terms fetched through SearchViewModel and a wrapping flow of past
 * search terms; tapping either one posts a SearchKeyEvent on the default EventBus. The view model
 * comes from the activity's ViewModelStore, so the activity and any other fragment using that
 * store share it. Hot searches are requested from init only while the adapter is empty. History is
 * reloaded on every onResume and on each UpdateHistoryEvent. All views are lateinit fields
 * assigned in initView, so every other method that touches them needs initView to have run first.
 */
package com.obleza.webplayer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds
import com.obleza.webplayer.SearchActivity
import com.obleza.webplayer.adapter.HistorySearchAdapter
import com.obleza.webplayer.adapter.HotSearchAdapter
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.event.SearchKeyEvent
import com.obleza.webplayer.event.UpdateHistoryEvent
import com.obleza.webplayer.tools.WrapFlexLayoutManager
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.LoadingView
import listener.NoDoubleClickListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.tools.LogHelper
import viewmodel.SearchViewModel

class HotSearchFragment : BaseFragment() {

    private lateinit var hotRecycler: RecyclerView
    private lateinit var btnDelete: View
    private lateinit var historyRecycler: RecyclerView
    private lateinit var viewModel: SearchViewModel
    private lateinit var loadingView: LoadingView
    private lateinit var historyGroup: Group
    private lateinit var tvHotSearchTitle: TextView
    private val hotAdapter by lazy {
        HotSearchAdapter(arrayListOf())
    }
    private val historyAdapter by lazy {
        HistorySearchAdapter(mutableListOf())
    }

    /**
     * Fetches the activity-scoped view model on first use and caches it in the lateinit field, so
     * later calls skip the lookup.
     */
    private fun getViewModel(): SearchViewModel {
        if (!this::viewModel.isInitialized) {
            viewModel = getViewModel(requireActivity().viewModelStore, SearchViewModel::class.java)
        }
        return viewModel
    }

    /**
     * When the lazy adapter already holds items, no request is made and only the title is
     * revealed.
     */
    private fun doHttpHotSearch() {
        if (hotAdapter.data.isEmpty()) {
            loadingView.showLoading()
            getViewModel().getHotSearch({
                // The reply may arrive after the fragment is no longer active, so it returns
                // before touching any view.
                if (isFragmentNotActive()) return@getHotSearch
                loadingView.hideLoadingView()
                // A null or empty list shows the empty message and leaves the title hidden.
                if (it.data.isNullOrEmpty()) {
                    loadingView.showMessage(getString(StringIds.hotSearchEmpty))
                } else {
                    tvHotSearchTitle.visibility = View.VISIBLE
                    hotAdapter.setList(it.data)
                }
            }, {
                if (isFragmentNotActive()) return@getHotSearch
                loadingView.hideLoadingView()
                // Retry shows loading again and calls this method after 500 ms; it requests again
                // only if the adapter is still empty.
                loadingView.showError(it, getString(StringIds.retry)) { _ ->
                    loadingView.showLoading()
                    loadingView.postDelayed({
                        doHttpHotSearch()
                    }, 500)
                }
            })
        } else {
            tvHotSearchTitle.visibility = View.VISIBLE
        }
    }

    private fun searchKey(it: String) {
        EventBus.getDefault().post(SearchKeyEvent(it))
    }

    override fun bindEvent() {
        super.bindEvent()
        // The non-null assertion means a null history item would throw when tapped.
        historyAdapter.setOnItemClickListener { _, _, position ->
            searchKey(historyAdapter.getItem(position)!!)
        }
        hotAdapter.setOnItemClickListener { _, _, position ->
            searchKey(hotAdapter.getItem(position).name)
        }
        // Clearing asks for confirmation first; the cast requires the host activity to be a
        // SearchActivity, or it throws ClassCastException.
        btnDelete.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                (requireActivity() as SearchActivity).showTipDialog(
                    hintText = "您确认清空历史记录吗？",
                    okText = getString(StringIds.confirm),
                    {
                        // After deleting the stored history, the list and group are cleared
                        // locally at once instead of waiting for a reload.
                        getViewModel().deleteSearchHistory()
                        historyAdapter.setList(mutableListOf())
                        historyGroup.visibility = View.GONE
                    }
                )
            }
        })
    }

    override fun init(arguments: Bundle?) {
        super.init(arguments)
        doHttpHotSearch()
    }

    /**
     * Success shows the history group with the returned list, and failure empties the list and
     * hides the group, so a stale list is never left showing.
     */
    private fun setHistorySearchList() {
        getViewModel().getHistorySearchList({
            if (isFragmentNotActive()) return@getHistorySearchList
            historyGroup.visibility = View.VISIBLE
            historyAdapter.setList(it)
        }, {
            if (isFragmentNotActive()) return@getHistorySearchList
            historyAdapter.setList(mutableListOf())
            historyGroup.visibility = View.GONE
        })
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        hotRecycler = rootView.findViewById(IdIds.hotRecycler)
        historyRecycler = rootView.findViewById(IdIds.historyRecycler)
        btnDelete = rootView.findViewById(IdIds.btnDelete)
        loadingView = rootView.findViewById(IdIds.loadingView)
        historyGroup = rootView.findViewById(IdIds.historyGroup)
        tvHotSearchTitle = rootView.findViewById(IdIds.tvHotSearchTitle)
        hotRecycler.layoutManager = WrapLinearLayoutManager(requireContext())
        hotRecycler.adapter = hotAdapter

        // Vertical scrolling is turned off so the history chips wrap into rows at their full
        // height instead of scrolling inside their own box.
        val wrapFlexLayoutManager = object : WrapFlexLayoutManager(requireContext()) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        wrapFlexLayoutManager.flexDirection = FlexDirection.ROW
        wrapFlexLayoutManager.flexWrap = FlexWrap.WRAP
        historyRecycler.layoutManager = wrapFlexLayoutManager
        historyRecycler.adapter = historyAdapter
    }

    override fun layoutView(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(LayoutResIds.fragmentHotSearch, parent, false)
    }

    /**
     * History is reloaded on every resume, so terms saved while another screen was showing appear
     * here.
     */
    override fun onResume() {
        super.onResume()
        setHistorySearchList()
    }


    /**
     * MAIN thread mode is needed because the handler updates views; it logs the event and then
     * reloads the history.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onUpdateHistoryEvent(event: UpdateHistoryEvent) {
        LogHelper.logError(event.toString())
        setHistorySearchList()
    }

    /**
     * Returning true opts this fragment into EventBus registration, without which
     * onUpdateHistoryEvent would never be called.
     */
    override fun isRegisterEventBus(): Boolean {
        return true
    }
}
