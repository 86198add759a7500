/*
 * Chooses how an earthquake alert is shown: a red or yellow floating window, or only a record.
 * getStrategy compares intensity against mIntensity and magnitude against mMagnitude, and uses a
 * distance under 800 to decide the in-between cases.
 */
package com.brivitor.earthquakewarning.utils

object EarlyWarningStrategy {
    enum class Strategy{
        FloatRed,FloatYellow,Record
    }

    fun getStrategy(intensity:Float?,mIntensity:Float?,magnitude:Float?,mMagnitude:Float?,distance:Float?):Strategy{
        Logger.d("EarlyWarningStrategy "+intensity+"  "+mIntensity+"   "+magnitude+"   "+mMagnitude)
        // Any missing input falls back to Record.
        return if (intensity==null||mIntensity==null||magnitude==null||mMagnitude==null||distance==null){
            Strategy.Record
        } else{
            val constIntensity = try {
                //预估震度
                val inten = Utils.formateGalvovia(intensity,1).toFloat()
                inten
            }catch (e:Exception){
                intensity
            }
            Logger.d("    "+constIntensity+"  "+mIntensity+"   "+magnitude+"   "+mMagnitude)
            // Both thresholds met gives FloatRed; exactly one met gives FloatYellow only when
            // distance is under 800, else Record; neither met gives Record. E.g. intensity 5 vs 4,
            // magnitude 4 vs 5, distance 300 gives FloatYellow.
            if (constIntensity>=mIntensity){
                //预估烈度>=自定义震度（悬浮窗）
                if (magnitude>=mMagnitude){
                    Strategy.FloatRed
                }else{
                    if (distance<800){
                        Strategy.FloatYellow
                    }else{
                        Strategy.Record
                    }
                }
            }else{
                if (magnitude>=mMagnitude){
                    if (distance<800){
                        Strategy.FloatYellow
                    }else{
                        Strategy.Record
                    }
                }else{
                    Strategy.Record
                }
            }
        }
    }
}
