package com.obleza.webplayer.network.response;

import Jf.m_2;

import com.obleza.webplayer.db.entity.CommonVideoEntity;
import com.obleza.webplayer.network.base.BaseResponse;

import java.util.ArrayList;

/**
 * data may be null. The getter returns the stored list itself, so edits to it show through.
 */
public final class HomeItemUpdateResponse extends BaseResponse {
    private @m_2 ArrayList<CommonVideoEntity> data;

    public final @m_2 ArrayList<CommonVideoEntity> getData() {
        return data;
    }

    public final void setData(@m_2 ArrayList<CommonVideoEntity> data) {
        this.data = data;
    }

}
