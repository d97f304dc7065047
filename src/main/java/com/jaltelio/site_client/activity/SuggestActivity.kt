/*
 * A feedback screen where the user picks one of three category tags, types text and may attach
 * images, then submits. Picked images are uploaded straight away as one multipart request, and the
 * server's returned list is joined into transportDocumentUrl. Submit then sends the text, that
 * string and the category code. EasyPermissions gates the gallery, and a denial sends the user to
 * the app's system settings page. The picture library's cache directory is cleared on entry, on
 * submit when no upload is running, and on destroy.
 */
package com.jaltelio.site_client.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.tools.PictureFileUtils
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.ImageUtils
import com.jaltelio.common_library.utils.StringUtils
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.SuggestionImageAdapter
import com.jaltelio.site_client.model.response.CommonModel
import com.jaltelio.site_client.model.response.UploadImageModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.jaltelio.common_library.interfaces.MyTextWatcher
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import pub.devrel.easypermissions.EasyPermissions

/**
 *  意见反馈
 */
class SuggestActivity : BaseActivity(), EasyPermissions.PermissionCallbacks, View.OnClickListener {
    /**
     * Handle of the latest image upload; null until the first pick, disposed when a new pick
     * replaces it and in onDestroy.
     */
    var uploadRequest: Disposable? = null
    private val adapter by lazy { SuggestionImageAdapter(this) }
    /**
     * Category code sent with the feedback: "1" for tvSuggest (the default), "2" for tvError, "3"
     * for tvHelp.
     */
    private var type = "1"
    /**
     * Server result of the last successful upload, joined into one string; null before any upload
     * succeeds and reset to null when one fails.
     */
    private var transportDocumentUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suggest)
        initDefaultShowView()
    }

    private fun initDefaultShowView() {
        // Starts the screen with an empty picture cache, before any image is picked or compressed.
        PictureFileUtils.deleteAllCacheDirFile(this)
        findViewById<FrameLayout>(R.id.flSubmit).setOnClickListener(this)
        findViewById<ImageView>(R.id.tv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSuggest).setOnClickListener(this)
        findViewById<TextView>(R.id.tvError).setOnClickListener(this)
        findViewById<TextView>(R.id.tvHelp).setOnClickListener(this)
        findViewById<EditText>(R.id.etContent).addTextChangedListener(watcher)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.setOnAddPicClickListener(onAddPicClickListener)
    }

    override fun onClick(v: View?) {
        // Clicks for which ViewUtil.isFastClick returns true are ignored, submit included.
        if (ViewUtil.isFastClick()) return
        when (v?.id) {
            R.id.tv_back -> onBackPressed()
            R.id.flSubmit -> {
                // A running upload still reads the compressed files, so they are kept until it ends.
                if (uploadRequest?.isDisposed != false) PictureFileUtils.deleteAllCacheDirFile(this)
                submit()
            }

            // Each tag click first greys all three tags through setDefault, then highlights only
            // the clicked one, so exactly one tag shows as selected.
            R.id.tvSuggest -> {
                type = "1"
                setDefault()
                findViewById<TextView>(R.id.tvSuggest).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                findViewById<TextView>(R.id.tvSuggest).setBackgroundResource(R.drawable.tag_blue)
            }
            R.id.tvError -> {
                type = "2"
                setDefault()
                findViewById<TextView>(R.id.tvError).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                findViewById<TextView>(R.id.tvError).setBackgroundResource(R.drawable.tag_blue)

            }
            R.id.tvHelp -> {
                type = "3"
                setDefault()
                findViewById<TextView>(R.id.tvHelp).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                findViewById<TextView>(R.id.tvHelp).setBackgroundResource(R.drawable.tag_blue)

            }
        }
    }

    /**
     * 显示已输入字数
     */
    private val watcher = object : MyTextWatcher {
        // The count is only shown, not enforced here; 12 typed characters show "12/500", and a
        // null Editable would show "null/500".
        override fun afterTextChanged(s: Editable?) {
            val size = s?.length
            findViewById<TextView>(R.id.tvSize).text = "$size/500"
        }
    }

    /**
     * 添加照片->请求权限
     */
    private val onAddPicClickListener = object : SuggestionImageAdapter.OnAddPicClickListener {
        override fun onAddPicClick() {
            askPermissionOfCamera()
        }
    }

    /**
     * 请求权限
     */
    private fun askPermissionOfCamera() {
        // Camera and both storage permissions are asked for together under one request code. The
        // result comes back through onRequestPermissionsResult, which hands it to EasyPermissions
        // to call onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.requestPermissions(
                this, "请允许获取相册和拍照权限", DataServer.ACCESS_CAMERA_CODE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Shows a toast, then opens this app's details page in system settings so the permissions can
     * be granted by hand.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == DataServer.ACCESS_CAMERA_CODE) {
            toast("权限获取失败！")
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == DataServer.ACCESS_CAMERA_CODE) {
            // The adapter's current list is passed in as the existing selection, and the picker's
            // result then replaces it in resultCallback.
            ImageUtils.openGallery5(this, true, adapter.list, resultCallback)
        }
    }

    private val resultCallback = object : OnResultCallbackListener<LocalMedia> {
        override fun onResult(result: MutableList<LocalMedia>?) {
            // A null or empty result changes nothing: the grid, any running upload and
            // transportDocumentUrl stay as they were.
            if (!result.isNullOrEmpty()) {
                adapter.setList(result)
                adapter.notifyDataSetChanged()
                val filesBuilder = MultipartBody.Builder()
                filesBuilder.setType(MultipartBody.FORM)
                for (localMedia in result) {
                    // Prefers the compressed copy and falls back to realPath when compressPath is
                    // null or empty.
                    val file = File(if (localMedia.compressPath.isNullOrEmpty()) localMedia.realPath else localMedia.compressPath)
                    val fileBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
                    // Every image goes under the same field name, so picking three images gives
                    // three parts all named "files".
                    filesBuilder.addFormDataPart("files", file.name, fileBody)
                }
                val multiBodyPart = filesBuilder.build()
                // Upload starts as soon as images are picked, not on submit. Each pick uploads the
                // whole returned list again, so transportDocumentUrl holds only the latest batch's
                // result; an upload still running for an earlier pick is dropped.
                uploadRequest?.dispose()
                // The request runs on the IO scheduler and its callbacks on the main thread,
                // because both callbacks touch the adapter or views.
                uploadRequest = RetrofitManager.apiHelper.upLoadFile(multiBodyPart)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ t -> showImageUrl(t) }, { t ->
                            t.printStackTrace()
                            // A failed upload leaves no images: the grid goes back to the add tile alone.
                            transportDocumentUrl = null
                            adapter.setList(emptyList())
                            adapter.notifyDataSetChanged()
                            toast(DataServer.NETWORK_ERROR)
                        })
            }
        }
        override fun onCancel() {}
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    fun showImageUrl(model: UploadImageModel) {
        // Overwrites any earlier value, so only the most recent successful batch is kept.
        transportDocumentUrl = StringUtils.listToString(model.data)
    }

    /**
     * Resets all three tags to grey text and the grey background; the callers then highlight one
     * tag.
     */
    private fun setDefault() {
        findViewById<TextView>(R.id.tvSuggest).setTextColor(ContextCompat.getColor(this, R.color.black3))
        findViewById<TextView>(R.id.tvError).setTextColor(ContextCompat.getColor(this, R.color.black3))
        findViewById<TextView>(R.id.tvHelp).setTextColor(ContextCompat.getColor(this, R.color.black3))
        findViewById<TextView>(R.id.tvSuggest).setBackgroundResource(R.drawable.tag_grey)
        findViewById<TextView>(R.id.tvError).setBackgroundResource(R.drawable.tag_grey)
        findViewById<TextView>(R.id.tvHelp).setBackgroundResource(R.drawable.tag_grey)
    }


    private fun submit() {
        // Only an empty field is rejected, so text made of spaces alone still gets sent.
        if (findViewById<EditText>(R.id.etContent).text.toString().isEmpty()) {
            toast("请输入反馈内容")
            return
        }
        // transportDocumentUrl is still null if no image was picked, or if the upload has not
        // finished or has failed (which also empties the grid); it is sent as is.
        addDisposables(RetrofitManager.apiOrderHelper
                .feedback(findViewById<EditText>(R.id.etContent).text.toString(), transportDocumentUrl, type = type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t -> showResult(t) }, { t ->
                    t.printStackTrace()
                    toast(DataServer.NETWORK_ERROR)
                }))
        // Logs the values as read right after subscribing; the request itself runs on the IO
        // scheduler.
        Log.d("TAG", "content->" + findViewById<EditText>(R.id.etContent).text.toString()+"+\n\r"
                +",imgUrl-->"+transportDocumentUrl.toString()+"+\n\r"
                +"type-->"+ type)
    }

    private fun showResult(model: CommonModel) {
        // A code of 1 means success: the dialog's button closes the screen. Any other code shows
        // the server's message and keeps the screen open, so the user can submit again.
        if (model.code == 1) {
            DialogUtil.showTipDialog(this, "提交成功!", "我知道了") {
                finish()
            }
        } else toast(model.message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a pending upload, so its callbacks no longer run on this screen, before
        // the cache files it reads are deleted.
        uploadRequest?.dispose()
        PictureFileUtils.deleteAllCacheDirFile(this)
    }
}
