/*
 * Backs the photo-report screens: it keeps the picked and captured photos in a MultiTypeAdapter
 * list, runs the camera and document-picker flows, and sends each kind of report. Photos come in
 * through gotoCaptureRaw or gotoSafRequest, are copied into the app's Pictures folder in
 * onActivityResult, and are compressed on a worker thread before being added to items on the main
 * thread. The submit methods check login and input, turn the non-empty photo entries into
 * FileData, and pass them to FileUploadManager with a listener that sends the report.
 * getEarthquakeData fills listEarthquake in the background, and surveySubmit uses eventPos as an
 * index into that list.
 */
package com.brivitor.earthquakewarning.activities.upload

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.brivitor.earthquakewarning.activities.account.login.LoginActivity
import com.brivitor.earthquakewarning.activities.upload.vb.EventSAFRequest
import com.brivitor.earthquakewarning.activities.upload.vb.Pic
import com.brivitor.earthquakewarning.activities.upload.vb.PicViewBinder
import com.brivitor.earthquakewarning.db.MhDatebase
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.db.entity.HistoryEntity
import com.brivitor.earthquakewarning.event.PicSelectEvent
import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.utils.FileUtil
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.Utils
import com.brivitor.earthquakewarning.utils.isValidPhoneNumber
import com.brivitor.earthquakewarning.utils.upload.FileData
import com.brivitor.earthquakewarning.utils.upload.FileUploadManager
import com.brivitor.library.mvp.BasePresenter
import com.brivitor.library.utils.RxBus

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import top.zibin.luban.Luban

class UploadPresenter : BasePresenter<UploadView>() {
    /**
     * Null until the first load started by getEarthquakeData finishes; surveySubmit indexes it by
     * eventPos and would throw while it is still null.
     */
    var listEarthquake: List<EarthquakeEntity>? = null

    /**
     * Set by gotoCaptureRaw before the camera starts and read again when the 0x123 result arrives,
     * so it has to survive between those two calls.
     */
    private var mPhotoUri: Uri? = null

    val bools = arrayOf("否", "是")
    val houses = arrayOf("房屋有少量裂纹", "房屋有大量裂纹", "一到三间房屋倒塌", "三间以上房屋倒塌")
    val types = arrayOf("地震事件", "其他灾害事件")

    /**
     * Holds only Pic entries, and a Pic with a blank path is the add-photo slot; the submit
     * methods rely on this when they treat a size under 2 as no photo at all.
     */
    var items = Items()
    /**
     * Compared with items.size in compressImage to decide when the add-photo slot is dropped.
     */
    var itemLimit = 3
    /**
     * Wraps the same items instance, so every change to items needs a notifyDataSetChanged call to
     * show on screen.
     */
    val adapter = MultiTypeAdapter(items)

    init {
        // The last entry is an empty Pic that serves as the add-photo slot
        items.add(Pic())
        adapter.register(Pic::class.java, PicViewBinder())
    }

    /**
     * Needs mView to be attached, because every subscription is tied to the view's lifecycle
     * through bindLifecycle and so ends with it.
     */
    fun config() {
        RxBus.getInstance().toObservable(PicSelectEvent::class.java)
            ?.compose(mView.bindLifecycle())
            ?.subscribe {
                // Removes the photo at the tapped position. If the slot had been dropped because
                // the list was full, the last entry now has a path, so a new empty slot is
                // appended.
                items.removeAt(it.position)
                var size = items.size
                val o1 = items[size - 1] as Pic
                if (!o1.path.isNullOrBlank()) {
                    items.add(Pic())
                }
                adapter.notifyDataSetChanged()
            }
        RxBus.getInstance().toObservable(Pic::class.java)
            ?.compose(mView.bindLifecycle())
            ?.subscribe {
                // The same Pic event opens either the camera or the document picker, depending on
                // isCamera.
                if (it.isCamera) {
                    gotoCaptureRaw()
                } else {
                    gotoSafRequest()
                }
            }

        RxBus.getInstance().toObservable(EventSAFRequest::class.java)
            ?.compose(mView.bindLifecycle())
            ?.subscribe {
                gotoSafRequest()
            }
    }

