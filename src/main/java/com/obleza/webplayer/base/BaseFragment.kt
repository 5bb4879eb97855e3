/*
 * Gives fragments a fixed setup order: the subclass inflates the view, then initView, init and
 * bindEvent run in turn, and EventBus registration follows if the subclass opts in. Registration
 * is undone in onDestroy. ViewModels come from the application-scoped AndroidViewModelFactory.
 */
package com.obleza.webplayer.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.greenrobot.eventbus.EventBus

abstract class BaseFragment : Fragment() {
    abstract fun layoutView(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): View

    open fun initView(rootView: View) {}

    open fun init(savedInstanceState: Bundle?) {}

    open fun bindEvent() {}

    /**
     * The fragment's own store ties the model's lifetime to this fragment.
     */
    open fun <T : ViewModel> getViewModel(modelClass: Class<T>): T = getViewModel(viewModelStore, modelClass)

    open fun <T : ViewModel> getViewModel(
        store: ViewModelStore,
        modelClass: Class<T>,
    ) = ViewModelProvider(
        store,
        ViewModelProvider.AndroidViewModelFactory.getInstance(BaseApplication.context),
    )[modelClass]

    /**
     * Returns true by default for subclasses that do not override it.
     */
    open fun switchEditStatus(isEdit: Boolean): Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = layoutView(inflater, container)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        init(savedInstanceState)
        bindEvent()
        // Runs after bindEvent; the isRegistered check avoids registering twice when the view is
        // recreated but the fragment instance is kept.
        setRegisterEventBus(isRegisterEventBus())
    }

    private fun setRegisterEventBus(isRegisterOf: Boolean) {
        if (isRegisterOf) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        }
    }

    open fun isRegisterEventBus(): Boolean = false

    @get:JvmName("fragmentNotActive")
    val isFragmentNotActive: Boolean
        get() {
            return if (activity == null ||
                activity?.isFinishing == true || activity?.isDestroyed == true || isDetached || !isAdded || isRemoving
            ) {
                true
            } else {
                false
            }
        }

    fun isFragmentNotActive(): Boolean = isFragmentNotActive

    /**
     * Unregistering here, not in onDestroyView, keeps events arriving while the view is destroyed
     * on the back stack.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
