/*
 * Binds each settings row of a multitype-driven RecyclerView list and routes taps on that row by
 * its title text. onCreateViewHolder inflates item_select, and onBindViewHolder fills in the
 * title, content and arrow. On the account row it then shows either a login button or the stored
 * username, depending on whether the "username" preference is blank. Taps open agreement pages or
 * other screens, offer logout, or start a share flow. That flow checks storage permission, writes
 * a bundled image to external storage and opens the one-key share panel with image settings for
 * each platform. A blank "username" preference is the login state that both binding and click
 * handling read.
 */
package com.brivitor.earthquakewarning.activities.setting.vb

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.onekeyshare.OnekeyShare
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.account.login.LoginActivity
import com.brivitor.earthquakewarning.activities.setting.PermissionSettingActivity
import com.brivitor.earthquakewarning.activities.setting.about.AboutActivity
import com.brivitor.earthquakewarning.activities.setting.questions.QuestionActivity
import com.brivitor.earthquakewarning.activities.setting.strategy.WarningStrategyActivity
import com.brivitor.earthquakewarning.activities.upload.FeedbackActivity
import com.brivitor.earthquakewarning.db.MhDatebase
import com.brivitor.earthquakewarning.utils.PermissionUtil
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.findActivity
import com.brivitor.earthquakewarning.utils.showAgreementDetail
import com.leeiidesu.permission.PermissionHelper
import com.leeiidesu.permission.callback.OnPermissionResultListener
import com.mob.MobSDK
import me.drakeet.multitype.ItemViewBinder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds no fields of its own, only the adapter reference the multitype library supplies, so one
 * instance can bind every SelectItem row.
 */
