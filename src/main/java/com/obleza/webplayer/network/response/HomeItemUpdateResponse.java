/*
 * Response carrying a refreshed list of CommonVideoEntity items in data, alongside BaseResponse's
 * status fields.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

import com.obleza.webplayer.db.entity.CommonVideoEntity;
import com.obleza.webplayer.network.base.BaseResponse;

import java.util.ArrayList;

public final class HomeItemUpdateResponse extends BaseResponse {
    /**
     * Null until set; getData hands back this same list, so changes made through it show here.
     */
    private @Nullable ArrayList<CommonVideoEntity> data;

    public final @Nullable ArrayList<CommonVideoEntity> getData() {
        return data;
    }

    public final void setData(@Nullable ArrayList<CommonVideoEntity> data) {
        this.data = data;
    }

}
