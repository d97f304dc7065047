/*
 * Binds SearchResult rows, and on a tap opens MapActivity with type "3" and the row's name as
 * plateNo. The click listener is set once in init and reads data by position, so it follows later
 * changes to the list.
 */
package com.jaltelio.site_client.adapter

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.MapActivity
import com.jaltelio.site_client.model.response.SearchResult
import com.jaltelio.site_client.view.SpanTextView

/**
 * Vehicle search results on the shared item_type_search row: the searched text is coloured in the
 * name, and a tap shows that vehicle on the map.
 */
class SearchResultAdapter(private val searchValue: String, list: ArrayList<SearchResult>) :
    BaseQuickAdapter<SearchResult, BaseViewHolder>(R.layout.item_type_search, list) {

    init {
        setOnItemClickListener { _, _, position ->
            val intent = Intent(context, MapActivity::class.java)
            intent.putExtra("type", "3")
            intent.putExtra("plateNo", data[position].name)
            context.startActivity(intent)
        }
    }

    override fun convert(holder: BaseViewHolder, item: SearchResult) {
        // With a selfNo the shown text is "name | selfNo", for example "A123 | 7". Matches of
        // searchValue are coloured in either part.
        val name = if (item.selfNo.isNullOrEmpty()) item.name else "${item.name} | ${item.selfNo}"
        holder.getView<SpanTextView>(R.id.tv_name).setSpecifiedTextsColor(name, searchValue, SearchResultColor())
        holder.getView<View>(R.id.arrow_white).visibility = View.VISIBLE
    }
}
