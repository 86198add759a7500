/*
 * Draws a group title row in the settings list, with the item's String as its text. Every String
 * item in the list is therefore shown through item_group_header.
 */
package com.brivitor.earthquakewarning.activities.setting

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivitor.earthquakewarning.R

import me.drakeet.multitype.ItemViewBinder

class GroupHeaderItemViewBinder : ItemViewBinder<String, RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerView.ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_group_header, parent, false))
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        item: String
    ) {
        // The text is set on every bind because holders are reused across different headers.
        val title = holder.itemView.findViewById<TextView>(R.id.itemSelect_tvTitle)
        title.text = item;
    }
}
