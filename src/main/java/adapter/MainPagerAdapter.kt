/*
 * Supplies the main screen's pager with its four pages and their tab labels. titles() returns the
 * labels in the same order that createFragment builds the pages, so label i always names page i.
 */
package adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.obleza.webplayer.R
import com.obleza.webplayer.fragment.CategoryFragment
import com.obleza.webplayer.fragment.FindFragment
import com.obleza.webplayer.fragment.HomeFragment
import com.obleza.webplayer.fragment.MeFragment

/**
 * The four bottom tabs of MainActivity: 首页, 分类, 发现, 我的.
 */
class MainPagerAdapter(private val activity: FragmentActivity) : FragmentStateAdapter(activity) {

    /**
     * The labels are read from string resources on each call, and their order must stay in step
     * with the when branches in createFragment.
     */
    fun titles(): List<String> = listOf(
        activity.getString(R.string.tab_home),
        activity.getString(R.string.tab_category),
        activity.getString(R.string.tab_find),
        activity.getString(R.string.tab_me)
    )

    /**
     * Fixed at 4, so adding a tab means changing this count, titles() and createFragment together.
     */
    override fun getItemCount(): Int = 4

    override fun createFragment(position: Int): Fragment {
        // A new fragment is built on each call. Any position other than 0, 1 or 2, including a
        // negative one, falls to the else branch and gets MeFragment, so this never throws.
        return when (position) {
            0 -> HomeFragment()
            1 -> CategoryFragment()
            2 -> FindFragment()
            else -> MeFragment()
        }
    }
}
