/*
 * Base dialog fragment that pins a subclass-supplied layout to the bottom of the screen at full
 * width, inset by the side and bottom margins. The user can drag it downward to dismiss it.
 * onCreateView sets up the window and registers the fragment as the touch listener, and onTouch
 * then tracks the drag across DOWN, MOVE and UP using lastY and offsetY.
 */
package com.jaltelio.common_library.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.jaltelio.common_library.R
import com.jaltelio.common_library.utils.AnimatorUtils

/**
 * Bottom DialogFragment
 */
abstract class BaseBottomDialogFragment(private val leftRightMargin: Int, private val bottomMargin: Int) : DialogFragment(),View.OnTouchListener {
    abstract fun getLayoutRes(): Int
    private var lastY: Int = 0
    private var offsetY: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        if (null != dialog) {
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //这个dialog就是你给上面onCreate的那个
        if (null != dialog) {
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        val window = dialog?.window
        // Side padding on the decor view, together with MATCH_PARENT width, produces the left and
        // right margins.
        window?.decorView?.setPadding(leftRightMargin, 0, leftRightMargin, 0)
        val params = window?.attributes
        params?.width=ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params?.gravity = android.view.Gravity.BOTTOM    //固定在底部
        params?.windowAnimations=R.style.BottomDialogAnimation
        params?.dimAmount=0f;
        // With BOTTOM gravity, y lifts the window up from the bottom edge by bottomMargin.
        params?.y=bottomMargin
        window?.attributes = params
        val view: View? = inflater.inflate(getLayoutRes(), null, false)
        view?.setOnTouchListener (this)
        return view
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val rawY = event.rawY.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> lastY = rawY
            //当触摸移动的时候 管理dialog上下滑动
            MotionEvent.ACTION_MOVE -> {
                // The offset is measured from the DOWN position in raw screen coordinates, so it
                // stays steady while the view itself is translated.
                offsetY=rawY - lastY
                if (offsetY > 0) //限定范围 只能向下滑动
                    AnimatorUtils.setTranslationY(view, offsetY.toFloat())
            }
            //手指抬起的时候
            MotionEvent.ACTION_UP -> {
                // Example: for a view 600 px tall the threshold is 200, so releasing after a 150
                // px drag snaps back, and after 250 px it dismisses.
                if (offsetY>0) {
                    //如果滑动距离小于dialog的3分之1,回到手势按下之前的状态
                    if (offsetY < view.height / 3) AnimatorUtils.setTranslationY(view, 0F)
                    else dismiss()
                }
            }
        }
        // Consuming every event, including DOWN, keeps the MOVE and UP events coming to this
        // listener.
        return true
    }
}
