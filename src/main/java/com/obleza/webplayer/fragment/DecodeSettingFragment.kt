/*
 * Lets the user pick hardware or software decoding and keeps that choice in PlayerSettings. init
 * reads the stored flag and calls setEnableHardDecoder, which updates the two selection icons,
 * writes the flag back and posts a DecodeEvent. Clicks on the two option rows go through
 * onNoDoubleClick, which flips the flag and repeats that step. setEnableHardDecoder uses the
 * lateinit views, so initView must run before init or any click.
 */
package com.obleza.webplayer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obleza.webplayer.ResourceIds
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.event.DecodeEvent
import listener.NoDoubleClickListener
import settings.PlayerSettings
import org.greenrobot.eventbus.EventBus

class DecodeSettingFragment : BaseFragment(), NoDoubleClickListener {

    private lateinit var layoutSoft: View
    private lateinit var layoutHard: View
    private lateinit var ivHard: View
    private lateinit var ivSoft: View
    /**
     * Only a placeholder until init replaces it with the stored setting.
     */
    private var isEnableHardDecoder = true
    override fun layoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(
            ResourceIds.LayoutResIds.fragment_decode_setting,
            container,
            false
        )
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        layoutHard = rootView.findViewById(ResourceIds.IdIds.layout_hard)
        layoutSoft = rootView.findViewById(ResourceIds.IdIds.layout_soft)
        ivSoft = rootView.findViewById(ResourceIds.IdIds.iv_soft)
        ivHard = rootView.findViewById(ResourceIds.IdIds.iv_hard)
    }

    override fun init(extras: Bundle?) {
        isEnableHardDecoder = PlayerSettings.getInstance().isHardDecoderEnabled()
        // This first call also saves the unchanged value and posts a DecodeEvent, so subscribers
        // hear the current choice even before the user taps anything.
        setEnableHardDecoder()
    }

    private fun setEnableHardDecoder() {
        if (isEnableHardDecoder) {
            ivHard.setBackgroundResource(ResourceIds.DrawableIds.ic_selected)
            ivSoft.setBackgroundResource(ResourceIds.DrawableIds.ic_unselected)
        } else {
            ivHard.setBackgroundResource(ResourceIds.DrawableIds.ic_unselected)
            ivSoft.setBackgroundResource(ResourceIds.DrawableIds.ic_selected)
        }
        PlayerSettings.getInstance().setHardDecoderEnabled(isEnableHardDecoder)
        // Notify subscribers that the decoder choice changed
        EventBus.getDefault().post(DecodeEvent(isEnableHardDecoder))

    }

    override fun onNoDoubleClick(view: View?) {
        super.onNoDoubleClick(view)
        // Tapping the option already selected returns early, so no duplicate save or event
        // follows; clicks from any other view are ignored.
        if (view == layoutHard) {
            if (isEnableHardDecoder) {
                return
            }
            isEnableHardDecoder = true
            setEnableHardDecoder()
        } else if (view == layoutSoft) {
            if (!isEnableHardDecoder) {
                return
            }
            isEnableHardDecoder = false
            setEnableHardDecoder()
        }
    }

    override fun bindEvent() {
        super.bindEvent()
        layoutHard.setOnClickListener(this)
        layoutSoft.setOnClickListener(this)
    }
}
