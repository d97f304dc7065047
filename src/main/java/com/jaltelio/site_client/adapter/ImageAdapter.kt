/*
 * Feeds a banner carousel. onCreateHolder builds a bare full-size ImageView in code, with no
 * layout file, and onBindView loads each item's bannerUrl into it through Glide, center-cropped.
 */
package com.jaltelio.site_client.adapter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jaltelio.site_client.model.response.BannerData
import com.youth.banner.adapter.BannerAdapter

class ImageAdapter(mList: List<BannerData>) :
    BannerAdapter<BannerData, ImageAdapter.BannerViewHolder>(mList) {

    inner class BannerViewHolder(var imageView: ImageView) :
        RecyclerView.ViewHolder(imageView)

    override fun onBindView(
        holder: BannerViewHolder,
        data: BannerData,
        position: Int,
        size: Int
    ) {
        /**
         * Glide.with(view) ties the request to that view, and into() on a reused view replaces its
         * earlier request, so a recycled page's older load does not land on it.
         */
        Glide
            .with(holder.imageView)
            .load(data.bannerUrl)
            .centerCrop()
            .into(holder.imageView)
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): ImageAdapter.BannerViewHolder {
        val imageView = ImageView(parent.context)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return BannerViewHolder(imageView)
    }
}
