/*
 * Shared base for fragments: it shows toasts through the application instance, hides the soft
 * keyboard, opens the dialer and starts activities without transition animation. It also gathers
 * RxJava subscriptions that subclasses register via addDisposables, which onDestroy then clears.
 */
package com.jaltelio.site_client.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.jaltelio.site_client.MyApplication

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseFragment : Fragment() {

    private val mCompositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Extension form: toasts any value's toString() and returns the Toast already shown.
     */
    fun Any.toast(duration: Int = Toast.LENGTH_SHORT): Toast =
            Toast.makeText(MyApplication.instance, toString(), duration).apply { show() }

    fun toast(msg: CharSequence?) = Toast.makeText(MyApplication.instance, msg, Toast.LENGTH_SHORT).show()

    fun closeInputKeyboard(view: View) {
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun callPhone(phone: String) {
        // An empty phone string launches nothing.
        if (TextUtils.isEmpty(phone)) return
        // ACTION_DIAL only fills in the dialer; the user still places the call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    fun forward(clazz: Class<*>) {
        startActivity(Intent(context, clazz))
        // Passing 0 for both animations suppresses the transition.
        activity?.overridePendingTransition(0, 0)
    }

    fun addDisposables(subscribe: Disposable?) {
        // Null subscriptions are silently ignored.
        if (subscribe != null) mCompositeDisposable.add(subscribe)
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() disposes every added subscription but leaves the container usable, unlike
        // dispose().
        if (!mCompositeDisposable.isDisposed) mCompositeDisposable.clear()
    }
}
