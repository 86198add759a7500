/*
 * Holds app-wide constants: a default coordinate pair, three playback type codes, a sound tail
 * time, millisecond refresh intervals, Xiaomi app credentials and a company name.
 */
package com.brivitor.earthquakewarning.common

object Constant {

    const val DefaultLatitude = 30.539532f
    const val DefaultLongitude = 104.075424f

    const val PlaybackScience = 2
    const val PlaybackMy = 1
    const val PlaybackService = 3

    const val PlaySoundTailTime = 10L

    //5分钟
    const val SurveyInterval = 5*60*1000L

    //1小时
    const val SignatureInterval = 60*60*1000L
    //半天
    const val LocationInterval = 12*60*60*1000L


    const val Xiaomi_APP_ID = "YOUR_XIAOMI_APP_ID"
    const val Xiaomi_APP_KEY = "YOUR_XIAOMI_APP_KEY"

    const val Company = "示例公司"


}
