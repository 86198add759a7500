/*
 * Hub page that opens one of six upload screens from a row of TextView buttons. init attaches one
 * shared listener to all six, and the listener picks the target by matching the tapped view
 * against each button looked up by id. Five buttons start their activity straight away. The record
 * button first reads the stored "username" preference: when it is null or blank, a dialog offers
 * to open LoginActivity instead, and otherwise RecordActivity starts. The only state consulted is
 * that preference, so the login gate depends on whatever code writes "username".
 */
package com.brivitor.earthquakewarning.activities.home.fragments.upload

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.account.login.LoginActivity
import com.brivitor.earthquakewarning.activities.upload.HouseActivity
import com.brivitor.earthquakewarning.activities.upload.OtherActivity
import com.brivitor.earthquakewarning.activities.upload.PeopleActivity
import com.brivitor.earthquakewarning.activities.upload.RecordActivity
import com.brivitor.earthquakewarning.activities.upload.SurveyActivity
import com.brivitor.earthquakewarning.activities.upload.TrafficActivity
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.library.mvp.base.BaseMvpFragment

class UploadFragment : BaseMvpFragment() {

    /**
     * Every button must be registered here, or its branch in onClickListener is never reached.
     */
    override fun init() {
        requireView().findViewById<TextView>(R.id.fragmentUpload_btnHouse).setOnClickListener(onClickListener)
        requireView().findViewById<TextView>(R.id.fragmentUpload_btnOther).setOnClickListener(onClickListener)
        requireView().findViewById<TextView>(R.id.fragmentUpload_btnPeople).setOnClickListener(onClickListener)
        requireView().findViewById<TextView>(R.id.fragmentUpload_btnRecord).setOnClickListener(onClickListener)
        requireView().findViewById<TextView>(R.id.fragmentUpload_btnSurvey).setOnClickListener(onClickListener)
        requireView().findViewById<TextView>(R.id.fragmentUpload_btnTraffic).setOnClickListener(onClickListener)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_upload
    }

    /**
     * One listener serves all buttons; a new button needs both a registration in init and a branch
     * here.
     */
    private val onClickListener: View.OnClickListener = object : View.OnClickListener{
        override fun onClick(v: View?) {
            when(v) {
                requireView().findViewById<TextView>(R.id.fragmentUpload_btnHouse) -> {
                    context().startActivity(Intent(context(), HouseActivity::class.java))
                }
                requireView().findViewById<TextView>(R.id.fragmentUpload_btnOther) -> {
                    context().startActivity(Intent(context(), OtherActivity::class.java))
                }
                requireView().findViewById<TextView>(R.id.fragmentUpload_btnPeople) -> {
                    context().startActivity(Intent(context(), PeopleActivity::class.java))
                }
                requireView().findViewById<TextView>(R.id.fragmentUpload_btnRecord) -> {
                    // The default is an empty string, so a missing key and a blank name both count
                    // as logged out.
                    val userName = PreferencesHelper.getString("username", "")
                    if(userName.isNullOrBlank()) {
                        // The negative button has no listener, so cancelling only closes the
                        // dialog and opens no screen.
                        AlertDialog.Builder(context())
                            .setMessage("当前未登录，是否前往登录？")
                            .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    // The positive button launches LoginActivity through the
                                    // fragment's own startActivity rather than context(); the
                                    // record screen is not opened after login from here.
                                    startActivity(Intent(context(), LoginActivity::class.java))
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show()
                    } else {
                        context().startActivity(Intent(context(), RecordActivity::class.java))
                    }
                }
                requireView().findViewById<TextView>(R.id.fragmentUpload_btnSurvey) -> {
                    context().startActivity(Intent(context(), SurveyActivity::class.java))
                }
                requireView().findViewById<TextView>(R.id.fragmentUpload_btnTraffic) -> {
                    context().startActivity(Intent(context(), TrafficActivity::class.java))
                }
            }
        }
    }

    /**
     * newInstance takes no arguments and simply builds the fragment.
     */
    companion object {
        @JvmStatic
        fun newInstance() = UploadFragment()
    }
}
