/*
 * Drives the pull-to-refresh header from the callbacks the refresh layout makes. While the user
 * drags, the arrow rotates and the label flips between "pull to refresh" and "release to refresh".
 * startAnim swaps the arrow for a loading indicator and says "refreshing", and reset brings the
 * arrow back once the header has retracted. All state lives in the inflated child views, so each
 * callback only adjusts their text, rotation or visibility.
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

class BrivitorHeaderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), IHeaderView {


    // Inflating with attach set to true makes the layout's children direct children of this frame,
    // so the synthetic view accessors below resolve on this view.
    init {
        LayoutInflater.from(context).inflate(R.layout.brivitor_refresh_headerview, this, true)
        refreshHeaderView_tv.visibility = View.VISIBLE
        refreshHeaderView_tvPrompt.visibility = View.GONE
    }

    // There is no closing animation here, so the end is reported at once; a null listener is
    // skipped.
    override fun onFinish(animEndListener: OnAnimEndListener?) {
        animEndListener?.onAnimEnd()
    }//结束动画

    override fun getView(): View = this//返回自己

    override fun onPullingDown(fraction: Float, maxHeadHeight: Float, headHeight: Float) {//下拉过程中的回调
        if (fraction < 1f) {
            refreshHeaderView_tv.text = "下拉刷新"
        }
        // At a fraction of exactly 1f neither branch runs, so the label keeps whatever the
        // previous call set.
        if (fraction > 1f) {
            refreshHeaderView_tv.text = "放开刷新"
        }
        // Rotation grows with the drag: fraction 0.5, headHeight 100 and maxHeadHeight 200 give
        // 0.5 * 100 / 200 * 180 = 45 degrees.
        refreshHeaderView_ivArrow.rotation = fraction * headHeight / maxHeadHeight * 180
    }

    override fun onPullReleasing(fraction: Float, maxHeadHeight: Float, headHeight: Float) {//释放过程中的回调
        if (fraction < 1f) {
            refreshHeaderView_tv.text = "下拉刷新"
            refreshHeaderView_ivArrow.rotation = fraction * headHeight / maxHeadHeight * 180
            // If a refresh had hidden the arrow, releasing below the threshold brings it back and
            // hides the loading indicator.
            if (refreshHeaderView_ivArrow.visibility == View.GONE) {
                refreshHeaderView_ivArrow.visibility = View.VISIBLE
                refreshHeaderView_ivLoading.visibility = View.GONE
            }
        }
    }

    override fun reset() {//收回结束后的回调
        refreshHeaderView_ivArrow.visibility = View.VISIBLE
        refreshHeaderView_ivLoading.visibility = View.GONE
        refreshHeaderView_tv.visibility = View.VISIBLE
    }

    override fun startAnim(maxHeadHeight: Float, headHeight: Float) {//开始刷新时的回调
        refreshHeaderView_tv.text = "正在刷新"
        refreshHeaderView_ivArrow.visibility = View.GONE
        refreshHeaderView_ivLoading.visibility = View.VISIBLE
    }
}