class SelectItemViewBinder : ItemViewBinder<SelectItem, SelectItemViewBinder.ViewHolder>() {

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself when it places the
     * holder.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.item_select, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: SelectItem) {
        val context = holder.itemView.context
        // Views are looked up on every bind because ViewHolder keeps no cached references.
        holder.itemView.findViewById<TextView>(R.id.itemSelect_tvContent).text = item.content
        holder.itemView.findViewById<TextView>(R.id.itemSelect_tvTitle).text = item.title
        // This sets the default arrow visibility from the item, and the account-row branch below
        // may override it.
        holder.itemView.findViewById<ImageView>(R.id.itemSelect_iv).visibility =
            if (item.showArrow) View.VISIBLE else View.GONE

        // A blank or missing username means nobody is logged in, so the account row shows the
        // login button instead of the arrow and its content text is cleared.
        if(item.title == "我的账号" && PreferencesHelper.getString("username").isNullOrBlank()){
            holder.itemView.findViewById<Button>(R.id.itemSelect_bt).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.itemSelect_iv).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.itemSelect_tvContent).text = ""
        }else{
            // The button must be hidden again here because recycled holders may have been the
            // logged-out account row before.
            holder.itemView.findViewById<Button>(R.id.itemSelect_bt).visibility = View.GONE
            if (item.title == "我的账号"){
                holder.itemView.findViewById<TextView>(R.id.itemSelect_tvContent).text = PreferencesHelper.getString("username")
            }
        }

        // The listener is attached on every row, but the button is only visible on the account
        // row. This casts the context to Activity, so the row must be hosted by an Activity, and
        // request code 120 returns the login result to that Activity's onActivityResult.
        holder.itemView.findViewById<Button>(R.id.itemSelect_bt).setOnClickListener {
            (context as Activity).startActivityForResult(Intent(context, LoginActivity::class.java), 120)
        }

        // Dispatch uses the exact title string, so a title that matches no branch makes the tap do
        // nothing.
        holder.itemView.setOnClickListener {
            when (item.title) {
                "用户服务协议" ->
                    context.showAgreementDetail("用户服务协议")
                "隐私政策" ->
                    context.showAgreementDetail("隐私政策")


                "我的账号" -> {
                    // The logout dialog only appears when logged in; when logged out, the tap does
                    // nothing and login goes through the button instead.
                    if (!PreferencesHelper.getString("username").isNullOrBlank())
                        AlertDialog.Builder(context)
                                .setMessage("是否退出当前账号？")
                                .setPositiveButton("确定", { dialog, which ->
                                    // 重置username == ""代表没有登录
                                    PreferencesHelper.putString("username", "")
                                    // This runs after the username is cleared, so the records
                                    // through the record DAO are deleted only once the user has
                                    // confirmed logout.
                                    MhDatebase.getInstance( context).recordDao().delete()
                                    // 更新界面
                                    adapter.notifyDataSetChanged()
                                })
                                .setNegativeButton("取消", null)
                                .show()
                }


                "权限设置" -> {
                    val intent = Intent(context, PermissionSettingActivity::class.java)
                    context.startActivity(intent)
                }


                "推荐给朋友" -> {
                    // The share image is written to external storage, so storage write is the only
                    // permission this branch asks for.
                    val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    // If the context does not resolve to an Activity, the tap is logged and
                    // ignored, because both the permission request and the rationale check need an
                    // Activity.
                    val currentActivity = context.findActivity() ?: run {
                        Logger.e("activity = null")
                        return@setOnClickListener
                    }

                    // This is computed once per tap. For example, if storage is already granted
                    // the list is empty and the else branch shares immediately, and a retry after
                    // denial re-requests this same list.
                    val deniedPermissions = permissions.filter {
                        ContextCompat.checkSelfPermission(currentActivity, it) != PackageManager.PERMISSION_GRANTED
                    }

                    // This is declared as a nullable var before assignment so that the lambda can
                    // call itself from the retry dialog in onFailed.
                    var mixAction: (() -> Unit)? = null
                    mixAction = {
                        if (deniedPermissions.isNotEmpty()) {
                            PermissionHelper.with(currentActivity)
                                    .permissions(*deniedPermissions.toTypedArray())
                                    .listener(object : OnPermissionResultListener {
                                        // The readable permission name is taken from the first
                                        // match in the order camera, audio, storage, and it stays
                                        // empty if none match.
                                        override fun onFailed(permissions: ArrayList<String>?) {
                                            var name = ""
                                            if (permissions.orEmpty().contains(Manifest.permission.CAMERA))
                                                name = "摄像"
                                            else if (permissions.orEmpty().contains(Manifest.permission.RECORD_AUDIO))
                                                name = "录音"
                                            else if (permissions.orEmpty().contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                                name = "存储"
                                            // On API 23 and above, a false rationale flag after a
                                            // denial means the system will not show the prompt
                                            // again. That case sends the user to the app settings
                                            // screen; otherwise, including on older APIs or a null
                                            // list, the user is offered a retry.
                                            if (permissions.orEmpty().any { Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !currentActivity.shouldShowRequestPermissionRationale(it) }){
                                                androidx.appcompat.app.AlertDialog.Builder(currentActivity)
                                                        .setMessage("你已禁止授予${name}权限，导致部分功能不可用，如需使用请在设置中授予权限")
                                                        .setPositiveButton("前往设置") { dialog, which ->
                                                            dialog.dismiss()
                                                            PermissionUtil.openAppSetting(currentActivity)
                                                        }
                                                        .setNegativeButton("取消") { dialog, which -> dialog.dismiss() }
                                                        .show()
                                            }else
                                                androidx.appcompat.app.AlertDialog.Builder(currentActivity)
                                                        .setMessage("你已禁止授予${name}权限，导致部分功能不可用，如需使用请在设置中授予权限")
                                                        .setPositiveButton("确定", { dialog, which ->
                                                            // 重新发起权限申请
                                                            dialog.dismiss()
                                                            // Re-runs the whole flow, which requests the same
                                                            // denied permissions again.
                                                            mixAction?.invoke()
                                                        })
                                                        .setNegativeButton("取消") { dialog, which -> dialog.dismiss() }
                                                        .show()
                                        }

                                        // Decoding may return null, in which case no file is
                                        // written and the bitmap-based platforms receive null
                                        // image data.
                                        override fun onGranted() {
                                            val bmp = (context.resources).let { resources ->
                                                BitmapFactory.decodeResource(resources, R.mipmap.share)
                                            }
                                            OnekeyShare().apply {
                                                disableSSOWhenAuthorize()
                                                // 将分享图片保存到外部存储
                                                val sdf = SimpleDateFormat("yyyyMMdd_HHmmss")
                                                val time = sdf.format(Date())
                                                val fileName = "IMG_$time.jpg"
                                                // The file goes in the root of external storage with
                                                // a name of the form IMG_yyyyMMdd_HHmmss.jpg.
                                                val file = File(Environment.getExternalStorageDirectory().path + "/" + fileName)
                                                // use closes the stream even if compression throws,
                                                // and quality 100 is the highest JPEG setting.
                                                bmp?.let { b -> file.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 100, it) } }
                                                // QQ and QZone receive the saved file path. Wechat,
                                                // WechatMoments and SinaWeibo receive the in-memory
                                                // bitmap as an image share, and SinaWeibo also gets
                                                // a fixed text. Any other platform keeps the panel's
                                                // default parameters.
                                                setShareContentCustomizeCallback(object : ShareContentCustomizeCallback {
                                                    override fun onShare(platform: Platform?, shareParams: Platform.ShareParams?) {
                                                        Logger.d("name:${platform?.name}")
                                                        when (platform?.name) {
                                                            "QQ" -> shareParams?.imagePath = file.absolutePath
                                                            "QZone" -> shareParams?.imagePath = file.absolutePath
                                                            "Wechat" -> shareParams?.apply {
                                                                shareType = Platform.SHARE_IMAGE
                                                                imageData = bmp
                                                            }
                                                            "WechatMoments" -> shareParams?.apply {
                                                                shareType = Platform.SHARE_IMAGE
                                                                imageData = bmp
                                                            }
                                                            "SinaWeibo" -> shareParams?.apply {
                                                                shareType = Platform.SHARE_IMAGE
                                                                text = "@示例机构"
                                                                imageData = bmp
                                                            }
                                                        }
                                                    }
                                                })
                                                // Completion, cancel and error are only logged, and
                                                // the user is not shown a message.
                                                setCallback(object : PlatformActionListener {
                                                    override fun onComplete(p0: Platform?, p1: Int, p2: HashMap<String, Any>?) {
                                                        Logger.d("分享成功")
                                                    }

                                                    override fun onCancel(p0: Platform?, p1: Int) {
                                                        Logger.d("分享取消")
                                                    }

                                                    override fun onError(p0: Platform?, p1: Int, p2: Throwable?) {
                                                        Logger.d("分享错误")
                                                        p2?.printStackTrace()
                                                    }
                                                })
                                            }.show(MobSDK.getContext())
                                        }
                                    }).request()
                        } else {
                            // Permission is already granted here, so this runs the same
                            // save-and-share steps as onGranted without a request.
                            val bmp = (context.resources).let { resources ->
                                BitmapFactory.decodeResource(resources, R.mipmap.share)
                            }
                            OnekeyShare().apply {
                                disableSSOWhenAuthorize()
                                // 将分享图片保存到外部存储
                                val sdf = SimpleDateFormat("yyyyMMdd_HHmmss")
                                val time = sdf.format(Date())
                                val fileName = "IMG_$time.jpg"
                                val file = File(Environment.getExternalStorageDirectory().path + "/" + fileName)
                                bmp?.let { b -> file.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 100, it) } }
                                setShareContentCustomizeCallback(object : ShareContentCustomizeCallback {
                                    override fun onShare(platform: Platform?, shareParams: Platform.ShareParams?) {
                                        Logger.d("name:${platform?.name}")
                                        when (platform?.name) {
                                            "QQ" -> shareParams?.imagePath = file.absolutePath
                                            "QZone" -> shareParams?.imagePath = file.absolutePath
                                            "Wechat" -> shareParams?.apply {
                                                shareType = Platform.SHARE_IMAGE
                                                imageData = bmp
                                            }
                                            "WechatMoments" -> shareParams?.apply {
                                                shareType = Platform.SHARE_IMAGE
                                                imageData = bmp
                                            }
                                            "SinaWeibo" -> shareParams?.apply {
                                                shareType = Platform.SHARE_IMAGE
                                                text = "@示例机构"
                                                imageData = bmp
                                            }
                                        }
                                    }
                                })
                                setCallback(object : PlatformActionListener {
                                    override fun onComplete(p0: Platform?, p1: Int, p2: HashMap<String, Any>?) {
                                        Logger.d("分享成功")
                                    }

                                    override fun onCancel(p0: Platform?, p1: Int) {
                                        Logger.d("分享取消")
                                    }

                                    override fun onError(p0: Platform?, p1: Int, p2: Throwable?) {
                                        Logger.d("分享错误")
                                        p2?.printStackTrace()
                                    }
                                })
                            }.show(MobSDK.getContext())
                        }
                    }
                    mixAction.invoke()
                }


                "预警策略" -> {
                    val intent = Intent(context, WarningStrategyActivity::class.java)
                    context.startActivity(intent)
                }


                "在线反馈" -> {
                    // Feedback requires login, and the dialog only opens the login screen, so the
                    // user has to tap the row again after logging in.
                    if (PreferencesHelper.getString("username", "").isNullOrBlank()) {
                        AlertDialog.Builder(context)
                                .setMessage("当前未登录，是否前往登录？")
                                .setPositiveButton("确定", { dialog, which ->
                                    val intent = Intent(context, LoginActivity::class.java)
                                    context.startActivity(intent)
                                })
                                .setNegativeButton("取消", null)
                                .show()
                    }else{
                        val intent = Intent(context, FeedbackActivity::class.java)
                        context.startActivity(intent)

                    }
                }


                "常见问题" -> {
                    val intent = Intent(context, QuestionActivity::class.java)
                    context.startActivity(intent)
                }


                "关于我们" -> {
                    val intent = Intent(context, AboutActivity::class.java)
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Tries to open the profile for uid in the installed app through its URI scheme and falls back
     * to a web page.
     */
    private fun Context.jumpToWeiboProfileInfo(uid: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            data = Uri.parse("sinaweibo://userinfo?uid=$uid")
        }
        // Starting the scheme intent throws when no activity can handle it, which leads to the
        // fallback.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // The original exception is printed in finally, so it is logged whether or not the web
            // fallback starts. If the fallback also throws, that exception propagates after the
            // print.
            try {
                Intent(Intent.ACTION_VIEW).apply {
                    // 客户端不可用时打开网页
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    data = Uri.parse("https://weibo.com/exampleaccount?is_hot=1")
                }.let { startActivity(it) }
            } finally {
                e.printStackTrace()
            }
        }
    }

    /**
     * The holder only wraps the inflated view, and binding looks up child views directly.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
