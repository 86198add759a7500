/*
 * Renders each FooterPrompt item in a MultiType list as a fixed row inflated from
 * item_warning_list_prompt. Binding does nothing because the item carries no data, so every footer
 * row looks the same.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.home.list.vb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivitor.earthquakewarning.R

import me.drakeet.multitype.ItemViewBinder

class FooterPromptViewBinder : ItemViewBinder<FooterPrompt, FooterPromptViewBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        val root = inflater.inflate(R.layout.item_warning_list_prompt, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: FooterPrompt) {}

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
