/*
 * Drives the home tab list with three row types chosen by each item's adapterType: a carousel
 * banner, a section title and a video card. The init block registers the delegate and each type's
 * layout before any binding. A banner row links an IndicatorView to a BannerViewPager through
 * PageIndicatorListener. Page clicks go to onCarouselClick, which opens the player by id or opens
 * an external URL. Detaching a banner row stops its auto-scroll loop, and LoadMoreModule adds
 * paging support.
 */
package com.obleza.webplayer.adapter

import android.text.TextUtils
import android.view.View
import androidx.activity.ComponentActivity
import androidx.viewpager2.widget.ViewPager2
import app.tools.AppHelper
import app.tools.ImageUtils
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.VideoPlayerActivity
import com.obleza.webplayer.ResourceIds.ColorIds
import com.obleza.webplayer.ResourceIds.DrawableIds
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.indicator.IndicatorView
import banner.BannerHolderCreator

@Suppress("DEPRECATION")
class HomeTabAdapter(list: ArrayList<CommonVideoEntity>?) :
    BaseDelegateMultiAdapter<CommonVideoEntity, BaseViewHolder>(list), LoadMoreModule {
    /**
     * When true, the banner reveal width uses the large item width instead of the item spacing; it
     * is read at bind time.
     */
    var largeBanner: Boolean = false

    init {
        // The delegate must be set before getMultiTypeDelegate can return it, so the addItemType
        // calls below depend on this order.
        setMultiTypeDelegate(ItemTypeDelegate())
        val delegate = getMultiTypeDelegate()
        delegate?.addItemType(ITEM_TYPE_BANNER, LayoutResIds.itemHomeBanner)
        delegate?.addItemType(ITEM_TYPE_SECTION, LayoutResIds.itemHomeSection)
        delegate?.addItemType(ITEM_TYPE_VIDEO, LayoutResIds.itemHomeVideo)

        // Clicks on these child view ids are passed to the adapter's child click listener.
        addChildClickViewIds(IdIds.bannerItem, IdIds.bannerContainer)
    }

    override fun convert(holder: BaseViewHolder, item: CommonVideoEntity) {
        when (holder.itemViewType) {
            // The indicator and pager are configured again on every bind of a banner row.
            ITEM_TYPE_BANNER -> {
                val indicatorView = holder.getView<IndicatorView>(IdIds.indicatorView)
                // The page count equals the carousel size, or 0 when carousel is null, in which
                // case the indicator draws no pages.
                indicatorView.setSliderColor(
                    AppHelper.getColor(ColorIds.colorIndicatorNormal),
                    AppHelper.getColor(ColorIds.colorSelected)
                )
                    .setSliderWidth(
                        context.resources.getDimension(DrawableIds.indicatorWidth),
                        context.resources.getDimension(DrawableIds.indicatorHeight)
                    )
                    .setSliderGap(context.resources.getDimension(DrawableIds.indicatorSpacing))
                    .setSlideMode(4)
                    .setIndicatorStyle(4)
                    .setPageSize(item.carousel?.size ?: 0).notifyDataChanged()

                val pageMargin = context.resources.getDimensionPixelSize(DrawableIds.pageMargin)
                // The reveal width defaults to the item spacing dimension and switches to the
                // large width when largeBanner is true.
                var pageWidth = context.resources.getDimensionPixelSize(DrawableIds.itemSpacing)
                if (largeBanner) {
                    pageWidth = context.resources.getDimensionPixelSize(DrawableIds.itemWidthLarge)
                }
                val itemMargin = context.resources.getDimensionPixelSize(DrawableIds.itemSpacing)
                // The pager observes the host activity's lifecycle if one is found from the
                // context, and otherwise gets null.
                val activity: ComponentActivity? = AppHelper.findAppCompatActivity(context)
                holder.getView<BannerViewPager>(IdIds.bannerView)
                    .setAdapter(BannerHolderCreator())
                    .registerLifecycleObserver(if (activity != null) activity.lifecycle else null)
                    .stopLoopWhenDetachedFromWindow(true)
                    .setCanLoop(true)
                    .setScrollDuration(800)
                    .setAutoPlay(true)
                    .setPageStyle(8)
                    .setAutoPlaySmoothly(true)
                    .setRoundCorner(itemMargin)
                    .setPageMargin(pageMargin)
                    .setRevealWidth(pageWidth, pageWidth)
                    .setIndicatorVisibility(8)
                    .setOnPageClickListener(object : BannerViewPager.OnPageClickListener {
                        override fun onPageClick(view: View?, position: Int) {
                            // position is the page index within item.carousel.
                            onCarouselClick(item, this@HomeTabAdapter, position, view)
                        }
                    }).registerOnPageChangeCallback(PageIndicatorListener(indicatorView))
                    .create(item.carousel)
            }

            ITEM_TYPE_SECTION -> holder.setText(IdIds.tvSectionTitle, item.name)
            ITEM_TYPE_VIDEO -> {
                holder.setText(IdIds.tvVideoName, item.name)
                holder.setText(IdIds.tvUpdateProgress, item.update_progress)
                ImageUtils.loadThumbnail(holder.getView(IdIds.ivRecommendCover), item.pic)
                if (item.isUpdateEpisode) {
                    holder.setTextColorRes(IdIds.tvUpdateProgress, ColorIds.colorUpdate)
                } else {
                    holder.setTextColorRes(IdIds.tvUpdateProgress, ColorIds.colorMuted)
                }
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Only banner rows contain bannerView, so every other row returns here.
        val bannerView = holder.getViewOrNull<BannerViewPager>(IdIds.bannerView) ?: return
        bannerView.stopLoop()
    }

    private class ItemTypeDelegate : BaseMultiTypeDelegate<CommonVideoEntity>() {
        /**
         * The row type comes straight from the item's adapterType, which must be 0, 1 or 2 to
         * match a registered layout.
         */
        override fun getItemType(data: List<CommonVideoEntity>, position: Int): Int {
            return data[position].adapterType
        }
    }

    /**
     * Forwards ViewPager2 scroll and selection events so that the indicator moves with the pager.
     */
    private class PageIndicatorListener(private val indicatorView: IndicatorView) :
        ViewPager2.OnPageChangeCallback() {

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            indicatorView.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            indicatorView.onPageSelected(position)
        }
    }

    companion object {
        /**
         * These values are compared against each item's adapterType.
         */
        private const val ITEM_TYPE_BANNER = 0
        private const val ITEM_TYPE_SECTION = 1
        private const val ITEM_TYPE_VIDEO = 2

        fun onCarouselClick(item: CommonVideoEntity, adapter: HomeTabAdapter, position: Int, view: View?) {
            // Indexes the carousel by page position. An empty or missing url opens the in-app
            // player, using id 0 when the entry is null; otherwise the url is opened externally.
            val carousel = item.carousel?.get(position)
            if (TextUtils.isEmpty(carousel?.url)) {
                VideoPlayerActivity.Companion.start(adapter.context, carousel?.id ?: 0L)
            } else {
                AppHelper.openUrl(carousel?.url!!)
            }
        }
    }
}
