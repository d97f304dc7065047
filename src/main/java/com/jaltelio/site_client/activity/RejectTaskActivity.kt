/*
 * Screen for rejecting a task. The user types a reason, which a counter shows against 500, and may
 * pick images. Each pick uploads the picked images at once as a multipart form, and the returned
 * addresses are joined into transportDocumentUrl. Submit asks for confirmation first. It then
 * checks four intent extras and the reason, and sends state 6 with the reason and whatever
 * addresses are held at that moment. On success it posts UpdateTaskStateEvent and closes after a
 * tip dialog. The picture cache directory is cleared on start, on submit when no upload is
 * running, and on destroy.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.text.Editable
import android.view.View

import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.tools.PictureFileUtils
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ImageUtils
import com.jaltelio.common_library.utils.StringUtils
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.GridImageAdapter
import com.jaltelio.site_client.model.event.UpdateTaskStateEvent
import com.jaltelio.site_client.model.request.UpdateStateFileBody
import com.jaltelio.site_client.model.response.CommonModel
import com.jaltelio.site_client.model.response.UploadImageModel
import com.jaltelio.site_client.network.ExceptionHandler
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.jaltelio.common_library.interfaces.MyTextWatcher

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_reject_task.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus

/**
 * 拒签
 */
class RejectTaskActivity : BaseActivity(), View.OnClickListener {

    /**
     * Subscription of the latest image upload. Submit checks it to decide whether the cache may be
     * cleared, and a new pick disposes it before starting another upload.
     */
    internal var uploadRequest: Disposable? = null
    /**
     * Holds the picked LocalMedia list shown in the grid. The same list is passed back to the
     * gallery as the preselection.
     */
    internal val adapter: GridImageAdapter by lazy { GridImageAdapter(this) }

