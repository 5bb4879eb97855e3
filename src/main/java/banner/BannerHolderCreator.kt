/*
 * Binds each home carousel entry to one page view: the entry's pic goes to ImageUtils.loadImage
 * for banner_image, and its name is set as the banner_title text.
 */
package banner

import android.widget.ImageView
import app.tools.ImageUtils
import com.obleza.webplayer.R
import com.obleza.webplayer.network.response.CarouselResponse
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder

/**
 * Pages of the home carousel: the entry's picture with its name.
 */
class BannerHolderCreator : BaseBannerAdapter<CarouselResponse>() {

    /**
     * data may be null; its pic and name are then passed on as null.
     */
    override fun bindData(holder: BaseViewHolder<CarouselResponse>, data: CarouselResponse?, position: Int, pageSize: Int) {
        ImageUtils.loadImage(holder.findView<ImageView>(R.id.banner_image), data?.pic)
        holder.setText(R.id.banner_title, data?.name)
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_home_banner_page
    }
}
