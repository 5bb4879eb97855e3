/*
 * Search screen with a text field and a cancel button. Submitting a non-empty key posts a
 * SearchKeyEvent on the default EventBus. onSearchKeyEvent handles that event: it fills the field,
 * saves the key to history, and either adds a SearchResultFragment tagged "SearchResult" on the
 * back stack or asks the existing one to search again. Cancel pops that fragment and clears the
 * field if it is present, and otherwise finishes the activity.
 */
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
            val fragment = supportFragmentManager.findFragmentByTag("SearchResult")
            if (fragment != null) {
                supportFragmentManager.popBackStack()
                etSearch.setText("")
            } else {
                finish()
            }
        }

        // Empty text is ignored; returning false in every case leaves the action unconsumed, so
        // the default editor handling still runs.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            val key = etSearch.text.toString()
            if (TextUtils.isEmpty(key)) {
                return@setOnEditorActionListener false
            }

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Goes through the event bus rather than a direct call, so onSearchKeyEvent
                // handles this key the same way as any other posted SearchKeyEvent.
                EventBus.getDefault().post(SearchKeyEvent(key))
            }

            false
        }
    }

    override fun onResume() {
        super.onResume()
        // Posted so that focus and the keyboard request run on a later pass of the main loop
        // rather than during onResume.
        etSearch.post {
            showKeyboard()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearchKeyEvent(event: SearchKeyEvent) {
        // The field is set from the event so that keys posted from elsewhere appear in it, with
        // the cursor at the end.
        etSearch.setText(event.key)
        etSearch.setSelection(event.key.length)

        viewModel.insertHistory(event.key)

        // The tag lookup decides between creating the result fragment, with the key in its
        // arguments, and reusing the one already shown.
        val fragment = supportFragmentManager.findFragmentByTag("SearchResult") as SearchResultFragment?
        if (fragment == null) {
            val bundle = Bundle()
            bundle.putString("SearchKey", event.key)

            // Adding to the back stack lets the cancel button remove the fragment with
            // popBackStack.
            supportFragmentManager.beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(
                    R.anim.fragment_enter,
                    R.anim.fragment_exit,
                    R.anim.fragment_pop_enter,
                    R.anim.fragment_exit
                )
                .add(R.id.search_container, SearchResultFragment::class.java, bundle, "SearchResult")
                .commit()
        } else {
            fragment.searchResult(event.key)
        }

        hideKeyboard()
    }

    /**
     * Asks to confirm with okText; ok runs only when it is tapped.
     */
    fun showTipDialog(hintText: String, okText: String, ok: () -> Unit) {
        showErrorDialog(hintText, okText, { ok() }, getString(R.string.search_cancel), null)
    }

    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun initViews() {
        super.initViews()
        etSearch = findViewById(R.id.et_search)
        tvSearchCancel = findViewById(R.id.tv_search_cancel)
    }
}
