/*
 * Shows a feedback conversation in a list, lets the user post a message and then polls for a
 * system reply. initViews wires the list and its header, and initData shows the loader and calls
 * loadFeedbacks, whose result goes to onFeedbacksLoaded. That method merges any system message
 * into the list as a role-2 entry and decides whether to start the checkPendingReply loop. Sending
 * goes through sendMessage to onSendSuccess or onSendFailure, and the shared hasReplied flag
 * decides whether a send starts a new poll chain. Every error path shows a retry button that waits
 * one second before repeating the same request.
 */
package com.obleza.webplayer

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.tools.AppHelper
import app.tools.ToastHelper
import com.obleza.webplayer.adapter.SuggestAdapter
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.network.response.SuggestDetailInfoResponse
import com.obleza.webplayer.network.response.SuggestResponse
import com.obleza.webplayer.network.response.SystemDetailInfoResponse
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.LoadingView
import viewmodel.SuggestViewModel

class SuggestActivity : BaseActivity() {

    /**
     * Built on first access with an empty list, which happens in initViews before the header is
     * attached.
     */
    private val adapter: SuggestAdapter by lazy {
        createAdapter()
    }

    private val viewModel: SuggestViewModel by lazy {
        createViewModel()
    }

    lateinit var loadingView: LoadingView
    lateinit var recyclerView: RecyclerView
    lateinit var tvSend: TextView
    lateinit var etInput: EditText

    private var pendingText: String? = null

    /**
     * Set true when a poll chain is started by onFeedbacksLoaded or onSendSuccess, and false when
     * the loaded list ends with a role-2 entry.
     */
    private var hasReplied: Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_suggest

    override fun initViews() {
        super.initViews()
        loadingView = findViewById(R.id.loading_view)
        recyclerView = findViewById(R.id.recycler_view)
        tvSend = findViewById(R.id.tv_send)
        etInput = findViewById(R.id.et_input)
        recyclerView.layoutManager = WrapLinearLayoutManager(this)
        recyclerView.adapter = adapter

        // The header is inflated without a parent and handed to the adapter, so it scrolls as part
        // of the list rather than staying fixed.
        val header =
            LayoutInflater.from(this).inflate(R.layout.header_suggest, null)
        adapter.setHeaderView(header)
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        loadingView.showLoadingView()
        loadFeedbacks()
    }

    override fun initListeners() {
        super.initListeners()
        tvSend.setOnClickListener { onSendClick(it) }
    }

