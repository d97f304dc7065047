/*
 * Feeds a grid of picked images to a RecyclerView, with one extra add tile after the last image
 * while fewer images than the limit are held. The adapter keeps its own copy of the images:
 * setList replaces that copy, and list exposes it to callers. getItemViewType marks the position
 * just past the last image as the add tile. onBindViewHolder wires the add tile to the registered
 * OnAddPicClickListener, and wires each image tile to open a viewer or to delete itself and redraw
 * the grid.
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

class SuggestionImageAdapter(var context: AppCompatActivity) :
    RecyclerView.Adapter<SuggestionImageAdapter.ImageViewHolder>() {
    /**
     * Default limit of 5. getItemCount reads it on every layout pass, but setSelectMax does not
     * notify, so the grid only shows a new limit after the next refresh.
     */
    private var selectMax = 5

    private val typePicture = 1
    private val typeAdd = 2

    private val mList = ArrayList<LocalMedia>()

    /**
     * Returns the backing list itself, so it reflects later setList calls and deletions made from
     * the grid.
     */
    val list: List<LocalMedia>
        get() = mList

    private var mOnAddPicClickListener: OnAddPicClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = View.inflate(context, R.layout.item_grid_img_suggestion, null)
        return ImageViewHolder(view)
    }

    fun setSelectMax(num: Int) {
        selectMax = num
    }

    /**
     * Copies the entries instead of keeping the caller's list, and does not notify, so the caller
     * must refresh the adapter afterwards.
     */
    fun setList(list: List<LocalMedia>) {
        mList.clear()
        mList.addAll(list)
    }

    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mImg: ImageView = view.findViewById(R.id.imgSrc)
        val imgDelete: ImageView = view.findViewById(R.id.imgDelete)
    }

    // One extra "add" slot is shown until the selection limit is reached
    override fun getItemCount(): Int {
        return if (mList.size < this.selectMax) {
            mList.size + 1
        } else {
            mList.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 images and a limit of 5, positions 0 to 2 are pictures and position 3 is the add
        // tile. With 5 images no rendered position equals the size, so no add tile appears.
        return if (position == mList.size) {
            typeAdd
        } else {
            typePicture
        }
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val itemViewType = getItemViewType(position)
        if (itemViewType == typeAdd) {
            if (position == selectMax) {
                holder.mImg.visibility = View.GONE
            }
            holder.mImg.setImageResource(R.mipmap.icon_img_place_holder)
            holder.imgDelete.visibility = View.GONE
            holder.itemView.setOnClickListener {mOnAddPicClickListener?.onAddPicClick() }
        } else if (itemViewType == typePicture) {
            // Prefers the compressed file when one exists, and falls back to the original path
            // when compressPath is null or empty.
            var path = if(mList[position].compressPath.isNullOrEmpty()){
            mList[position].path
            }else{
                mList[position].compressPath
            }
            holder.imgDelete.visibility = View.VISIBLE
            ImageUtils.showRoundedImage(context, path, 5f, holder.mImg)
            holder.itemView.setOnClickListener {
                ImageUtils.lookPic(context, position, mList)
            }
            holder.imgDelete.setOnClickListener {
                // Deleting shifts every later image down one slot and can bring back the add tile,
                // so the whole grid is rebound instead of one item.
                mList.removeAt(position)
                notifyDataSetChanged()
            }
        }
    }



    interface OnAddPicClickListener {
        fun onAddPicClick()
    }

    fun setOnAddPicClickListener(onAddPicClickListener: OnAddPicClickListener) {
        this.mOnAddPicClickListener = onAddPicClickListener
    }


}
