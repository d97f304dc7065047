/*
 * Wraps PictureSelector for picking and previewing images, and Glide for showing them. The three
 * public pickers differ only in the limit they pass to open: 9, 5 or 1. A limit of 1 switches to
 * single selection and starts with nothing preselected. Every selector screen draws through the
 * private GlideEngine, so grid, folder and full-size images all load through Glide.
 */
package com.jaltelio.common_library.utils

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * 图片选择、预览与加载（PictureSelector + Glide）
 */
object ImageUtils {

    /**
     * 选择图片，最多9张；selected为已选中的图片
     */
    fun openGallery(activity: Activity, enableCamera: Boolean, selected: List<LocalMedia>,
                    listener: OnResultCallbackListener<LocalMedia>) {
        open(activity, 9, enableCamera, selected, listener)
    }

    /**
     * 选择图片，最多5张
     */
    fun openGallery5(activity: Activity, enableCamera: Boolean, selected: List<LocalMedia>,
                     listener: OnResultCallbackListener<LocalMedia>) {
        open(activity, 5, enableCamera, selected, listener)
    }

    /**
     * 选择一张图片
     */
    fun openGalleryOne(activity: Activity, enableCamera: Boolean, listener: OnResultCallbackListener<LocalMedia>) {
        open(activity, 1, enableCamera, ArrayList(), listener)
    }

    /**
     * Images are compressed, so callers read compressPath and fall back to realPath.
     */
    private fun open(activity: Activity, maxNum: Int, enableCamera: Boolean, selected: List<LocalMedia>,
                     listener: OnResultCallbackListener<LocalMedia>) {
        // selectionData marks the items the caller already holds, so reopening keeps them checked;
        // results come back through listener rather than onActivityResult.
        PictureSelector.create(activity)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine)
            .selectionMode(if (maxNum == 1) PictureConfig.SINGLE else PictureConfig.MULTIPLE)
            .maxSelectNum(maxNum)
            .isCamera(enableCamera)
            .isCompress(true)
            .selectionData(selected)
            .forResult(listener)
    }

    /**
     * 预览图片，从position开始
     */
    fun lookPic(activity: Activity, position: Int, list: List<LocalMedia>) {
        // Preview only: openExternalPreview shows list starting at the item at position, with the
        // same Glide engine as the picker.
        PictureSelector.create(activity)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine)
            .openExternalPreview(position, list)
    }

    /**
     * 显示圆角图片，radius单位dp
     */
    fun showRoundedImage(context: Context, path: String?, radius: Float, imageView: ImageView) {
        // CenterCrop runs before RoundedCorners, so the corners are cut from the cropped image. A
        // radius of 8 dp becomes (8*density+0.5) px, for example 24 px at density 3.
        Glide.with(context)
            .load(path)
            .transform(CenterCrop(), RoundedCorners(ScreenUtils.dpToPx(radius)))
            .into(imageView)
    }

    /**
     * PictureSelector加载图片用的Glide引擎
     */
    private object GlideEngine : ImageEngine {
        override fun loadImage(context: Context, url: String, imageView: ImageView) {
            Glide.with(context).load(url).into(imageView)
        }

        /**
         * The long-image view and the completion callback are ignored, and the image always goes
         * into imageView.
         */
        override fun loadImage(context: Context, url: String, imageView: ImageView,
                               longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?) {
            Glide.with(context).load(url).into(imageView)
        }

        /**
         * Folder covers and grid cells are center-cropped so each one fills its cell.
         */
        override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
            Glide.with(context).load(url).centerCrop().into(imageView)
        }

        override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
            Glide.with(context).load(url).centerCrop().into(imageView)
        }
    }
}
