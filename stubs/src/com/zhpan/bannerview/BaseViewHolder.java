// Stand-in for com.zhpan.bannerview.BaseViewHolder of zhpan BannerViewPager 3.5.x (library not served):
// a RecyclerView holder with findView/setText/setImageResource, the members BannerViewPager pages use.
package com.zhpan.bannerview;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (V) view;
    }

    public void setText(int id, CharSequence text) {
        TextView view = findView(id);
        if (view != null) view.setText(text);
    }

    public void setImageResource(int id, int resId) {
        ImageView view = findView(id);
        if (view != null) view.setImageResource(resId);
    }
}
