/*
 * Supplies the load-more footer built from view_load_more, using the same four state-view ids as
 * LoadMoreAltView. The base class inflates the root through getRootView and switches between the
 * loading, complete, end and fail views these overrides return. Each id must exist in that layout,
 * since every view is looked up with holder.getView.
 */
package widget

import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.util.getItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds

class LoadMoreFooterView : BaseLoadMoreView() {
    override fun getRootView(parent: ViewGroup): View {
        return parent.getItemView(ResourceIds.LayoutResIds.view_load_more)
    }

    override fun getLoadingView(holder: BaseViewHolder): View {
        return holder.getView(ResourceIds.IdIds.load_more_loading_view)
    }

    override fun getLoadComplete(holder: BaseViewHolder): View {
        return holder.getView(ResourceIds.IdIds.load_more_load_complete_view)
    }

    override fun getLoadEndView(holder: BaseViewHolder): View {
        return holder.getView(ResourceIds.IdIds.load_more_load_end_view)
    }

    override fun getLoadFailView(holder: BaseViewHolder): View {
        return holder.getView(ResourceIds.IdIds.load_more_load_fail_view)
    }
}
