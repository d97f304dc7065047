/*
 * Shared base for the app's activities. It registers each activity with AppManager on creation and
 * removes it on destruction. It also collects RxJava subscriptions so they are cleared when the
 * activity is destroyed. Subclasses pass their subscriptions to addDisposables and use the lazy
 * loading dialogs, toast helpers, keyboard, status bar, navigation and dialing helpers. The user
 * token and the four push flags are read and written through SPUtils delegates keyed by their own
 * names, with the defaults shown.
 */
package com.jaltelio.site_client.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.jaltelio.common_library.utils.AppManager
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.site_client.MyApplication
import com.jaltelio.site_client.utils.DataServer
import com.jaltelio.site_client.utils.SPUtils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseActivity : AppCompatActivity() {

    val loadingDialog by lazy { DialogUtil.loadingDialog(this) }

    val loadingTextDialog by lazy { DialogUtil.loadingTextDialog(this, "请求中...") }


    /**
     * Reads and writes go through the SPUtils delegate with this key and default.
     */
    var USER_TOKEN: String by SPUtils("USER_TOKEN", "")

    var PUSH_OVER_SPEED: Boolean by SPUtils("PUSH_OVER_SPEED", true)

    var PUSH_OFF_COURSE: Boolean by SPUtils("PUSH_OFF_COURSE", true)

    var PUSH_SPRINKLING: Boolean by SPUtils("PUSH_SPRINKLING", true)

    var PUSH_STEALING: Boolean by SPUtils("PUSH_STEALING", true)

    /**
     * 用于绑定当前页面的rxjava
     */
    private val mCompositeDisposable by lazy { CompositeDisposable() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("ok", "当前启动的Activity名称为: ${javaClass.simpleName}")
        AppManager.addActivity(this)
    }

    /**
     * A null subscription is ignored. Every added one is cleared in onDestroy, so a late result
     * cannot reach the views of a destroyed activity.
     */
    fun addDisposables(subscribe: Disposable?) {
        subscribe?.let { mCompositeDisposable.add(it) }
    }

    /**
     * clear cancels every collected subscription and leaves the container reusable; the activity
     * is then removed from AppManager.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!mCompositeDisposable.isDisposed) {
            mCompositeDisposable.clear()
        }
        if (loadingDialog.isShowing)
            loadingDialog.dismiss()
        AppManager.removeActivity(this)
    }

    /**
     * Extension that any subclass can call on any value; the value's toString text is shown, so a
     * string literal shows itself. The application context is used, so the toast does not hold
     * this activity. The Toast is returned so the caller can cancel it.
     */
    fun Any.toast(duration: Int = Toast.LENGTH_SHORT): Toast {
        val toast = Toast.makeText(MyApplication.instance, toString(), duration)
        toast.show()
        return toast
    }

    fun toast(msg: CharSequence?) = Toast.makeText(MyApplication.instance, msg, Toast.LENGTH_SHORT).show()

    /** A request got no answer (no network, a timeout, a server error): its loading dialog closes and the user is told. */
    fun requestFailed(e: Throwable) {
        e.printStackTrace()
        loadingDialog.dismiss()
        toast(DataServer.NETWORK_ERROR)
    }

    fun closeInputKeyboard(view: View) {
        val manager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        //隐藏键盘
        manager.hideSoftInputFromWindow(view.windowToken, 0)

    }

    /**
     * Runs only on API 21 and above, where content is laid out behind a transparent status bar;
     * older versions are left unchanged.
     */
    open fun setStatusBar() {
        val window = this.window

        //设置沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //取消设置透明状态栏，使 ContentView 内容不再覆盖状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            //设置全屏页面，页面内容会填充系统栏所在空间。可以叠加其它 flag 使用
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Each call adds a listener that stays registered and runs on every layout pass. It scrolls
     * needToScrollView up by the height hidden at the bottom of the window. For example, a screen
     * of 1920 with a visible frame bottom of 1120 gives a scroll of 800; with no keyboard the
     * bottom is 1920 and the scroll returns to 0.
     */
    open fun controlKeyboardLayout(root: View, needToScrollView: View) {
        root.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // Reused on every layout pass instead of allocating a new Rect.
            private val r = Rect()
            override fun onGlobalLayout() {
                //获取当前界面可视部分
                window.decorView.getWindowVisibleDisplayFrame(r)
                //获取屏幕的高度
                val screenHeight = window.decorView.rootView.height
                //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 高度为0 键盘弹出的时候为 一个正数
                val heightDifference = screenHeight - r.bottom
                needToScrollView.scrollTo(0, heightDifference)
            }
        })
    }

    /**
     * Starts the given activity with no transition animation; this activity stays on the stack.
     */
    fun forward(clazz: Class<*>) {
        startActivity(Intent(this, clazz))
        overridePendingTransition(0, 0)
    }

    /**
     * A null or empty number does nothing. ACTION_DIAL opens the dialer with the number filled in
     * and does not place the call.
     */
    fun callPhone(phone: String?) {
        if (phone.isNullOrEmpty()) return
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }
}
