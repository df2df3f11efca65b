/*
 * Binds each BannerInfo page to the item_banner layout, whose root view is cast to ImageView and
 * loaded from img_link.
 */
package com.torrofen.adapter

import android.widget.ImageView
import com.torrofen.R
import com.torrofen.bean.BannerInfo
import com.torrofen.ext.loadImage
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder

class BannerAdapter : BaseBannerAdapter<BannerInfo>() {
	override fun getLayoutId(viewType: Int) = R.layout.item_banner
	override fun bindData(holder: BaseViewHolder<BannerInfo>?, data: BannerInfo?, position: Int, pageSize: Int) {
		// With a null item or null img_link no image is loaded, so a recycled page keeps its
		// earlier image.
		data ?: return
		data.img_link?.let {
			(holder?.itemView as ImageView).loadImage(it)
		}
	}
}
