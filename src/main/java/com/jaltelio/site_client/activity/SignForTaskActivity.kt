/*
 * Lets the user pick one image, uploads it as multipart form data, keeps the URL string the server
 * returns, and on confirmation sends a task state update to the order API that carries that URL
 * and the task identifiers from the intent. The choose and reload buttons both open the gallery
 * with the shared callback. The callback previews the last picked item and starts the upload, and
 * showImageUrl stores the result in transportDocumentUrl. The upload button asks for confirmation,
 * then acceptTask checks four intent extras and posts the update. showResult broadcasts
 * UpdateTaskStateEvent and closes the screen on code 1. The picture cache directory is cleared on
 * opening, before each pick and on destroy.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.tools.PictureFileUtils
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ImageUtils
import com.jaltelio.common_library.utils.StringUtils
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.event.UpdateTaskStateEvent
import com.jaltelio.site_client.model.request.UpdateStateFileBody
import com.jaltelio.site_client.model.response.CommonModel
import com.jaltelio.site_client.model.response.UploadImageModel
import com.jaltelio.site_client.network.ExceptionHandler
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus

import java.io.File

class SignForTaskActivity : BaseActivity(), View.OnClickListener {

    /**
     * Joined URL text from the last successful upload, null until then. acceptTask reads it.
     */
    private var transportDocumentUrl: String? = null
    /**
     * Kept so that a new pick can dispose of the upload still running for the previous one.
     */
    var uploadRequest: Disposable? = null

    /**
     * onCancel is empty, so cancelling the gallery keeps any earlier preview and URL as they were.
     */
    private val callback = object : OnResultCallbackListener<LocalMedia> {
        override fun onResult(result: List<LocalMedia>?) {
            if (!result.isNullOrEmpty()) {
                // Only the last item counts. realPath is used when compressPath is null or empty,
                // so an item with no compressed copy still uploads its source file.
                val compressPath =
                    if (result[result.lastIndex].compressPath.isNullOrEmpty()) result[result.lastIndex].realPath else result[result.lastIndex].compressPath
                val size = result[result.lastIndex].size
                val height = result[result.lastIndex].height
                val width = result[result.lastIndex].width
                ImageUtils.showRoundedImage(this@SignForTaskActivity, compressPath, 16.0f, findViewById(R.id.imgView))
                // The choose button is shown again only by the upload error handler below.
                findViewById<TextView>(R.id.btnChoose).visibility = View.GONE
                Log.d("==", "compressPath:$compressPath,size:$size,height:$height,width:$width")
                val builder = MultipartBody.Builder()
                builder.setType(MultipartBody.FORM)
                val file = File(compressPath)
                val requestBody: RequestBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
                builder.addFormDataPart("files", file.name, requestBody)

                val parts = builder.build()
                // transportDocumentUrl is set only when this upload succeeds. A sign-off confirmed
                // before then sends whatever value is stored at that moment, which may be null.
                // An upload still running for an earlier pick is dropped, so its URL cannot
                // replace this one.
                uploadRequest?.dispose()
                uploadRequest = RetrofitManager.apiHelper.upLoadFile(parts)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { t -> showImageUrl(t) }, Consumer<Throwable> { t ->
                        t.printStackTrace()
                        // A failed upload leaves no document: the picked image is cleared and the
                        // choose button shown again, as before any pick.
                        transportDocumentUrl = null
                        findViewById<ImageView>(R.id.imgView).setImageDrawable(null)
                        findViewById<TextView>(R.id.btnChoose).visibility = View.VISIBLE
                        toast(DataServer.NETWORK_ERROR)
                    })
                // Also added through addDisposables, besides being kept in uploadRequest for the
                // dispose step above.
                addDisposables(uploadRequest)
            }
        }

        override fun onCancel() {

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_for_task)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = "签收"
        // Clears cached picture files when the screen opens.
        PictureFileUtils.deleteAllCacheDirFile(this@SignForTaskActivity)
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(this@SignForTaskActivity)
        findViewById<TextView>(R.id.btnChoose).setOnClickListener(this@SignForTaskActivity)
        findViewById<TextView>(R.id.btnReload).setOnClickListener(this@SignForTaskActivity)
        findViewById<TextView>(R.id.btnUpload).setOnClickListener(this@SignForTaskActivity)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgBack -> {
                onBackPressed()
            }
            R.id.btnChoose -> {
                // Clears earlier cached picks before the gallery opens.
                PictureFileUtils.deleteAllCacheDirFile(this@SignForTaskActivity)
                ImageUtils.openGalleryOne(this@SignForTaskActivity, true, callback)
            }

            // Behaves the same as btnChoose.
            R.id.btnReload -> {
                PictureFileUtils.deleteAllCacheDirFile(this@SignForTaskActivity)
                ImageUtils.openGalleryOne(this@SignForTaskActivity, true, callback)
            }
            R.id.btnUpload -> {
                // The cancel lambda is empty, so declining leaves the screen unchanged and sends
                // nothing.
                DialogUtil.showNoTitleDialog(this@SignForTaskActivity, "确定签收？", "确定", "取消", {
                    acceptTask()
                }, {

                })
            }
        }
    }

    fun showImageUrl(result: UploadImageModel) {
        // Several URLs in result.data are merged into one string by StringUtils.listToString.
        transportDocumentUrl = StringUtils.listToString(result.data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes cached picture files when the screen is destroyed.
        PictureFileUtils.deleteAllCacheDirFile(this@SignForTaskActivity)

    }

    private fun acceptTask() {
        // All four extras are required. They are checked in the order taskNo, vehicleId, taskId,
        // orderNo, and the first null or empty one shows the same toast and returns before the
        // loading dialog or any request.
        val vehicleId = intent.getStringExtra("vehicleId")
        val taskNo = intent.getStringExtra("taskNo")
        val taskId = intent.getStringExtra("taskId")
        val orderNo = intent.getStringExtra("orderNo")
        if (taskNo.isNullOrEmpty()) {
            toast("参数错误,请重新操作")
            return
        }
        if (vehicleId.isNullOrEmpty()) {
            toast("参数错误,请重新操作")
            return
        }
        if (taskId.isNullOrEmpty()) {
            toast("参数错误,请重新操作")
            return
        }
        if (orderNo.isNullOrEmpty()) {
            toast("参数错误,请重新操作")
            return
        }
        // Shown only after every check has passed.
        loadingDialog.show()

        // The fixed 5 and the trailing null fill the last two fields of UpdateStateFileBody.
        val body = UpdateStateFileBody(
            taskId,
            vehicleId,
            orderNo,
            taskNo,
            DataServer.mUserId,
            transportDocumentUrl,
            5,
            null
        )

        // The request is registered through addDisposables. The loading dialog is dismissed in the
        // completion Action, or on an error.
        addDisposables(
            RetrofitManager.apiOrderHelper.updateStateWithFile(DataServer.mUserEnterpriseId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<CommonModel> { result: CommonModel ->
                    showResult(result)
                },
                    Consumer<Throwable> { throwable: Throwable ->
                        requestFailed(throwable)
                    },
                    Action {
                        loadingDialog.dismiss()
                    })
        )
    }

    private fun showResult(result: CommonModel) {
        // The event is posted before the tip dialog, so its subscribers are told even if the
        // dialog is never used. Both dialog buttons finish the activity.
        if (result.code == 1) {
            EventBus.getDefault().post(UpdateTaskStateEvent())
            DialogUtil.showTipDialog(this@SignForTaskActivity, "操作成功!", "我知道了", {
                finish()
            }, {
                finish()
            })
        } else {
            // Any code other than 1 is turned into a message by ExceptionHandler, and the user
            // stays on the screen to retry.
            toast(ExceptionHandler.handleException(result.code, result.message))
        }
    }
}
