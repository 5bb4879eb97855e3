// Stand-in for com.zhpan.bannerview.BannerViewPager of zhpan BannerViewPager 3.5.x (library not served):
// a ViewPager2 carousel with the members the app calls (adapter, looping auto-play, lifecycle,
// page style and margins, page click and page-change callbacks, create, stopLoop).
package com.zhpan.bannerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class BannerViewPager extends RelativeLayout implements DefaultLifecycleObserver {

    public interface OnPageClickListener {
        void onPageClick(View clickedView, int position);
    }

    private final ViewPager2 viewPager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BaseBannerAdapter adapter;
    private OnPageClickListener pageClickListener;
    private boolean canLoop = true;
    private boolean autoPlay = true;
    private boolean smoothScroll = true;
    private boolean stopLoopWhenDetached = true;
    private boolean looping;
    private int interval = 3000;
    private int pageStyle;
    private int pageMargin;
    private int revealWidth = -1;
    private int roundCorner;
    private int scrollDuration;
    private int indicatorVisibility = View.VISIBLE;

    // When the last page is reached with looping on, the stub jumps back to page 0 without
    // animation, whereas the library gives the pager a large item count while looping so auto-play
    // keeps scrolling forward smoothly.
    private final Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            int count = adapter == null ? 0 : adapter.getListSize();
            if (count > 1) {
                int next = viewPager.getCurrentItem() + 1;
                if (next >= count) {
                    if (!canLoop) {
                        looping = false;
                        return;
                    }
                    next = 0;
                }
                viewPager.setCurrentItem(next, smoothScroll && next != 0);
                handler.postDelayed(this, interval);
            } else {
                looping = false;
            }
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public BannerViewPager setAdapter(BaseBannerAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public BaseBannerAdapter getAdapter() {
        return adapter;
    }

    public BannerViewPager registerLifecycleObserver(Lifecycle lifecycle) {
        if (lifecycle != null) {
            lifecycle.addObserver(this);
        }
        return this;
    }

    public BannerViewPager stopLoopWhenDetachedFromWindow(boolean stopLoopWhenDetached) {
        this.stopLoopWhenDetached = stopLoopWhenDetached;
        return this;
    }

    public BannerViewPager setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        return this;
    }

    // Only stored, so page changes keep ViewPager2's default speed, whereas the library applies
    // this duration to the pager's scrolling.
    public BannerViewPager setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
        return this;
    }

    public BannerViewPager setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public BannerViewPager setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    // Only stored: the stub never sets the multi-page or scaling transformers that the library
    // uses for its page styles.
    public BannerViewPager setPageStyle(int pageStyle) {
        this.pageStyle = pageStyle;
        return this;
    }

    public BannerViewPager setAutoPlaySmoothly(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
        return this;
    }

    // Only stored: pages are not clipped to rounded corners here, unlike in the library.
    public BannerViewPager setRoundCorner(int radius) {
        this.roundCorner = radius;
        return this;
    }

    public BannerViewPager setPageMargin(int pageMargin) {
        this.pageMargin = pageMargin;
        return this;
    }

    /**
     * Width of the neighbouring pages shown at the left and right edges.
     */
    public BannerViewPager setRevealWidth(int leftRevealWidth, int rightRevealWidth) {
        this.revealWidth = rightRevealWidth;
        View child = viewPager.getChildAt(0);
        if (child instanceof RecyclerView) {
            child.setPadding(leftRevealWidth + pageMargin, 0, rightRevealWidth + pageMargin, 0);
            ((RecyclerView) child).setClipToPadding(false);
        }
        return this;
    }

    // Only stored: this stub has no built-in indicator, while the library draws one unless it is
    // hidden or replaced.
    public BannerViewPager setIndicatorVisibility(int visibility) {
        this.indicatorVisibility = visibility;
        return this;
    }

    public BannerViewPager setOnPageClickListener(OnPageClickListener listener) {
        this.pageClickListener = listener;
        return this;
    }

    public BannerViewPager registerOnPageChangeCallback(ViewPager2.OnPageChangeCallback callback) {
        viewPager.registerOnPageChangeCallback(callback);
        return this;
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    public void create(List data) {
        if (adapter == null) {
            throw new NullPointerException("You must set adapter for BannerViewPager");
        }
        adapter.setPageClickListener(pageClickListener);
        adapter.setData(data);
        if (pageMargin > 0) {
            viewPager.setPageTransformer(new MarginPageTransformer(pageMargin));
        }
        viewPager.setAdapter(adapter);
        startLoop();
    }

    public void refreshData(List data) {
        if (adapter != null) {
            stopLoop();
            adapter.setData(data);
            startLoop();
        }
    }

    public void startLoop() {
        if (!looping && autoPlay && adapter != null && adapter.getListSize() > 1) {
            looping = true;
            handler.postDelayed(loopRunnable, interval);
        }
    }

    public void stopLoop() {
        if (looping) {
            handler.removeCallbacks(loopRunnable);
            looping = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (stopLoopWhenDetached) {
            startLoop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (stopLoopWhenDetached) {
            stopLoop();
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        startLoop();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        stopLoop();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        stopLoop();
        owner.getLifecycle().removeObserver(this);
    }
}
