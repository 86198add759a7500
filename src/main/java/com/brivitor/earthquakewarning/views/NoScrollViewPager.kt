/*
 * A ViewPager whose swipe paging stays off until isCanScroll is set to true. While it is off, the
 * pager neither consumes nor intercepts touches, so taps reach the pages and the page changes only
 * through code such as setCurrentItem.
 */
package com.brivitor.earthquakewarning.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NoScrollViewPager : ViewPager {
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    //禁止原生的滑动效果
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (!isCanScroll){
            false
        }else{
            super.onTouchEvent(ev)
        }

    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {

        return if(!isCanScroll){
            false
        }else {
            super.onInterceptTouchEvent(event)
        }
    }


    /**
     * true 表示可以滑动
     * false 表示禁止滑动
     */
    var isCanScroll:Boolean = false


}
