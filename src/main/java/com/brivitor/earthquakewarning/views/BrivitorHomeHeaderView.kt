/*
 * Gives the home screen a refresh header that reacts to the pull with the arrow alone. The arrow
 * rotates while dragging and hands over to the loading indicator when the refresh starts. It
 * returns when the header resets or is released short of the threshold. The prompt line set at
 * creation stays the same throughout.
 */
package com.brivitor.earthquakewarning.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.brivitor.earthquakewarning.R
import com.lcodecore.tkrefreshlayout.IHeaderView
import com.lcodecore.tkrefreshlayout.OnAnimEndListener
import kotlinx.android.synthetic.main.brivitor_refresh_headerview.view.*

class BrivitorHomeHeaderView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), IHeaderView {

    // Same layout as BrivitorHeaderView, but the main text stays hidden and the prompt line is
    // shown. No callback here changes any text.
    init {
        LayoutInflater.from(context).inflate(R.layout.brivitor_refresh_headerview, this, true)
        refreshHeaderView_tv.visibility = View.GONE
        refreshHeaderView_tvPrompt.visibility = View.VISIBLE
    }

    override fun onFinish(animEndListener: OnAnimEndListener?) {
        animEndListener?.onAnimEnd()
    }//结束动画

    override fun getView(): View = this//返回自己

    override fun onPullingDown(fraction: Float, maxHeadHeight: Float, headHeight: Float) {//下拉过程中的回调
        // This uses the same rotation formula as the other header but has no threshold check, so
        // the arrow keeps turning past fraction 1.
        refreshHeaderView_ivArrow.rotation = fraction * headHeight / maxHeadHeight * 180
    }

    override fun onPullReleasing(fraction: Float, maxHeadHeight: Float, headHeight: Float) {//释放过程中的回调
        // At or above the threshold nothing changes, so a loading indicator shown by startAnim
        // stays up.
        if (fraction < 1f) {
            refreshHeaderView_ivArrow.rotation = fraction * headHeight / maxHeadHeight * 180
            if (refreshHeaderView_ivArrow.visibility == View.GONE) {
                refreshHeaderView_ivArrow.visibility = View.VISIBLE
                refreshHeaderView_ivLoading.visibility = View.GONE
            }
        }
    }

    // The main label is left alone here, so it stays hidden as set in init.
    override fun reset() {//收回结束后的回调
        refreshHeaderView_ivArrow.visibility = View.VISIBLE
        refreshHeaderView_ivLoading.visibility = View.GONE
    }

    override fun startAnim(maxHeadHeight: Float, headHeight: Float) {//开始刷新时的回调
        refreshHeaderView_ivArrow.visibility = View.GONE
        refreshHeaderView_ivLoading.visibility = View.VISIBLE
    }
}
