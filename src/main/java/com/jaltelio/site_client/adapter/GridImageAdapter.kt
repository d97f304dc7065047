/*
 * Shows picked images in a grid that ends with an add tile while fewer than selectMax images are
 * held. setList replaces the held list, and getItemCount and getItemViewType decide where the add
 * tile sits. onBindViewHolder then either draws a picture that opens ImageUtils.lookPic or the add
 * icon that calls the registered listener.
 */
package com.jaltelio.site_client.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.entity.LocalMedia
import com.jaltelio.common_library.utils.ImageUtils
import com.jaltelio.site_client.R

class GridImageAdapter(context: AppCompatActivity) :
    RecyclerView.Adapter<GridImageAdapter.ImageViewHolder>() {

    var context = context

    interface OnAddPicClickListener {
        fun onAddPicClick()
    }

    private val mList = ArrayList<LocalMedia>()
    /**
     * Upper limit on pictures, changed by setSelectMax; once the list reaches it the add tile
     * disappears.
     */
    private var selectMax = 9
    private val typePicture = 1
    private val typeAdd = 2
    private var mOnAddPicClickListener: OnAddPicClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val contentView = View.inflate(context, R.layout.item_grid_img, null)
        return ImageViewHolder(contentView)
    }

    fun setSelectMax(num: Int) {
        selectMax = num
    }

    fun setList(list: List<LocalMedia>) {
        mList.clear()
        mList.addAll(list)
    }

    fun getList(): List<LocalMedia> {
        return mList
    }

    /**
     * One extra cell for the add tile while below the limit: with selectMax 9, three images give
     * four cells and nine images give nine.
     */
    override fun getItemCount(): Int {
        return if (mList.size < selectMax) {
            mList.size + 1
        } else {
            mList.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The add tile is the cell just after the last image, at index mList.size; at the limit
        // that index is never reached, so no add tile is drawn.
        return if (position == mList.size) {
            typeAdd
        } else typePicture
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == typeAdd) {
            holder.mImg.setImageResource(R.mipmap.icon_add_picture)
            holder.itemView.setOnClickListener {
                mOnAddPicClickListener?.onAddPicClick()
            }
        } else if (viewType == typePicture) {
            // Prefers the compressed file and falls back to the original path when no compressed
            // path is set.
            val path = if (mList[position].compressPath.isNullOrEmpty()) {
                mList[position].path
            } else {
                mList[position].compressPath
            }
            ImageUtils.showRoundedImage(context, path, 5f, holder.mImg)

            holder.itemView.setOnClickListener {
                ImageUtils.lookPic(context, position, mList)
            }
        }

    }

    fun setOnAddPicClickListener(onAddPicClickListener: OnAddPicClickListener) {
        this.mOnAddPicClickListener = onAddPicClickListener
    }

    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mImg: ImageView = view.findViewById(R.id.imgSrc)
    }

}
