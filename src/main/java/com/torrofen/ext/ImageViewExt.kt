/*
 * Loads images into an ImageView through Glide, either as-is or cropped to a circle, and maps
 * level ids to level badge drawables. The circular loader uses one drawable for both the
 * placeholder and the error state.
 */
package com.torrofen.ext

import android.annotation.SuppressLint
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.torrofen.R

/**
 * 加载图片
 */
@SuppressLint("CheckResult")
fun ImageView.loadImage(obj: Any) {
    Glide.with(this)
        .load(obj)
        .into(this)
}


/**
 * 加载圆形图片
 */
@SuppressLint("CheckResult")
fun ImageView.loadCircleImage(url: String?, defId: Int) {
    // A null url ends up showing defId, because Glide shows the error drawable when no fallback is
    // set.
    Glide.with(this)
        .load(url)
        .apply(RequestOptions().transform(CircleCrop()))
        .placeholder(defId)
        .error(defId)
        .into(this)
}

/**
 * Ids "1" to "6" map to level_0 to level_5, one lower than the id; null or any other value falls
 * back to level_0.
 */
fun ImageView.showLevel(levelId: String?) {
    this.setImageResource(
        when (levelId) {
            "1" -> R.mipmap.level_0
            "2" -> R.mipmap.level_1
            "3" -> R.mipmap.level_2
            "4" -> R.mipmap.level_3
            "5" -> R.mipmap.level_4
            "6" -> R.mipmap.level_5
            else -> R.mipmap.level_0
        }
    )
}