    //上传成功的图片地址
    private var transportDocumentUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reject_task)
        initView()
    }

    private fun initView() {
        tvTitle.text = "拒签"
        //清除图片缓存
        PictureFileUtils.deleteAllCacheDirFile(this)
        imgBack.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        //监听输入字数
        etReason.addTextChangedListener(watcher)

        recyclerView.adapter = adapter
        //设置选择图片点击事件
        adapter.setOnAddPicClickListener(onAddPicClickListener)

    }


    /**
     * Only displays the count. For example, 12 typed characters show "12/500".
     */
    private val watcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            val length = s?.length
            tvNum.text = "$length/500"
        }
    }


    override fun onClick(view: View?) {
        // Drops rapid repeat clicks on both back and submit.
        if (ViewUtil.isFastClick()) {
            return
        }
        when (view?.id) {
            R.id.imgBack -> onBackPressed()
            R.id.btnSubmit -> {//提交
                val context = this
                //清除图片缓存
                // Not while an upload still reads the compressed copies; onDestroy clears them then.
                if (uploadRequest == null || uploadRequest!!.isDisposed) {
                    PictureFileUtils.deleteAllCacheDirFile(context)
                }
                // The cache clear above runs before this dialog, so it happens even if the user
                // cancels. Only the positive button leads to rejectTask, and the cancel handler
                // does nothing.
                DialogUtil.showNoTitleDialog(context, "确定要拒签此任务么？", "确定拒签", "取消", {
                    //拒签
                    rejectTask()
                }) {}
            }
        }
    }

    /**
     * 选择图片点击事件
     */
    private val onAddPicClickListener = object : GridImageAdapter.OnAddPicClickListener {
        override fun onAddPicClick() {
            // Because the current list is preselected, the result holds the full chosen set, and
            // onResult replaces the grid with it rather than appending.
            ImageUtils.openGallery(this@RejectTaskActivity, true, adapter.getList(), resultCallback)
        }
    }

    private val resultCallback = object : OnResultCallbackListener<LocalMedia> {


        override fun onResult(result: List<LocalMedia>?) {
            // A null or empty result changes nothing, so earlier images and addresses stay.
            if (result != null && result.isNotEmpty()) {
                //回显图片
                adapter.setList(result)
                adapter.notifyDataSetChanged()

                //上传图片
                val builder = MultipartBody.Builder()
                builder.setType(MultipartBody.FORM)
                for (localMedia in result) {
                    //压缩图片路径
                    val icFile = if (localMedia.compressPath == null || localMedia.compressPath.length == 0) {
                        // Uses the compressed copy when its path is non-empty, otherwise the
                        // original. For example, an empty compressPath sends realPath.
                        localMedia.realPath
                    } else {
                        localMedia.compressPath
                    }
                    val file = File(icFile)
                    // Every file goes under the same "files" field, so one request carries the
                    // whole set.
                    val requestBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
                    //"files"  上传图片参数名
                    builder.addFormDataPart("files", file.name, requestBody)
                }
                //开始上传
                // An upload still running for an earlier pick is dropped, so its stale list cannot
                // replace this one.
                uploadRequest?.dispose()
                // Runs the request on the io scheduler and handles the result on the main thread.
                // The response replaces the addresses for the whole set.
                uploadRequest = RetrofitManager.apiHelper.upLoadFile(builder.build())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { uploadImageModel -> showImageUrl(uploadImageModel) }, Consumer { throwable ->
                        throwable.printStackTrace()
                        // A failed upload leaves no images: the grid goes back to the add tile alone.
                        transportDocumentUrl = null
                        adapter.setList(emptyList())
                        adapter.notifyDataSetChanged()
                        toast(DataServer.NETWORK_ERROR)
                    })
                // Registered with the activity's disposables as well as kept in uploadRequest.
                addDisposables(uploadRequest)

            }
        }

        override fun onCancel() {

        }
    }


    /**
     * Overwrites the previous value rather than appending, since each upload carries the complete
     * current selection.
     */
    internal fun showImageUrl(model: UploadImageModel) {
        //图片上传成功后返回的地址列表 通过工具类转为字符串
        // Stays null until an upload response arrives; rejectTask sends whatever value is here at
        // the moment of submission, so a reject made before any upload finishes carries no image
        // addresses.
        transportDocumentUrl = StringUtils.listToString(model.data)

    }


    /**
     * 拒签
     */
    private fun rejectTask() {
        // Each extra must be non-null and non-empty. A missing one shows the parameter-error toast
        // and returns before any request or loading dialog.
        val vehicleId = intent.getStringExtra("vehicleId")
        val taskNo = intent.getStringExtra("taskNo")
        val taskId = intent.getStringExtra("taskId")
        val orderNo = intent.getStringExtra("orderNo")
        //拒签理由
        val reason = etReason.text.toString()
        if (taskNo == null || taskNo.isEmpty()) {
            toast("参数错误,请重新操作")
            return
        }
        if (vehicleId == null || vehicleId.isEmpty()) {
            toast("参数错误,请重新操作")
            return
        }
        if (taskId == null || taskId.isEmpty()) {
            toast("参数错误,请重新操作")
            return
        }
        if (orderNo == null || orderNo.isEmpty()) {
            toast("参数错误,请重新操作")
            return
        }
        // Only an empty reason is refused, so a reason of spaces passes.
        if (reason.isEmpty()) {
            toast("请填写拒签理由")
            return
        }
        // Dismissed in the completion Action below. The error path instead goes to requestFailed.
        loadingDialog.show()
        // Argument order is taskId, vehicleId, orderNo, taskNo, user id, image addresses, state 6
        // and reason. The addresses may be null when no upload has completed.
        val updateStateFileBody = UpdateStateFileBody(
            taskId,
            vehicleId,
            orderNo,
            taskNo,
            DataServer.mUserId,
            transportDocumentUrl,
            6,//拒签
            reason
        )
        // The enterprise id travels as a separate argument beside the body.
        addDisposables(RetrofitManager.apiOrderHelper.updateStateWithFile(DataServer.mUserEnterpriseId, updateStateFileBody).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { commonModel -> showResult(commonModel) },
                Consumer { throwable -> requestFailed(throwable) },
                Action { loadingDialog.dismiss() }))
    }

    private fun showResult(model: CommonModel) {
        // Code 1 means success. Any other code is turned into toast text by ExceptionHandler, and
        // the screen stays open.
        if (model.code == 1) {
            //通知更新任务列表
            EventBus.getDefault().post(UpdateTaskStateEvent())
            // Finishes only after the user taps the tip dialog's button.
            DialogUtil.showTipDialog(this, "操作成功!", "我知道了") { finish() }
        } else {
            toast(ExceptionHandler.handleException(model.code, model.message))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the compressed copies that submit skipped while an upload was still reading them.
        PictureFileUtils.deleteAllCacheDirFile(this)
    }


}
