/*
 * View and String extensions: a short horizontal shake animation, and a check for an 11-digit
 * number starting with 1.
 */
@file:JvmName("CheckKt")

package com.brivitor.earthquakewarning.utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation

fun View.shake(){
    // Slides between 25 px right and 25 px left; REVERSE with 3 repeats plays four 100 ms passes
    // back and forth.
    val translateAnimation = TranslateAnimation(25f, -25f, 0f, 0f)
    translateAnimation.interpolator = LinearInterpolator()
    translateAnimation.duration = 100L
    translateAnimation.repeatCount = 3
    translateAnimation.repeatMode = Animation.REVERSE
    this.startAnimation(translateAnimation)
}


fun String.isValidPhoneNumber(): Boolean {
    // matches needs the whole string: 1, then a digit 3 to 9, then nine digits.
    val regex = Regex("[1][3456789]\\d{9}")
    return this.matches(regex)
}
