/*
 * A bottom dialog fragment built with 5 dp converted to pixels and the caller's bottom margin,
 * whose click handler dismisses the dialog for both the sure and the close view. A ResultCallBack
 * taking begin, end and display time strings can be stored through its setter.
 */
package com.jaltelio.site_client.dialog

import android.os.Bundle
import android.view.View
import com.jaltelio.common_library.base.BaseBottomDialogFragment
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.site_client.R

class PicturePickView(bottomMargin: Int) :
    BaseBottomDialogFragment(ScreenUtils.dpToPx(5), bottomMargin), View.OnClickListener {

    override fun getLayoutRes(): Int =
        R.layout.piture_pick_view

    private var resultCallBack: ResultCallBack? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {

    }

    override fun onClick(v: View?) {
        // A null view or any id other than sure and close falls through with no action.
        when (v?.id) {
            R.id.sure -> {
                onSureClick()
            }

            R.id.close -> {
                this.dismiss()
            }
        }
    }

    private fun onSureClick() {
        this@PicturePickView.dismiss()
    }


    interface ResultCallBack {
        fun onResultSure(beginTime: String, endTime: String, showTime: String)

    }

    fun setResultCallBack(resultCallBack: ResultCallBack) {
        this.resultCallBack = resultCallBack
    }


}
