package com.brivitor.earthquakewarning.utils

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.common.Constant
import java.util.LinkedList

/**
 * Plays the warning sounds in turn on the music stream: the "dingdong" chime, the spoken countdown
 * of the intensity level, and the siren ("wuwu") for when the waves have arrived. Every play call
 * replaces what was playing, so a later report re-synchronises the countdown.
 *
 * The level tracks (raw/level_zero, level_one, level_two, as the older CountDownService uses them)
 * count down to their 200 s mark, so n seconds before the waves the track is played from 200 - n s.
 */
class PlaySound private constructor(private val context: Context) {

    /** A raw sound, or the siren when res is 0. zeroAt is the uptime when a countdown reaches 0. */
    private class Sound(val res: Int, val zeroAt: Long = 0)

    private val queue = LinkedList<Sound>()
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var tone: ToneGenerator? = null
    private val toneEnd = Runnable {
        stop()
        next()
    }

    /** True while a sound plays or waits its turn. */
    val isPlaying: Boolean
        get() = player != null || tone != null || queue.isNotEmpty()

    /** The chime, then the countdown from countdown seconds in the voice of this intensity. */
    fun play(countdown: Int, intensity: Float) =
        start(Sound(R.raw.dingdong), countdownSound(countdown, intensity))

    fun playWithoutDingdong(countdown: Int, intensity: Float) =
        start(countdownSound(countdown, intensity))

    /** The chime, then the siren for Constant.PlaySoundTailTime seconds. */
    fun playWuwu() = start(Sound(R.raw.dingdong), Sound(0))

    fun playWuwuWithoutDingdong() = start(Sound(0))

    /** Stops the sound now playing. */
    fun stop() {
        handler.removeCallbacks(toneEnd)
        player?.release()
        player = null
        tone?.release()
        tone = null
    }

    /** Drops the waiting sounds and stops the one playing. */
    fun clear() {
        queue.clear()
        stop()
    }

    /** Below intensity 3 level_zero, below 5 level_one, else level_two. */
    private fun countdownSound(countdown: Int, intensity: Float): Sound {
        val res = when {
            intensity < 3 -> R.raw.level_zero
            intensity < 5 -> R.raw.level_one
            else -> R.raw.level_two
        }
        return Sound(res, SystemClock.uptimeMillis() + countdown * 1000L)
    }

    private fun start(vararg sounds: Sound) {
        clear()
        queue.addAll(sounds)
        next()
    }

    private fun next() {
        val sound = queue.poll() ?: return
        if (sound.res == 0) {
            tone = try {
                ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
            } catch (e: RuntimeException) {
                null
            }
            tone?.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK)
            handler.postDelayed(toneEnd, Constant.PlaySoundTailTime * 1000)
            return
        }
        // null when the sound cannot be opened; the next one plays instead.
        val mp = MediaPlayer.create(context, sound.res) ?: return next()
        if (sound.zeroAt > 0) {
            // Counted when the track starts, so the time the chime took is skipped. A track
            // shorter than 200 s counts down to its own end.
            val left = sound.zeroAt - SystemClock.uptimeMillis()
            val end = minOf(LEVEL_END, mp.duration.toLong())
            mp.seekTo(maxOf(0L, end - left).toInt())
        }
        mp.setOnCompletionListener {
            stop()
            next()
        }
        player = mp
        mp.start()
    }

    companion object {
        private const val LEVEL_END = 200_000L

        @Volatile
        private var instance: PlaySound? = null

        fun getInstance(context: Context): PlaySound = instance ?: synchronized(this) {
            instance ?: PlaySound(context.applicationContext).also { instance = it }
        }
    }
}
