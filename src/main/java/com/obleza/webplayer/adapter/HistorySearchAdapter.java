/*
 * Shows a list of strings, one row each, using the item_history_search layout. For each row,
 * convert writes that row's string into the tv_history_keyword view.
 */
package com.obleza.webplayer.adapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obleza.webplayer.ResourceIds;

import java.util.List;

public class HistorySearchAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public HistorySearchAdapter(@Nullable List<String> data) {
        // The list passed in becomes the adapter's data.
        super(ResourceIds.LayoutResIds.item_history_search, (data));
    }

    /**
     * Called for every row bound; the string goes straight into the text view with no formatting.
     */
    @Override public void convert(@NotNull BaseViewHolder baseViewHolder, String commonModel) {
        baseViewHolder.setText(ResourceIds.IdIds.tv_history_keyword, commonModel);
    }
}
