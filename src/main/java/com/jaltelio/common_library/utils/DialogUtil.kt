/*
 * Builds and shows Android dialogs from layout resources: yes/no prompts, tip prompts, loading
 * spinners, an update prompt, a privacy prompt, and single- and multi-choice pickers. Each
 * function creates a new Dialog with a style, sets a layout, finds its views by id, fills in the
 * text, and wires click listeners that call the caller's lambda and then dismiss. All but the two
 * loading builders show the dialog before returning it. The returned Dialog is the caller's handle
 * for closing it later. The pickers report the chosen text through
 * DismissListener.onDismissDialog.
 */
package com.jaltelio.common_library.utils

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.common_library.R
import com.jaltelio.common_library.adapter.MultipleOptionAdapter
import com.jaltelio.common_library.adapter.SingleOptionAdapter
import com.jaltelio.common_library.interfaces.DismissListener

/**
 * <p>Description: 通用弹窗</p>
 *
 */
object DialogUtil {

    /**
     * 无标题弹窗
     * context 上下文
     * content 内容
     * confirm 确认text
     * cancel 取消text
     * onConfirmClick 点击确认
     * onCancelClick 点击取消
     */
    fun showNoTitleDialog(
        context: Context,
        content: String,
        confirm: String,
        cancel: String,
        onConfirmClick: () -> Unit,
        onCancelClick: () -> Unit
    ): Dialog? {
        val dialog = Dialog(context, R.style.dialog)
        dialog.setContentView(R.layout.dialog_no_title)
        // Because the dialog cannot be cancelled, back presses and outside touches do nothing, so
        // one of the two buttons below is the only way to close it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val tvContent = dialog.findViewById<TextView>(R.id.content)
        val tvCancel = dialog.findViewById<TextView>(R.id.btn_cancel)
        val tvConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)
        tvContent.text = content
        tvConfirm.text = confirm
        tvCancel.text = cancel
        // The callback runs before dismiss, so if onConfirmClick throws, dismiss is never reached
        // and the dialog stays open.
        tvConfirm.setOnClickListener {
            onConfirmClick.invoke()
            dialog.dismiss()
        }
        tvCancel.setOnClickListener {
            onCancelClick.invoke()
            dialog.dismiss()
        }
        dialog.show()
        return dialog
    }

    /**
     * 显示提示弹窗
     * content 提示内容
     * confirm 确认text
     * onConfirmClick 点击确认
     */
    fun showTipDialog(
        context: Context?,
        content: String,
        confirm: String,
        onConfirmClick: (() -> Unit)?
    ): Dialog? {
        // With a null context nothing is shown and null is returned, so callers must handle a null
        // result.
        if (context == null) return null
        val dialog = Dialog(context, R.style.dialog2)
        dialog.setContentView(R.layout.dialog_tip)
        // Back presses and outside touches close this dialog without calling onConfirmClick.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        val tvContent = dialog.findViewById<TextView>(R.id.content)
        val tvConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)
        tvContent.text = content
        tvConfirm.text = confirm
        tvConfirm.setOnClickListener {
            onConfirmClick?.invoke()
            dialog.dismiss()
        }
        dialog.show()
        return dialog
    }

    /**
     * 显示提示弹窗
     * content 提示内容
     * confirm 确认text
     * onConfirmClick 点击确认
     * onDismissListener 关闭监听
     */
    fun showTipDialog(
        context: Context?,
        content: String,
        confirm: String,
        onConfirmClick: (() -> Unit)?,
        onDismissListener: (() -> Unit)?
    ): Dialog? {
        if (context == null) return null
        val dialog = Dialog(context, R.style.dialog2)
        dialog.setContentView(R.layout.dialog_tip)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        val tvContent = dialog.findViewById<TextView>(R.id.content)
        val tvConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)
        // This fires on every close: after a confirm tap (following onConfirmClick), and also on a
        // back press or an outside touch.
        dialog.setOnDismissListener {
            onDismissListener?.invoke()
        }
        tvContent.text = content
        tvConfirm.text = confirm
        tvConfirm.setOnClickListener {
            onConfirmClick?.invoke()
            dialog.dismiss()
        }
        dialog.show()
        return dialog
    }

    /**
     * 带文字的loading
     * tip 提示内容
     */
    fun loadingTextDialog(context: Context, tip: String): Dialog {
        // The loading dialog is returned without being shown; the caller must call show() and
        // later dismiss() it.
        val dialog = Dialog(context, R.style.dialog2)
        dialog.setContentView(R.layout.dialog_loading_text)
        val tvContent = dialog.findViewById<TextView>(R.id.content)
        tvContent.text = tip
        dialog.setCancelable(true)
        // A back press can still close the spinner, but touches outside it cannot.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * 不带文字的loading
     */
    fun loadingDialog(context: Context): Dialog {
        val dialog = Dialog(context, R.style.dialog2)
        dialog.setContentView(R.layout.dialog_loading)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * 版本更新弹窗
     * content 提示内容
     * confirm 确认text
     * onConfirmClick 点击确认
     */
    fun showUpdateDialog(
        context: Context,
        content: String,
        confirm: String,
        onConfirmClick: () -> Unit
    ): Dialog {
        val dialog = Dialog(context, R.style.dialog)
        dialog.setContentView(R.layout.dialog_update)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        val tvDesc = dialog.findViewById<TextView>(R.id.tv_desc)
        val tvCancel = dialog.findViewById<TextView>(R.id.btn_cancel)
        val tvConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)
        tvDesc.text = content
        tvConfirm.text = confirm
        tvConfirm.setOnClickListener {
            onConfirmClick.invoke()
            dialog.dismiss()
        }
        // Cancel only dismisses; there is no cancel callback, and back presses or outside touches
        // close the dialog the same way.
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
        return dialog
    }

    /**
     * 隐私协议弹窗
     * onConfirmClick 点击确认
     * onAllClick 点击查看全部
     * onCancelClick 点击取消
     */
    fun showPrivacyAgreementDialog(
        context: Context,
        onConfirmClick: () -> Unit,
        onAllClick: () -> Unit,
        onCancelClick: () -> Unit
    ): Dialog {
        val dialog = Dialog(context, R.style.dialog)
        dialog.setContentView(R.layout.dialog_privacy_agreement)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        val tvAll = dialog.findViewById<TextView>(R.id.tv_all)
        val tvCancel = dialog.findViewById<TextView>(R.id.btn_cancel)
        val tvConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)
        // Tapping "all" does not dismiss, so the dialog stays open while onAllClick runs.
        tvAll.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onAllClick.invoke()
            }
        })
        tvConfirm.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onConfirmClick.invoke()
                dialog.dismiss()
            }
        })
        // Since the dialog is cancelable, a back press or outside touch closes it without calling
        // onCancelClick.
        tvCancel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onCancelClick.invoke()
                dialog.dismiss()
            }
        })
        dialog.show()
        return dialog
    }

    /**
     * 单选弹窗，选中一项即关闭，关闭时回调当前选中值
     */
    fun showSingleOptionDialog(
        context: Context,
        optionList: ArrayList<String>,
        optionValue: String?,
        preStr: String?,
        dismissListener: DismissListener?,
    ): Dialog {
        // Both listeners capture the current choice held here. It starts as optionValue, so
        // closing without a pick reports the original value, which may be null.
        var value = optionValue
        val dialog = Dialog(context, R.style.dialog)
        dialog.setContentView(R.layout.dialog_single_options)
        val params = dialog.window?.attributes
        // The window width is the screen width minus ScreenUtils.dpToPx(16f). For example, if
        // getScreenWidth returns 1080 and dpToPx returns 48, the width is 1032.
        params?.width = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(16f)
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The edited attributes are assigned back to the window so the new size takes effect.
        dialog.window?.attributes = params
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = SingleOptionAdapter(optionList, optionValue, preStr)
        // This fires on every close path (item tap, back press, outside touch), so the listener
        // always receives value, whether changed or not.
        dialog.setOnDismissListener {
            dismissListener?.onDismissDialog(value)
            dialog.dismiss()
        }
        // value is updated before dismiss, so the dismiss listener reports the tapped option
        // rather than the old one.
        adapter.setOnItemClickListener { _, _, position ->
            value = optionList[position]
            adapter.setOptionValue(value)
            dialog.dismiss()
        }
        recyclerView.adapter = adapter
        dialog.show()
        return dialog
    }

    /**
     * 多选弹窗，确认时选中项超过maxItemCount则提示overItemCountTip
     */
    fun showMultipleOptionDialog(
        context: Context,
        maxItemCount: Int,
        overItemCountTip:String,
        optionList: ArrayList<String>,
        optionValue: String,
        dismissListener: DismissListener?,
    ): Dialog {
        val dialog = Dialog(context, R.style.dialog)
        dialog.setContentView(R.layout.dialog_mutiple_options)
        val params = dialog.window?.attributes
        params?.width = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(16f)
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window?.attributes = params
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        val tvCancel = dialog.findViewById<TextView>(R.id.btn_cancel)
        val tvConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)
        // The stored value is split with StringUtils.stringToList. Empty entries and entries equal
        // to "无" are dropped, so they are never preselected.
        val storedValues = StringUtils.stringToList(optionValue)
        val selectedValues = ArrayList<String>()
        storedValues.forEach {
            if (it.isNotEmpty() && it != "无"){
                selectedValues.add(it)
            }
        }
        val adapter = MultipleOptionAdapter(optionList, selectedValues)
        // Each tap toggles one option in selectedValues. This is the same list the adapter
        // received, and the adapter is told about the new selection.
        adapter.setOnItemClickListener { _, _, position ->
            if (selectedValues.contains(optionList[position])){
                selectedValues.remove(optionList[position])
            }else{
                selectedValues.add(optionList[position])
            }
            adapter.setOptionValue(selectedValues)
        }
        recyclerView.adapter = adapter
        tvConfirm.setOnClickListener {
            // Only a count strictly above maxItemCount is refused. For example, with maxItemCount
            // 3, four selections show the toast and keep the dialog open, while three are
            // accepted.
            if (selectedValues.size > maxItemCount){
                Toast.makeText(context,overItemCountTip,Toast.LENGTH_SHORT).show()
            }else{
                // The selections are joined with StringUtils.listToString and delivered to the
                // listener. Cancel, back presses and outside touches deliver nothing, unlike the
                // single-option picker.
                val chosenItems = StringUtils.listToString(selectedValues)
                dismissListener?.onDismissDialog(chosenItems)
                dialog.dismiss()
            }
        }
        // Cancel drops the toggles without calling dismissListener, so the caller keeps its
        // previous value.
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
        return dialog
    }

}
