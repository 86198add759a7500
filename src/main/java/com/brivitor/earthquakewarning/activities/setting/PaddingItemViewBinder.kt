/*
 * Draws a Divider item by inflating the fixed item_divider layout. Binding does nothing, so every
 * divider looks the same as its layout.
 */
package com.brivitor.earthquakewarning.activities.setting

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivitor.earthquakewarning.R

import me.drakeet.multitype.ItemViewBinder

class PaddingItemViewBinder : ItemViewBinder<Divider, RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(
            inflater.inflate(R.layout.item_divider, parent, false)
        )
    }

    /**
     * The Divider's height is not applied here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Divider) {

    }
}
