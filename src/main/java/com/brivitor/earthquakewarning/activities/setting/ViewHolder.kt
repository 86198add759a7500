/*
 * Wraps an item view with no extra fields; the settings footer binder uses it.
 */
package com.brivitor.earthquakewarning.activities.setting

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
}
