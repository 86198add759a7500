package com.brivitor.earthquakewarning.views

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivitor.earthquakewarning.utils.Logger

/**
 * A vertical LinearLayoutManager whose scrolling can be switched off. The warning lists clear and
 * refill their items off the main thread before they notify, so a layout pass in between can find
 * fewer items than the RecyclerView knows of; that pass is dropped instead of crashing, and the
 * notify that follows lays the list out again.
 */
class CustomLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    /** false stops vertical scrolling. */
    var isScrollEnabled = true

    override fun canScrollVertically() = isScrollEnabled && super.canScrollVertically()

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Logger.e("onLayoutChildren: $e")
        }
    }
}
