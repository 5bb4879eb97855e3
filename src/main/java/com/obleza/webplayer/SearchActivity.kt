package com.obleza.webplayer

import android.os.Bundle
import android.text.TextUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.tools.AppHelper
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.event.SearchKeyEvent
import com.obleza.webplayer.fragment.SearchResultFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import viewmodel.SearchViewModel

/**
 * The search box posts each search as a SearchKeyEvent. onSearchKeyEvent shows the results in a
 * fragment tagged "SearchResult".
 */
class SearchActivity : BaseActivity() {

    private lateinit var etSearch: EditText
    private lateinit var tvSearchCancel: TextView

    private val viewModel: SearchViewModel by lazy {
        createViewModel()
    }

    private fun createViewModel(): SearchViewModel {
        return getViewModel(SearchViewModel::class.java)
    }

    private fun hideKeyboard() {
        AppHelper.hideKeyboard(etSearch)
    }

    private fun showKeyboard() {
        etSearch.requestFocusFromTouch()
        AppHelper.showKeyboard(etSearch)
    }

    override fun initListeners() {
        super.initListeners()

        tvSearchCancel.setOnClickListener {
            // Cancel only closes the activity when no "SearchResult" fragment exists. Otherwise it
            // clears the field and the activity stays open.
            val fragment = w().s0("SearchResult")
            if (fragment != null) {
                w().r1()
                etSearch.setText("")
            } else {
                finish()
            }
        }

        etSearch.setOnEditorActionListener { _, actionId, _ ->
            val key = etSearch.text.toString()
            // An empty query posts nothing.
            if (TextUtils.isEmpty(key)) {
                return@setOnEditorActionListener false
            }

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                EventBus.getDefault().post(SearchKeyEvent(key))
            }

            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs.
            false
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting waits until the field is attached, so focus and the keyboard can take effect.
        etSearch.post {
            showKeyboard()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearchKeyEvent(event: SearchKeyEvent) {
        etSearch.setText(event.key)
        etSearch.setSelection(event.key.length)

        // Every search is saved to history, including repeated keys.
        viewModel.insertHistory(event.key)

        val fragment = w().s0("SearchResult") as SearchResultFragment?
        if (fragment == null) {
            val bundle = Bundle()
            bundle.putString("SearchKey", event.key)

            w().u()
                .o(null)
                .N(
                    R.anim.b,
                    R.anim.d,
                    R.anim.c,
                    R.anim.d
                )
                .i(R.id.S0, SearchResultFragment::class.java, bundle, "SearchResult")
                .q()
        } else {
            fragment.searchResult(event.key)
        }

        hideKeyboard()
    }

    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }

    override fun getLayoutId(): Int {
        return R.layout.m
    }

    override fun initViews() {
        super.initViews()
        etSearch = findViewById(R.id.l0)
        tvSearchCancel = findViewById(R.id.m5)
    }
}
