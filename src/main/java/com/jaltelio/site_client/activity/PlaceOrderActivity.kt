/*
 * Collects a concrete order from a site user and submits it to the server. The header shows
 * enterprise, build unit, site name and address from DataServer session values. Each option field
 * loads its choices from the server on the first tap through getOptionParams and showParamsResult,
 * then caches them and opens showSingleOption or showMultipleOption, which write the choice back
 * into the field's label. createOrder later reads those labels, plus mGrade, the edit texts and
 * the two checkboxes, checks them, builds an AddOrderBody and posts it. The address label can be
 * replaced by a place returned from SearchPlaceActivity.
 */
package com.jaltelio.site_client.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton

import com.jaltelio.common_library.interfaces.DismissListener
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.dialog.TimePickView
import com.jaltelio.site_client.model.request.AddOrderBody
import com.jaltelio.site_client.model.response.CommonModel
import com.jaltelio.site_client.model.response.ParamsModel
import com.jaltelio.site_client.network.ExceptionHandler
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.jaltelio.common_library.interfaces.MyTextWatcher

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_place_order.*

import java.text.SimpleDateFormat
import java.util.Date

/**
 * The activity is the listener for every clickable view and both checkboxes, so each registered id
 * needs a branch in onClick or onCheckedChanged to have any effect.
 */
class PlaceOrderActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Holds the bare grade value chosen in the dialog, while tvGrade shows it with a "C" prefix;
     * createOrder sends this value, not the label.
     */
    private var mGrade: String? = null
    /**
     * Each option list starts empty, and onClick treats an empty list as "not loaded yet" and
     * fetches instead of opening the dialog. If the server returns no entries, the list stays
     * empty, so every tap on that field fetches again.
     */
    private val mGradeOptions:ArrayList<String> = ArrayList()
    private val mSlumpOptions:ArrayList<String> = ArrayList()
    private val mConstructTypeOptions:ArrayList<String> = ArrayList()
    private val mSpecialConcreteOptions:ArrayList<String> = ArrayList()
    private val mFibreOptions:ArrayList<String> = ArrayList()
    private val mExpansiveOptions:ArrayList<String> = ArrayList()
    private val mImperviousLevelOptions:ArrayList<String> = ArrayList()
    private val mEarlyStrengthOptions:ArrayList<String> = ArrayList()
    private val mRefuseLapOptions:ArrayList<String> = ArrayList()
    private val mOtherTypeOptions:ArrayList<String> = ArrayList()
    private val mStartIntervalOptions:ArrayList<String> = ArrayList()

    /**
     * Only sets the layout and wires the views; option lists are not loaded here but on the first
     * tap of each field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_order)
        initView()
    }

    /**
     * The header labels are filled once from DataServer and are not refreshed later. The address
     * label is the one exception, because onActivityResult can overwrite it.
     */
    private fun initView() {
        tvTitle.text = "下单"
        tvEnterprise.text = DataServer.mUserEnterpriseName
        tvBuildUnit.text = DataServer.mUserBuildUnit
        tvProjectName.text = DataServer.mUserSiteName
        tvAddress.text = DataServer.mUserSiteAddress

        // Every view below shares this one listener, so a new clickable view also needs its id
        // added to onClick.
        imgBack.setOnClickListener(this)
        tvConstructTime.setOnClickListener(this)
        btnCreateOrder.setOnClickListener(this)
        imgInfo.setOnClickListener(this)
        imgLocation.setOnClickListener(this)
        cbSpecial.setOnCheckedChangeListener(this)
        cbData.setOnCheckedChangeListener(this)
        tvGrade.setOnClickListener(this)
        tvSlump.setOnClickListener(this)
        tvConstructType.setOnClickListener(this)
        tvFibre.setOnClickListener(this)
        tvExpansive.setOnClickListener(this)
        tvImperviousLevel.setOnClickListener(this)
        tvRefuseLap.setOnClickListener(this)
        tvEarlyStrength.setOnClickListener(this)
        tvOtherType.setOnClickListener(this)
        tvSpecialConcrete.setOnClickListener(this)
        tvStartInterval.setOnClickListener(this)
        layConstructLocation.setOnClickListener(this)
        layCubeCount.setOnClickListener(this)
        rlRemark.setOnClickListener(this)
        // Both the row containers and the edit texts inside them are registered, so a tap anywhere
        // on the row focuses the field and puts the cursor at the end.
        etConstructLocation.setOnClickListener(this)
        etCubeCount.setOnClickListener(this)
        etRemark.setOnClickListener(this)
        // Keeps the remark length counter in tvNum in step with the text.
        etRemark.addTextChangedListener(watcher)
    }

    /**
     * The option string is both the server query key and the branch key in showParamsResult, so
     * the spellings must match exactly, including "construcType". The loading dialog is dismissed
     * in the completion action, or in the error consumer when the request fails.
     */
    private fun getOptionParams(option: String) {
        loadingDialog.show()
        // The request runs on the io scheduler and the result is delivered on the main thread, so
        // showParamsResult can update views directly.
        addDisposables(RetrofitManager.apiOrderHelper
                .getParamsList(DataServer.mUserEnterpriseId, option)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { showParamsResult(it,option) },
                        Consumer<Throwable> { requestFailed(it) },
                        Action { loadingDialog.dismiss() })
        )
    }

    /**
     * A code of 1 counts as success. The matching cache is then filled with each entry's dictValue
     * and its dialog opens at once, so the first tap loads and shows the list in one step. Any
     * other code shows the server message in a toast and leaves the cache empty, so the next tap
     * retries. An option string with no branch here is ignored.
     */
    private fun showParamsResult(result: ParamsModel, option: String?) {
        if (result.code == 1) {
            when (option) {
                "grade" -> {
                    result.list.forEach {
                        mGradeOptions.add(it.dictValue)
                    }
                    // Grade passes mGrade rather than tvGrade's text, because the label carries the
                    // "C" prefix and would not match a list entry.
                    showSingleOption("grade",mGradeOptions,mGrade)
                }
                "slump" ->{
                    result.list.forEach {
                        mSlumpOptions.add(it.dictValue)
                    }
                    // Non-grade fields pass their current label text as the value to preselect,
                    // because those labels hold the raw chosen value.
                    showSingleOption("slump",mSlumpOptions,tvSlump.text.toString())
                }
                "construcType" ->{
                    result.list.forEach {
                        mConstructTypeOptions.add(it.dictValue)
                    }
                    // Construct type and other type go to the multi-select dialog, while the other
                    // fields use single choice.
                    showMultipleOption("construcType",mConstructTypeOptions,tvConstructType.text.toString())
                }
                "fibre" ->{
                    result.list.forEach {
                        mFibreOptions.add(it.dictValue)
                    }
                    showSingleOption("fibre",mFibreOptions,tvFibre.text.toString())
                }
                "expansive" ->{
                    result.list.forEach {
                        mExpansiveOptions.add(it.dictValue)
                    }
                    showSingleOption("expansive",mExpansiveOptions,tvExpansive.text.toString())
                }
                "imperviousLevel" ->{
                    result.list.forEach {
                        mImperviousLevelOptions.add(it.dictValue)
                    }
                    showSingleOption("imperviousLevel",mImperviousLevelOptions,tvImperviousLevel.text.toString())
                }
                "refuseLap" ->{
                    result.list.forEach {
                        mRefuseLapOptions.add(it.dictValue)
                    }
                    showSingleOption("refuseLap",mRefuseLapOptions,tvRefuseLap.text.toString())
                }
                "earlyStrength" ->{
                    result.list.forEach {
                        mEarlyStrengthOptions.add(it.dictValue)
                    }
                    showSingleOption("earlyStrength",mEarlyStrengthOptions,tvEarlyStrength.text.toString())
                }
                "otherType" ->{
                    result.list.forEach {
                        mOtherTypeOptions.add(it.dictValue)
                    }
                    showMultipleOption("otherType",mOtherTypeOptions,tvOtherType.text.toString())
                }
                "specialConcrete" ->{
                    result.list.forEach {
                        mSpecialConcreteOptions.add(it.dictValue)
                    }
                    showSingleOption("specialConcrete",mSpecialConcreteOptions,tvSpecialConcrete.text.toString())
                }
                "startInterval" ->{
                    result.list.forEach {
                        mStartIntervalOptions.add(it.dictValue)
                    }
                    showSingleOption("startInterval",mStartIntervalOptions,tvStartInterval.text.toString())
                }
            }
        }else{
            toast(result.message)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Address picked in SearchPlaceActivity
        if (requestCode == 100 && resultCode == 101 && data != null) {
            val selectAddress = data.getStringExtra("address")
            data.getStringExtra("lat")
            data.getStringExtra("lng")
            // Only the address string is shown. createOrder sends tvAddress's text, so a picked
            // place replaces the DataServer site address in the order.
            tvAddress.text = selectAddress
        }
    }


    /**
     * A tap that ViewUtil.isFastClick() reports as too fast is dropped before anything else runs.
     */
    override fun onClick(v: View?) {
        if (ViewUtil.isFastClick()) return
        // All three edit texts lose focus first, so a tap on any option field ends text entry. The
        // row branches below then re-request focus only for their own field.
        etConstructLocation.clearFocus()
        etCubeCount.clearFocus()
        etRemark.clearFocus()

        when (v?.id) {
            R.id.imgBack -> onBackPressed()
            // Passing the text length to setSelection puts the cursor after the last character.
            // For example, a location of 6 characters leaves the cursor at index 6.
            R.id.layConstructLocation, R.id.etConstructLocation -> {
                etConstructLocation.requestFocus()
                etConstructLocation.setSelection(etConstructLocation.text.toString().length)
            }
            R.id.layCubeCount, R.id.etCubeCount -> {
                etCubeCount.requestFocus()
                etCubeCount.setSelection(etCubeCount.text.toString().length)
            }
            R.id.rlRemark, R.id.etRemark -> {
                etRemark.requestFocus()
                etRemark.setSelection(etRemark.text.toString().length)
            }
            R.id.tvGrade -> {
                etCubeCount.clearFocus()
                // This is the same for each option field: an empty cache triggers a fetch, which
                // opens the dialog when it succeeds, and a filled cache reopens the dialog with
                // the cached list and the current value preselected.
                if (mGradeOptions.isEmpty()){
                    getOptionParams("grade")
                }else {
                    showSingleOption("grade",mGradeOptions,mGrade)
                }
            }
            R.id.tvSlump ->{
                if (mSlumpOptions.isEmpty()){
                    getOptionParams("slump")
                }else {
                    showSingleOption("slump",mSlumpOptions,tvSlump.text.toString())
                }
            }
            R.id.tvConstructType ->{
                if (mConstructTypeOptions.isEmpty()){
                    getOptionParams("construcType")
                }else {
                    showMultipleOption("construcType",mConstructTypeOptions,tvConstructType.text.toString())
                }
            }
            R.id.tvConstructTime ->{
                pickTime()
            }
            R.id.imgInfo ->{
                // Overwrites whatever the user typed with the logged-in user's nickname and phone
                // from DataServer.
                etContact.setText(DataServer.mUserNickName)
                etContactPhone.setText(DataServer.mUserPhone)
            }
            R.id.tvFibre ->{
                if (mFibreOptions.isEmpty()){
                    getOptionParams("fibre")
                }else {
                    showSingleOption("fibre",mFibreOptions,tvFibre.text.toString())
                }
            }
            R.id.tvExpansive ->{
                if (mExpansiveOptions.isEmpty()){
                    getOptionParams("expansive")
                }else {
                    showSingleOption("expansive",mExpansiveOptions,tvExpansive.text.toString())
                }
            }
            R.id.tvImperviousLevel ->{
                if (mImperviousLevelOptions.isEmpty()){
                    getOptionParams("imperviousLevel")
                }else {
                    showSingleOption("imperviousLevel",mImperviousLevelOptions,tvImperviousLevel.text.toString())
                }
            }
            R.id.tvRefuseLap ->{
                if (mRefuseLapOptions.isEmpty()){
                    getOptionParams("refuseLap")
                }else {
                    showSingleOption("refuseLap",mRefuseLapOptions,tvRefuseLap.text.toString())
                }
            }
            R.id.tvEarlyStrength ->{
                if (mEarlyStrengthOptions.isEmpty()){
                    getOptionParams("earlyStrength")
                }else {
                    showSingleOption("earlyStrength",mEarlyStrengthOptions,tvEarlyStrength.text.toString())
                }
            }
            R.id.tvOtherType ->{
                if (mOtherTypeOptions.isEmpty()){
                    getOptionParams("otherType")
                }else {
                    showMultipleOption("otherType",mOtherTypeOptions,tvOtherType.text.toString())
                }
            }
            R.id.tvSpecialConcrete ->{
                if (mSpecialConcreteOptions.isEmpty()){
                    getOptionParams("specialConcrete")
                }else {
                    showSingleOption("specialConcrete",mSpecialConcreteOptions,tvSpecialConcrete.text.toString())
                }
            }
            R.id.tvStartInterval ->{
                if (mStartIntervalOptions.isEmpty()){
                    getOptionParams("startInterval")
                }else {
                    showSingleOption("startInterval",mStartIntervalOptions,tvStartInterval.text.toString())
                }
            }
            R.id.btnCreateOrder -> createOrder()
            R.id.imgLocation -> onLocation()
        }
    }

    /**
     * The dialog gets the list, the value to preselect, and a fourth argument that is "C" for
     * grade and empty for every other field. On dismiss, the returned value is routed by the same
     * option string the caller passed, so the strings here must match those used in onClick and
     * showParamsResult. The grade branch also updates mGrade and adds the "C" prefix to the label.
     */
    private fun showSingleOption(option: String, list: ArrayList<String>, nowValue:String?) {
        DialogUtil.showSingleOptionDialog(this,list,nowValue,if (option == "grade") "C" else "",object : DismissListener{
            override fun onDismissDialog(value: String?) {
                when(option){
                    "grade" -> {
                        mGrade = value
                        tvGrade.text = "C${mGrade}"
                    }
                    "slump" -> tvSlump.text = value
                    "fibre" -> tvFibre.text = value
                    "expansive" -> tvExpansive.text = value
                    "imperviousLevel" -> tvImperviousLevel.text = value
                    "refuseLap" -> tvRefuseLap.text = value
                    "earlyStrength" -> tvEarlyStrength.text = value
                    "otherType" -> tvOtherType.text = value
                    "specialConcrete" -> tvSpecialConcrete.text = value
                    "startInterval" -> tvStartInterval.text = value
                }
            }

        })
    }

    /**
     * The integer argument caps how many entries can be checked: 2 for construct type, matching
     * its prompt text, and 100 for other type. The current label text is passed as checkedValues,
     * so reopening the dialog restores earlier choices. An empty or null result for other type
     * sets the label to "无" instead of leaving it blank.
     */
    private fun showMultipleOption(option:String,list: ArrayList<String>, checkedValues:String){
        when(option){
            "construcType" -> {
                DialogUtil.showMultipleOptionDialog(this, 2,
                        "最多可选择两种浇筑方式",list, checkedValues, object : DismissListener {
                    override fun onDismissDialog(value: String?) {
                        tvConstructType.text = value
                    }
                })
            }
            "otherType" -> {
                DialogUtil.showMultipleOptionDialog(this, 100,
                        "",list, checkedValues, object : DismissListener {
                    override fun onDismissDialog(value: String?) {
                        if (value.isNullOrEmpty()) tvOtherType.text = "无"
                        else tvOtherType.text = value
                    }
                })
            }
        }
    }

    /**
     * A new picker is created on every tap. Its confirmed result string goes straight into
     * tvConstructTime, which createOrder later uses both for the past-time check and as the
     * order's time.
     */
    private fun pickTime() {
        val timePicker = TimePickView(0)
        timePicker.setResultCallBack(object : TimePickView.ResultCallBack {
            override fun onResultSure(result: String) {
                tvConstructTime.text = result
            }
        })
        timePicker.show(supportFragmentManager, "time")
    }

    /**
     * Checks run in a fixed order: time, time not in the past, location, grade label, cube count,
     * slump, construct type, contact and phone. The first failure shows its toast and stops, so
     * only one problem is reported per tap. Optional fields such as fibre or remark are not
     * checked.
     */
    private fun createOrder() {
        if (tvConstructTime.text.toString().isEmpty()) {
            toast("请选择浇筑时间")
            return
        }

        // The current time is formatted as "yyyy-MM-dd HH:mm:ss" and passed as the end argument of
        // TimeUtils.isStartSmallerThanEnd. A chosen time an hour before now counts as start
        // smaller than end, so the order is rejected.
        val pattern = "yyyy-MM-dd HH:mm:ss"
        val simpleDateFormat = SimpleDateFormat(pattern)
        val date = Date()
        val nowTime = simpleDateFormat.format(date)
        if (TimeUtils.isStartSmallerThanEnd(tvConstructTime.text.toString(), nowTime)) {
            toast("请选择合理的浇筑时间")
            return
        }

        if (etConstructLocation.text.toString().isEmpty()) {
            toast("请输入浇筑部位")
            return
        }

        // Checks the label rather than mGrade; the label only gets text when a grade is picked in
        // the dialog.
        if (tvGrade.text.toString().isEmpty()) {
            toast("请输入标号")
            return
        }

        if (etCubeCount.text.toString().isEmpty()) {
            toast("请输入方量")
            return
        }

        if (tvSlump.text.toString().isEmpty()) {
            toast("请选择坍落度")
            return
        }

        if (tvConstructType.text.toString().isEmpty()) {
            toast("请选择浇筑方式")
            return
        }

        if (etContact.text.toString().isEmpty()) {
            toast("请输入联系人")
            return
        }

        if (etContactPhone.text.toString().isEmpty()) {
            toast("请输入联系电话")
            return
        }

        // Both checkboxes are turned into 1 or 0 for the request body; cbData's state is read only
        // here.
        val isSpeOrder = if (cbSpecial.isChecked) 1 else 0
        val needsCheck = if (cbData.isChecked) 1 else 0
        val addOrderBody =
                when(isSpeOrder){
                    // For a special order, the fibre, expansive, refuse-lap, early-strength,
                    // other-type and impervious-level labels are all sent as shown.
                    1 -> {
                        AddOrderBody("",DataServer.mUserSiteId.toString(),DataServer.mUserId.toString(),
                                etContact.text.toString().trim(),etContactPhone.text.toString().trim(),
                                tvBuildUnit.text.toString().trim(),etConstructLocation.text.toString().trim(),
                                tvConstructType.text.toString(),tvConstructTime.text.toString().trim(),
                                mGrade.toString(),tvSpecialConcrete.text.toString(),isSpeOrder,tvFibre.text.toString(),
                                tvExpansive.text.toString(),tvRefuseLap.text.toString(),tvEarlyStrength.text.toString(),
                                tvOtherType.text.toString(),tvStartInterval.text.toString(),needsCheck,0,
                                etCubeCount.text.toString().trim(),tvSlump.text.toString().trim(),
                                tvImperviousLevel.text.toString(),tvAddress.text.toString().trim(),
                                etRemark.text.toString().trim())
                    }
                    // For a normal order, those five special fields are sent as null and
                    // impervious level as "无". Anything still in those labels after cbSpecial was
                    // unchecked is therefore not sent. Special concrete and start interval are
                    // sent in both branches.
                    0 -> {
                        AddOrderBody("",DataServer.mUserSiteId.toString(),DataServer.mUserId.toString(),
                                etContact.text.toString().trim(),etContactPhone.text.toString().trim(),
                                tvBuildUnit.text.toString().trim(),etConstructLocation.text.toString().trim(),
                                tvConstructType.text.toString(),tvConstructTime.text.toString().trim(),
                                mGrade.toString(),tvSpecialConcrete.text.toString(),isSpeOrder,null,null,
                                null,null,null,tvStartInterval.text.toString(),needsCheck,0,
                                etCubeCount.text.toString().trim(),tvSlump.text.toString().trim(),"无",
                                tvAddress.text.toString().trim(), etRemark.text.toString().trim())
                    }
                    else -> {
                        AddOrderBody("",DataServer.mUserSiteId.toString(),DataServer.mUserId.toString(),
                                etContact.text.toString().trim(),etContactPhone.text.toString().trim(),
                                tvBuildUnit.text.toString().trim(),etConstructLocation.text.toString().trim(),
                                tvConstructType.text.toString(),tvConstructTime.text.toString().trim(),
                                mGrade.toString(),tvSpecialConcrete.text.toString(),isSpeOrder,"","","","",
                                "",tvStartInterval.text.toString(),needsCheck,0,
                                etCubeCount.text.toString().trim(),tvSlump.text.toString().trim(),"",
                                tvAddress.text.toString().trim(), etRemark.text.toString().trim())
                    }
                }

        // The dialog is dismissed by the completion action once the save call finishes, or by the
        // error consumer when it fails.
        loadingDialog.show()
        // The body is saved under the current enterprise id, with the same threading and dialog
        // handling as getOptionParams.
        addDisposables(RetrofitManager.apiOrderHelper
                .saveOrUpdateOnes(DataServer.mUserEnterpriseId, addOrderBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { showResult(it) },
                        Consumer<Throwable> { requestFailed(it) },
                        Action { loadingDialog.dismiss() })
        )
    }

    /**
     * A code of 1 shows a success dialog whose button finishes the activity. Any other code is
     * turned into a message by ExceptionHandler from the code and server message, and shown in a
     * dialog with no action, so the form stays filled for a retry.
     */
    private fun showResult(result:CommonModel){
        if (result.code == 1){
            DialogUtil.showTipDialog(this,"成功下单!","确定") {
                finish()
            }
        }else{
            val tip = ExceptionHandler.handleException(result.code,result.message)
            DialogUtil.showTipDialog(this,tip,"我知道了",null)
        }
    }

    /**
     * Request code 100 is the one onActivityResult checks. Passing 0 and 0 to
     * overridePendingTransition turns off the transition animation.
     */
    private fun onLocation() {
        startActivityForResult(Intent(this, SearchPlaceActivity::class.java), 100)
        overridePendingTransition(0, 0)
    }

    /**
     * Focus is cleared on every checkbox change, as in onClick. Only cbSpecial changes the layout
     * here: checked shows laySpecial and unchecked hides it. cbData has no branch.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        etConstructLocation.clearFocus()
        etCubeCount.clearFocus()
        etRemark.clearFocus()

        when(buttonView?.id){
            R.id.cbSpecial -> {
                if (isChecked) laySpecial.visibility = View.VISIBLE
                else laySpecial.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the remark length out of 500; for example, 12 typed characters display "12/500". A
     * null Editable leaves the counter unchanged.
     */
    private val watcher = object : MyTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s != null){
                tvNum.text = "${s.length}/500"
            }
        }

    }
}