    private fun onSendClick(view: View) {
        var text = etInput.text.toString()
        // Whitespace-only input fails the trimmed check and shows the toast instead of being sent.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
            // Square brackets are sent as curly braces
            text = text.replace("[", "{")
            text = text.replace("]", "}")
            // Trimming happens after the bracket swap, and this exact string is what onSendFailure
            // keeps for a retry.
            val safeText = text.trim()
            loadingView.showLoadingView()
            // Send stays disabled until onSendSuccess or onSendFailure re-enables it, which blocks
            // a second post while one is in flight.
            tvSend.isEnabled = false
            sendMessage(safeText)
            etInput.postDelayed(Runnable {
                hideInputKeyboard()
            }, 500)
        } else {
            ToastHelper.showToast(getString(R.string.suggest_input_empty))
        }
    }

    private fun hideInputKeyboard() {
        AppHelper.hideKeyboard(etInput)
    }

    private fun checkPendingReply() {
        // The view model reports through a callback whether a new system message exists;
        // onCheckResult either reloads the list or asks again.
        viewModel.hasNewSystemMsg {
            onCheckResult(it)
        }
    }

    // Keeps polling until a new system message is reported, then reloads the list
    private fun onCheckResult(it: Boolean) {
        if (it) {
            loadFeedbacks()
        } else {
            checkPendingReply()
        }
    }

    private fun loadFeedbacks() {
        viewModel.getSuggestInfo({
            onFeedbacksLoaded(it)
        }, {
            onLoadError(it)
        })
    }

    private fun onLoadError(msg: String) {
        // Network callbacks can arrive after the screen is gone, so this returns before any view
        // is touched.
        if (isActivityGone()) return
        loadingView.hideLoadingView()
        loadingView.showError(msg, getString(R.string.retry)) {
            onLoadRetryClick(it)
        }
    }

    private fun onLoadRetryClick(v: View) {
        loadingView.showLoadingView()
        loadingView.postDelayed({
            retryLoadFeedbacks()
        }, 1000)
    }

    private fun retryLoadFeedbacks() {
        loadFeedbacks()
    }

    private fun onFeedbacksLoaded(it: SuggestResponse) {
        if (isActivityGone()) return
        loadingView.hideLoadingView()
        // Declared var because a null feedback list is replaced by a one-entry list built from the
        // system message.
        var data: MutableList<SuggestDetailInfoResponse>? = it.feedbacks
        val sysmsg = it.sysmsg
        if (data != null) {
            if (sysmsg != null) {
                if (sysmsg.content != null) {
                    // The system message is marked read and appended last, stamped with the
                    // current time in seconds and role 2, so it shows as the newest entry.
                    saveSystemMessage(sysmsg)
                    val suggest = SuggestDetailInfoResponse()
                    suggest.actionDate = System.currentTimeMillis() / 1000
                    suggest.msg = sysmsg.content
                    suggest.roleId = 2
                    data.add(suggest)
                }
            }
        } else {
            // With no feedback list, a system message alone becomes the whole list.
            if (sysmsg != null) {
                val suggest = SuggestDetailInfoResponse()
                suggest.actionDate = System.currentTimeMillis() / 1000
                suggest.msg = sysmsg.content
                suggest.roleId = 2
                data = mutableListOf(suggest)
                saveSystemMessage(sysmsg)
            } else {
                // With neither feedbacks nor a system message, the error is shown and the return
                // leaves the adapter and hasReplied unchanged.
                loadingView.showError("消息与反馈获取失败，请重试!", getString(R.string.retry)) {
                    onFeedbackRetryClick(it)
                }
                return
            }
        }
        adapter.setList(data)
        // Scrolling is posted so it runs after the RecyclerView has laid out the new list.
        recyclerView.post(Runnable {
            scrollToBottom()
        })
        // An empty list leaves hasReplied as it was and starts no polling.
        if (data.isNotEmpty()) {
            // Entries with role 2 are system messages; otherwise wait for a reply
            if (data.last().roleId != 2) {
                // For example, if the last entry has roleId 1, no reply has arrived yet, so
                // polling starts; if it has roleId 2, polling stops.
                hasReplied = true
                checkPendingReply()
            } else {
                hasReplied = false
            }
        }
    }

    private fun onFeedbackRetryClick(it: View) {
        loadingView.showLoadingView()
        loadingView.postDelayed({
            retryFeedbackLoad()
        }, 1000)
    }

    private fun retryFeedbackLoad() {
        loadFeedbacks()
    }

    private fun scrollToBottom() {
        // Uses data.size rather than size minus one. If the header takes position 0, three
        // messages sit at positions 1 to 3, so 3 is the last row.
        recyclerView.scrollToPosition(adapter.data.size)
    }

    private fun onSendSuccess(it: SuggestDetailInfoResponse) {
        if (isActivityGone()) return
        loadingView.hideLoadingView()
        tvSend.isEnabled = true
        etInput.setText("")
        adapter.addData(it)
        // The 500 ms delay lets the newly added row be laid out before the animated scroll.
        loadingView.postDelayed({
            smoothScrollToBottom()
        }, 500)
        // hasReplied is cleared once a reply ends the poll chain, so a send starts polling only
        // when no chain is running; otherwise it relies on the chain started earlier.
        if (hasReplied) return
        hasReplied = true
        checkPendingReply()
    }

    private fun smoothScrollToBottom() {
        val mRecyclerLayoutManager = recyclerView.layoutManager
        if (mRecyclerLayoutManager != null) {
           mRecyclerLayoutManager.smoothScrollToPosition(
                recyclerView,
                null,
                adapter.data.size
            );
        }
    }

    /**
     * The original content is captured so that retrying resends the same text, not whatever is now
     * in the input.
     */
    private fun onSendFailure(content: String, msg: String) {
        if (isActivityGone()) return
        tvSend.isEnabled = true
        loadingView.hideLoadingView()
        loadingView.showError(msg, getString(R.string.retry)) {
            onSendRetryClick(content, it)
        }
    }

    private fun onSendRetryClick(content: String, it: View) {
        loadingView.showLoadingView()
        // The loader appears at once, and the request repeats after one second.
        loadingView.postDelayed({
            retrySend(content)
        }, 1000)
    }

    private fun retrySend(content: String) {
        sendMessage(content)
    }

    private fun saveSystemMessage(sysmsg: SystemDetailInfoResponse) {
        // Tells the view model to report this system message as read.
        viewModel.requestSendSystemMsgRead(sysmsg)
    }

    private fun createAdapter(): SuggestAdapter {
        return SuggestAdapter(ArrayList())
    }

    private fun createViewModel() = getViewModel(SuggestViewModel::class.java)

    /**
     * On success the returned entry is added to the list; on failure the content is carried along
     * for a retry.
     */
    private fun sendMessage(content: String) {
        viewModel.postFeedback(content, {
            onSendSuccess(it)
        }, {
            onSendFailure(content, it)
        })
    }

}