    internal fun gotoSafRequest() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        // Replacing the action means the request goes out as ACTION_GET_CONTENT while keeping the
        // openable category and the image MIME type.
        intent.action = Intent.ACTION_GET_CONTENT
        (mContext as Activity).startActivityForResult(intent, 0x223)
    }

    /**
     * Chooses where the camera writes its output by API level: a MediaStore row on Oreo and later,
     * a FileProvider URI on Nougat, and a plain file URI before that.
     */
    internal fun gotoCaptureRaw() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mPhotoUri = createImageUri()
        } else {
            val file = createImageFile()
            if (file != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mPhotoUri = FileProvider.getUriForFile(
                        mContext,
                        "com.brivitor.earthquakewarning.fileProvider",
                        file
                    )
                } else {
                    mPhotoUri = Uri.fromFile(file)
                }
            }
        }

        // If createImageFile returned null on an older device, mPhotoUri keeps whatever value it
        // had before and that value is sent as the output target.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())

        (mContext as Activity).startActivityForResult(intent, 0x123)
    }

    /**
     * Inserts an empty image row and returns its content URI for the camera to write into; it uses
     * external storage when that is mounted and internal storage otherwise.
     */
    private fun createImageUri(): Uri? {

        if (Environment.getExternalStorageState()
            == Environment.MEDIA_MOUNTED
        ) {
            return mContext.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues()
            )
        } else {
            return mContext.contentResolver.insert(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                ContentValues()
            )
        }
    }

    /**
     * Only builds the path under the external capture folder; the file itself is not created, and
     * the folder is created if it is missing. Returns null if anything in between throws.
     */
    private fun createImageFile(isCrop: Boolean = false): File? {
        var imageFile: File? = null

        try {
            val storageDirPath =
                "${Environment.getExternalStorageDirectory()}${File.separator}capture"
            var storageDir: File? = File(storageDirPath)

            if (!storageDir!!.exists()) {
                storageDir.mkdirs()
            }

            val timeStamp =
                SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

            val imageFileName = if (isCrop) {
                "IMG_${timeStamp}_CROP.jpg"
            } else {
                "IMG_${timeStamp}.jpg"
            }

            imageFile = File("${storageDir.absolutePath}${File.separator}$imageFileName")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return imageFile
    }

    /**
     * Ignores every result that is not RESULT_OK. Both branches copy the image into the app's
     * external Pictures directory under a timestamped name, then hand the copy to compressImage.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            0x123 -> {
                // Reads the URI chosen in gotoCaptureRaw, because the camera writes to
                // EXTRA_OUTPUT and this result is not used to find the image.
                mPhotoUri?.let {
                    val destinationFileName =
                        "IMG_${SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())}.jpg"
                    val destinationFile =
                        File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath,
                            destinationFileName)
                    FileUtil.uriToFile(destinationFile, it, mContext)
                    compressImage(destinationFile)
                }
            }
            0x223 -> {
                // A picker result without a data URI ends here and nothing is added.
                val uri = data?.data ?: return
                val fileName =
                    "IMG_${SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())}.jpg"
                val storageDir =
                    mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val outputFile = File(storageDir?.absolutePath, fileName)
                FileUtil.uriToFile(outputFile, uri, mContext)
                compressImage(outputFile)
            }
        }
    }

    /**
     * Luban runs on a plain background thread, but the list and adapter are changed only inside
     * the main-looper post.
     */
    private fun compressImage(file: File) {
        thread {
            Luban.with(mContext).load(file).ignoreBy(100).get(file.absolutePath).apply {
                // Deletes the uncompressed copy only when Luban produced a different file and the
                // copy is inside the app's Pictures folder. The "/no" fallback makes the check
                // fail when that folder is unavailable, so nothing is deleted then.
                if (this != file && file.absolutePath.startsWith(
                        mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath
                            ?: "/no"
                    )
                ) {
                    file.delete()
                }
                Handler(Looper.getMainLooper()).post {
                    val currentCamera = Pic(absolutePath, true)
                    // Inserts the photo just before the last entry so the slot stays at the end.
                    // Example: [a, b, slot] becomes [a, b, c, slot], size 4, and 4 - 3 = 1 is not
                    // above 1, so the slot stays. Adding d gives size 5, 5 - 3 = 2, and the last
                    // entry, the slot, is removed.
                    items.add(items.size - 1, currentCamera)
                    if (items.size - itemLimit > 1) {
                        items.removeAt(items.size - 1)
                    }
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The checks run in a fixed order: fast-click guard, login, type, event, then photo. Type 0 is
     * the only type that needs an earthquake event. The report itself is sent by
     * HouseSubmitListener once the files are uploaded.
     */
    fun houseSubmit(type: Any?, eventPos: Any?, building: Int, note: String) {
        if (Utils.isFastClick()) return
        if (!loginCheck()) return

        if (type == null) {
            mView.showToast("请输入完整信息")
            return
        }

        if (type == 0 && eventPos == null) {
            mView.showToast("请选择地震事件")
            return
        }

        if (items.size < 2) {
            mView.showToast("至少上传一张照片")
            return
        }
        val fileList = ArrayList<FileData>()
        // The cast assumes items holds nothing but Pic. Entries with blank paths, such as the
        // add-photo slot, are skipped.
        items.forEach {
            it as Pic
            if (!it.path.isNullOrBlank()) {
                val file = File(it.path)
                fileList.add(FileData(file.name, file.absolutePath))
            }
        }

        // The loading indicator is shown before the upload starts, and the listener is expected to
        // dismiss it.
        mView.showLoading()

        FileUploadManager.with(mView.context(), fileList).apply {
            setOnUploadFileListener(HouseSubmitListener(this@UploadPresenter, eventPos, type, building, note))
            startUpload()
        }
    }

    /**
     * Unlike the other reports this sends no photos. floor must parse as an Int, and eventPos must
     * be a valid index into listEarthquake.
     */
    fun surveySubmit(eventPos: Any?, floor: String, voice: Int, measure: Int, sensor: Int, note: String) {
        if (Utils.isFastClick()) return
        if (!loginCheck()) return

        if (eventPos == null || floor.isBlank() || floor.toIntOrNull() == null) {
            mView.showToast("请输入完整信息")
            return
        }

        val entity = listEarthquake!!.get(eventPos as Int)

        val eventId = entity.eventId!!

        val longitude = PreferencesHelper.getFloat("longitude")
        val latitude = PreferencesHelper.getFloat("latitude")

        // Values of zero or below count as a failed location, which also covers a stored location
        // that is missing if getFloat falls back to 0.
        if (longitude <= 0f || latitude <= 0f) {
            mView.showToast("获取经纬度失败")
            return
        }

        // A stored state of 2 or more means this event was already surveyed. The current state
        // goes to SurveySubmitSubscriber in an IntRef so the subscriber can update it.
        var surveyState = PreferencesHelper.getInt("survey_${eventId}", 0)

        if (surveyState >= 2) {
            mView.showToast("已经上传过")
            return
        }

        HttpClient.getInstance().api().uploadEarlywarnings(
            eventId,
            floor.toInt(),
            voice,
            measure,
            sensor,
            note,
        )
            .compose(mView.bindLifecycleAndThreadWithLoading())
            .subscribe(SurveySubmitSubscriber(this, Ref.IntRef().apply { element = surveyState }, eventId, mView.context()))
    }

    /**
     * Follows the same checks as houseSubmit, and deadNumber must also parse as an Int;
     * PeopleSubmitListener then sends the report after the upload.
     */
    fun peopleSubmit(type: Any?, eventPos: Any?, deadNumber: String, note: String) {
        if (Utils.isFastClick()) return
        if (!loginCheck()) return

        if (type == null || deadNumber.isBlank() || deadNumber.toIntOrNull() == null) {
            mView.showToast("请输入完整信息")
            return
        }

        if (type == 0 && eventPos == null) {
            mView.showToast("请选择地震事件")
            return
        }

        if (items.size < 2) {
            mView.showToast("至少上传一张照片")
            return
        }

        val fileList = ArrayList<FileData>()
        items.forEach {
            it as Pic
            if (!it.path.isNullOrBlank()) {
                val file = File(it.path)
                fileList.add(FileData(file.name, file.absolutePath))
            }
        }

        mView.showLoading()

        FileUploadManager.with(
            mView.context(),
            fileList
        ).apply {
            setOnUploadFileListener(PeopleSubmitListener(this@UploadPresenter, eventPos, type, deadNumber, note))
            startUpload()
        }
    }

    /**
     * Note that eventPos comes before type here, the reverse of houseSubmit and peopleSubmit, so
     * callers must pass them in this order.
     */
    fun trafficSubmit(eventPos: Any?, type: Any?, note: String) {
        if (Utils.isFastClick()) return
        if (!loginCheck()) return

        if (type == null) {
            mView.showToast("请输入完整信息")
            return
        }

        if (type == 0 && eventPos == null) {
            mView.showToast("请选择地震事件")
            return
        }

        if (items.size < 2) {
            mView.showToast("至少上传一张照片")
            return
        }
        val fileList = ArrayList<FileData>()
        items.forEach {
            it as Pic
            if (!it.path.isNullOrBlank()) {
                val file = File(it.path)
                fileList.add(FileData(file.name, file.absolutePath))
            }
        }

        mView.showLoading()

        FileUploadManager.with(mView.context(), fileList).apply {
            setOnUploadFileListener(TrafficSubmitListener(this@UploadPresenter, eventPos, type, note))
            startUpload()
        }
    }

    /**
     * Returns the cached list if there is one. Otherwise it starts an asynchronous load and
     * returns null at once, so callers get data only on a later call or from what onNext sets.
     */
    fun getEarthquakeData(): List<EarthquakeEntity>? {
        if (listEarthquake == null) {
            Observable.create<List<HistoryEntity>> { emitter ->
                val historyDao = MhDatebase.getInstance(mView.context()).historyDao()
                // Reads the newest stored history with arguments 0, 1, and that result feeds
                // EarthquakeListMapper for the network request.
                emitter.onNext(historyDao.getHistory(0, 1))
            }
                .compose(mView.bindLifecycle<List<HistoryEntity>>())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())

                .flatMap(EarthquakeListMapper)

                .map { response ->
                    if (response.data != null && response.data!!.isNotEmpty()) {
                        val list = ArrayList<HistoryEntity>()
                        for (entity in response.data!!) {
                            list.add(entity.toHistory())
                        }
                        // Adds whatever the response returned into the history table before the
                        // read below, so the list includes new events even when the request gives
                        // nothing back.
                        val historyDao =
                            MhDatebase.getInstance(mView.context()).historyDao()
                        historyDao.insertAll(*list.toTypedArray())
                    }

                    val earthquakeEntities = ArrayList<EarthquakeEntity>()
                    val historyDao = MhDatebase.getInstance(mView.context()).historyDao()
                    // The list is built from the database with arguments 0, 3, not from the
                    // response directly.
                    val historyAll = historyDao.getHistory(0, 3)
                    for (entity in historyAll) {
                        earthquakeEntities.add(entity.toEarthquake())
                    }

                    earthquakeEntities
                }

                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(object : DisposableObserver<MutableList<EarthquakeEntity>>() {
                    override fun onNext(t: MutableList<EarthquakeEntity>) {
                        listEarthquake = t
                        // When the host is SurveyActivity opened with a positive "id" extra, the
                        // matching event is preselected and its index passed along, which is the
                        // index surveySubmit later uses as eventPos.
                        if (mView.context() is SurveyActivity) {
                            val eventId = (mView.context() as SurveyActivity).intent?.getLongExtra("id", 0)
                            if (eventId!! > 0) {
                                val find = listEarthquake?.find {
                                    it.eventId == eventId
                                }
                                if (find != null) {
                                    (mView.context() as SurveyActivity).setEvent(find, listEarthquake!!.indexOf(find))
                                }
                            }
                        }
                    }

                    // On failure listEarthquake stays null, so the next call starts another load.
                    override fun onError(e: Throwable) {
                        mView.showToast("获取失败")
                    }

                    override fun onComplete() {

                    }
                })

            return null
        }
        return listEarthquake
    }

    /**
     * Needs only non-empty notes and at least one photo; OtherSubmitListener sends the report
     * after the upload.
     */
    fun otherSubmit(note: String) {
        if (Utils.isFastClick()) return
        if (!loginCheck()) return

        if (note.isBlank()) {
            mView.showToast("请填写灾害情况")
            return
        }

        if (items.size < 2) {
            mView.showToast("至少上传一张照片")
            return
        }
        val fileList = ArrayList<FileData>()
        items.forEach {
            it as Pic
            if (!it.path.isNullOrBlank()) {
                val file = File(it.path)
                fileList.add(FileData(file.name, file.absolutePath))
            }
        }

        mView.showLoading()

        FileUploadManager.with(mView.context(), fileList).apply {
            setOnUploadFileListener(OtherSubmitListener(this@UploadPresenter, note))
            startUpload()
        }
    }

    /**
     * Uses a non-blank stored username as the sign of being logged in. If it is missing, the user
     * is sent to LoginActivity and the caller stops.
     */
    fun loginCheck(): Boolean {
        val username = PreferencesHelper.getString("username")
        if (username.isNullOrBlank()) {
            mView.showToast("请先登录")
            mView.context().startActivity(Intent(mView.context(), LoginActivity::class.java))
            return false
        }
        return true
    }

    /**
     * This is the only submit without a login check, and photos are optional here. Type must be 1,
     * 2 or 3, notes must be 10 to 200 characters, and a phone number is checked only if one is
     * given.
     */
    fun feedbackSubmit(type: Int, number: String, note: String) {
        if (Utils.isFastClick()) return

        if (type != 1 && type != 2 && type != 3) {
            mView.showToast("请选择你想要反馈的问题类型")
            return
        }
        if (!(note.length in 10..200)) {
            mView.showToast("文字内容不少于10个字，不超过200字")
            return
        }

        if (number.isNotBlank() && !number.isValidPhoneNumber()) {
            mView.showToast("请输入正确的手机号码")
            return
        }

        // Unlike the other submits, this uses filterIsInstance, so entries that are not Pic are
        // skipped instead of causing a cast failure.
        val pic = items.filterIsInstance<Pic>()
        val fileList = pic.filter { !it.path.isNullOrBlank() }.map {
            val file = File(it.path)
            FileData(file.name, file.absolutePath)
        }

        // Runs after the upload with the returned server paths, or at once with an empty list when
        // there are no photos.
        val postApi = { files: List<String> ->
            val map = HashMap<String, RequestBody>()

            map["type"] = type.toString().toRequestBody()
            map["note"] = note.toRequestBody()
            if (number.isNotBlank()) {
                map["phone_num"] = number.toRequestBody()
            }
            if (files.isEmpty()) {
                map["pic_url"] = "".toRequestBody()
            } else {
                files.forEachIndexed { index, s ->
                    map["pic_url_${index + 1}"] = "/upload/${s}".toRequestBody()
                }
                // Pads the fields up to three. Example: one file gives pic_url_1 as "/upload/"
                // plus the path, and pic_url_2 and pic_url_3 as empty bodies.
                for (i in (files.size + 1)..3) {
                    map["pic_url_${i}"] = "".toRequestBody()
                }
            }

            HttpClient.getInstance().api().uploadFeedback(type, number, note, files)
                .compose(mView.bindLifecycleAndThreadWithLoading())
                .subscribe({ t ->
                    if (StatusCodes.SC_POST_SUCCESS == t.code) {
                        // On success the hosting Activity is closed; on failure the server's
                        // message is shown if it has one, otherwise a fixed failure text.
                        mView.showToast("反馈成功")
                        (mView.context() as Activity).finish()
                    } else {
                        val string = if (t.message.isNullOrBlank()) {
                            "反馈失败"
                        } else {
                            t.message!!
                        }
                        mView.showToast(string)
                    }
                }, {
                    mView.showToast("反馈失败")
                })
        }

        mView.showLoading()

        if (fileList.isNotEmpty()) {
            FileUploadManager.with(mView.context(), fileList).let {
                it.setOnUploadFileListener(object : FileUploadManager.OnUploadFileListener {
                    override fun onProgress(
                        currentCount: Int,
                        maxCount: Int,
                        progress: Long,
                        maxProgress: Long,
                        isFinish: Boolean
                    ) {

                    }

                    override fun onCancel() {
                        mView.dismissLoading()
                    }

                    // Loading is dismissed here, and postApi then brings up its own indicator
                    // through bindLifecycleAndThreadWithLoading.
                    override fun onSuccess(paths: MutableList<String>) {
                        mView.dismissLoading()
                        postApi(paths)
                    }
                })
                it.startUpload()
            }
        } else {
            // With no photos the upload step is skipped and the report is sent right away.
            postApi(emptyList())
        }
    }
}
