/*
 * Draws a background with a light strip that sweeps across it from left to right. A periodic task
 * from RxTimerHelper, started in the constructor, calls startShimmer, which builds the animator on
 * first use and replays it on each call. Detaching from the window, or any visibility other than
 * VISIBLE, disposes the task and cancels the sweep.
 */
package widget

import task.DelayedTask
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import app.tools.RxTimerHelper
import com.blankj.utilcode.util.ConvertUtils
import com.obleza.webplayer.ResourceIds

class ShimmerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    private val shimmerView: View
    private var shimmerAnimator: ValueAnimator? = null
    /**
     * Handle to the periodic task; disposing it stops further sweeps.
     */
    private var timerSubscription: DelayedTask? = null

    init {
        // 加载布局
        val view = LayoutInflater.from(context).inflate(
            ResourceIds.LayoutResIds.view_shimmer,
            this,
            true
        )

        view.setBackgroundResource(ResourceIds.DrawableIds.bg_shimmer)
        shimmerView = view.findViewById(ResourceIds.IdIds.shimmer_light)
        // 启动定时器
        startTimer()
    }

    private fun startShimmer() {
        // The animator is built once, so its end point uses the width at the first run, and a
        // later size change does not update it.
        if (shimmerAnimator == null) {
            val margin = ConvertUtils.dp2px(15f)
            // Moves translationX from minus 15 dp to the width plus 30 dp over 600 ms, slowing
            // toward the end.
            shimmerAnimator = ObjectAnimator.ofFloat(
                shimmerView,
                "translationX",
                -margin.toFloat(),
                (width + 2 * margin).toFloat()
            )
            shimmerAnimator!!.interpolator = DecelerateInterpolator()
            // 设置动画持续时间
            shimmerAnimator?.duration = 600L
        }
        shimmerAnimator?.start()
    }

    private fun stopShimmer() {
        timerSubscription?.dispose()
        shimmerAnimator?.cancel()
    }

    private fun startTimer() {
        // Each tick calls startShimmer, which plays the same animator again from its start.
        timerSubscription = RxTimerHelper.subscribePeriodic(
            3000L,
            100L,
            3000L,
            3000L,
            {
                startShimmer()
            }
        )
    }

    // 状态管理
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopShimmer()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Any state other than VISIBLE, that is INVISIBLE or GONE, disposes the timer and cancels
        // the sweep.
        if (visibility != VISIBLE) {
            timerSubscription?.dispose()
            shimmerAnimator?.cancel()
        }
    }
}
