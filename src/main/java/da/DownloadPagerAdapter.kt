/*
 * Gives ViewPager2 two pages, each built fresh in createFragment. It stores the latest instance at
 * its position in pages so that callers can reach it through fragments.
 */
package da

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.fragment.DownloadAlbumFragment
import com.obleza.webplayer.fragment.DownloadingFragment

/**
 * Pages of DownloadDetailActivity: 0 已下载 (albums of finished downloads), 1 下载中.
 */
class DownloadPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    /**
     * These first instances exist only to give the list a size of 2, so that the index assignment
     * in createFragment works. ViewPager2 does not display them; fragments returns them until
     * createFragment replaces them.
     */
    private val pages: MutableList<BaseFragment> = mutableListOf(DownloadAlbumFragment(), DownloadingFragment())

    val fragments: List<BaseFragment> get() = pages

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment {
        val fragment: BaseFragment = if (position == 0) DownloadAlbumFragment() else DownloadingFragment()
        pages[position] = fragment
        return fragment
    }
}
