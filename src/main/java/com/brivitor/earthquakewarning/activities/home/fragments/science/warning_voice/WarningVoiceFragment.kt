/*
 * Lets the user audition warning playback through three buttons and stops playback when the page
 * is hidden. init sends all three buttons to one shared listener, which first clears the PlaySound
 * singleton and then calls play with 21 and a float that depends on the button. setUserVisibleHint
 * also clears the singleton when the page leaves view, so playback does not continue behind
 * another page.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.science.warning_voice

import android.view.View
import android.widget.Button

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.utils.PlaySound
import com.brivitor.library.mvp.base.BaseMvpFragment

class WarningVoiceFragment : BaseMvpFragment() {
    /**
     * requireView() needs the fragment's view to exist already, so init must run after the layout
     * is inflated.
     */
    override fun init() {
        requireView().findViewById<Button>(R.id.fragmentWarningVoice_btn1).setOnClickListener(onClickListener)
        requireView().findViewById<Button>(R.id.fragmentWarningVoice_btn2).setOnClickListener(onClickListener)
        requireView().findViewById<Button>(R.id.fragmentWarningVoice_btn3).setOnClickListener(onClickListener)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Stop any sample still playing once the page is hidden
        if (!isVisibleToUser && context() != null) {
            // The application context is passed, so the singleton never holds on to this
            // fragment's context.
            val soundHelper = PlaySound.getInstance(context()!!.applicationContext)
            if (soundHelper.isPlaying) {
                PlaySound.getInstance(context()!!.applicationContext).clear()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_warning_voice
    }

    private val onClickListener: View.OnClickListener = object : View.OnClickListener{
        override fun onClick(v: View?) {
            // Clearing before every play stops earlier playback, so taps never overlap; tapping
            // the same button again restarts it.
            PlaySound.getInstance(context()!!.applicationContext).clear()
            // when(v) compares the tapped view with each freshly looked-up button; a view that
            // matches none of them only clears playback.
            when(v) {
                requireView().findViewById<Button>(R.id.fragmentWarningVoice_btn1) -> {
                    PlaySound.getInstance(context()!!.applicationContext).play(21, 7f)
                }
                requireView().findViewById<Button>(R.id.fragmentWarningVoice_btn2) -> {
                    PlaySound.getInstance(context()!!.applicationContext).play(21, 4f)
                }
                requireView().findViewById<Button>(R.id.fragmentWarningVoice_btn3) -> {
                    PlaySound.getInstance(context()!!.applicationContext).play(21, 2f)
                }
            }
        }
    }

    /**
     * newInstance gives a fragment with no arguments, since none are read.
     */
    companion object {
        @JvmStatic
        fun newInstance() = WarningVoiceFragment()
    }
}
