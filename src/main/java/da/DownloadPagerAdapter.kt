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

    val fragments: List<BaseFragment> = listOf(DownloadAlbumFragment(), DownloadingFragment())

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]
}
