/*
 * Shows three small bars in a row and, while started, gives each bar its own endlessly repeating
 * animator that sets its vertical position. startAnimations makes the view visible and rebuilds
 * the animators from the current children. stopAnimations hides the view and cancels them, and
 * detaching from the window cancels and forgets them. The animators list is the state these three
 * paths share.
 */
package widget

import display.ScreenScale
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.tools.AppHelper
import com.obleza.webplayer.ResourceIds

class EpisodeAnimView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Holds one animator per child from the latest startAnimations; stopAnimations leaves the
     * entries in place, and the next start or a detach clears them.
     */
    private val animators = ArrayList<ValueAnimator>() // 存储所有的动画

    init {
        addDivider()
        addDivider()
        addDivider()
    }

    // 添加一个分割线视图
    private fun addDivider() {
        val divider = View(this.context).apply {
            val p = LayoutParams(
                resources.getDimensionPixelSize(ResourceIds.DimenIds.episode_bar_width),
                resources.getDimensionPixelSize(ResourceIds.DimenIds.episode_bar_height),
            )
            // The end margin equals the bar width, so the gaps between bars are as wide as the
            // bars themselves.
            p.marginEnd = resources.getDimensionPixelSize(ResourceIds.DimenIds.episode_bar_width)
            layoutParams = p
            setBackgroundColor(AppHelper.getColor(ResourceIds.ColorIds.episode_bar_color))
        }
        addView(divider)
    }

    // 开始动画
    fun startAnimations() {
        this.visibility = View.VISIBLE
        // Cancelling and clearing first keeps repeated starts from stacking several animators on
        // one bar.
        animators.forEach { it.cancel(); it.removeAllUpdateListeners() }
        animators.clear()

        for (i in 0 until childCount) {
            val childView = getChildAt(i)

            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                // Each animator keeps its own timestamp so its bar is moved at most once every 150
                // ms whatever the frame rate; with frames every 16 ms, a move happens about every
                // tenth frame.
                var lastUpdateTime = System.currentTimeMillis()

                addUpdateListener { animation ->
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastUpdateTime >= 150) {
                        lastUpdateTime = currentTime

                        // 每次更新时移动视图
                        val moveDistance = ScreenScale.factor() * resources.getDimensionPixelSize(
                            ResourceIds.DimenIds.episode_bar_height
                        )
                        // Calling layout directly places the child without a layout pass, with its
                        // top at ScreenScale.factor() times the bar height; a later layout of this
                        // LinearLayout positions the child again.
                        childView.layout(
                            childView.left,
                            moveDistance.toInt(),
                            childView.right,
                            moveDistance.toInt() + childView.height
                        )
                    }
                }
                // Repeats with the default duration forever, so only cancel stops it.
                repeatCount = ValueAnimator.INFINITE // 无限循环
            }

            animator.start()
            animators.add(animator) // 将动画添加到列表中
        }
    }

    // 停止动画
    fun stopAnimations() {
        this.visibility = View.GONE
        // 停止所有的动画并移除监听器
        for (animator in animators) {
            animator.cancel()
            animator.removeAllUpdateListeners()
        }
    }

    // 在视图被移除时停止所有动画
    override fun onDetachedFromWindow() {
        for (animator in animators) {
            animator.cancel()
            animator.removeAllUpdateListeners()
        }
        animators.clear()
        super.onDetachedFromWindow()
    }
}
