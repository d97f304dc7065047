/*
 * Shows a paged list of vehicle alarm records, filtered by a plate number typed into the search
 * box and by a type chosen from a popup. Each filter change, pull-to-refresh or load-more first
 * sets page, plateNo, type and list, then calls getRecord, and the answer goes to
 * showAlarmRecords. That method appends the rows and closes whichever refresh indicator is open.
 * The flags isRefreshing and isLoadingMore are set before a request so the answer knows which
 * indicator to finish. Each change to list is followed by notifyDataSetChanged.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lxj.xpopup.XPopup
import com.jaltelio.common_library.interfaces.MyTextWatcher
import com.jaltelio.common_library.utils.ViewUtil
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.AlarmAdapter
import com.jaltelio.site_client.dialog.AlarmPickView
import com.jaltelio.site_client.model.response.RecordBean
import com.jaltelio.site_client.model.response.VehicleAlarmModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AlarmActivity : BaseActivity(), View.OnClickListener {
    private var isLoadingMore = false
    private var isRefreshing = false
    /**
     * Passed to the adapter when it is created; the code changes it in place and then notifies the
     * adapter, and never assigns a new list.
     */
    private var list = ArrayList<RecordBean>()
    private val adapter: AlarmAdapter by lazy { AlarmAdapter(list) }

    /**
     * Alarm type sent with each request. The pick popup sets it, and a search resets it to an
     * empty string.
     */
    private var type = ""

    /**
     * Page number sent with each request. It starts at 1 and goes back to 1 whenever the list is
     * rebuilt from scratch.
     */
    private var page = 1
    /**
     * Only search sets this, so a refresh, load-more or type change keeps the last searched plate.
     */
    private var plateNo = ""
    private var recordRequest: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_alarm)
        initDefaultShowView()
    }

    private fun initDefaultShowView() {
        findViewById<ImageView>(R.id.tv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_clean).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_search).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_pick).setOnClickListener(this)
        findViewById<EditText>(R.id.et_search).addTextChangedListener(mTextChangedListener)
        findViewById<EditText>(R.id.et_search).setOnEditorActionListener(mActionListener)
        val emptyView = View.inflate(this, R.layout.empty_view_with_btn, null)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = this.adapter
        this.adapter.setEmptyView(emptyView)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableScrollContentWhenLoaded(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener(mRefreshListener)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener(mLoadMoreListener)
        getRecord()
    }

    override fun onClick(v: View?) {
        // Clicks that ViewUtil.isFastClick flags are dropped before any action runs.
        if (ViewUtil.isFastClick())
            return
        when(v?.id){
            R.id.tv_back->{
                onBackPressed()
            }
            R.id.img_search->{
                search()
            }
            R.id.img_clean->{
                // Clearing the text also fires mTextChangedListener, which runs search on the
                // empty text and shows the prompt toast.
                findViewById<EditText>(R.id.et_search).setText("")
            }
            R.id.img_pick->{
                pickType()
            }
        }
    }

    private fun pickType(){
        val alarmPickView = AlarmPickView(this,type)
        alarmPickView.setResultCallBack(object :AlarmPickView.ResultCallBack{
            override fun onResultSure(result: String) {
                // Picking the type already set does nothing. A new type restarts from page 1 with
                // an empty list and keeps the plate number.
                if (type != result){
                    type = result
                    page = 1
                    list.clear()
                    adapter.notifyDataSetChanged()
                    getRecord()
                }
            }
        })
        // The popup is anchored under the title bar and does not open the soft keyboard.
        XPopup.Builder(this)
            .hasStatusBarShadow(true)
            .autoOpenSoftInput(false)
            .atView(findViewById(R.id.title_bar))
            .asCustom(alarmPickView).show()
    }

    private fun search(){
        closeInputKeyboard(findViewById(R.id.img_search))
        // Only non-empty text starts a query. The type is also reset, so a search does not carry
        // over the picked type.
        if (!TextUtils.isEmpty(findViewById<EditText>(R.id.et_search).text.toString())){
            page = 1
            plateNo = findViewById<EditText>(R.id.et_search).text.toString()
            type = ""
            list.clear()
            adapter.notifyDataSetChanged()
            getRecord()
        }else{
            toast("请输入车牌号查询")
        }
    }

    private fun getRecord(){
        // Requests pages of 10 rows at the current page, plate number and type. A request still
        // pending is dropped, so only the latest query's rows are added.
        recordRequest?.dispose()
        // The call runs on the io scheduler and both callbacks run on the main thread, where list
        // and the views are touched.
        recordRequest = RetrofitManager.apiOrderHelper.getVehicleAlarmRecord(10,page,plateNo,type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                showAlarmRecords(it)
            },{
                it.printStackTrace()
                // Shown as a failed answer, which ends the refresh or load-more.
                showAlarmRecords(VehicleAlarmModel(0, 10, emptyList(), DataServer.NETWORK_ERROR, page, 0, 0))
            }
        )
        addDisposables(recordRequest)
    }

    private fun showAlarmRecords(vehicleAlarmModel: VehicleAlarmModel){
        // Code 1 is handled as success. Any other code, including the one built in getRecord's
        // error path, takes the else branch.
        when(vehicleAlarmModel.code){
            1->{
                // Rows are appended, so callers that start a new query clear list first.
                list.addAll(vehicleAlarmModel.list)
                if (isRefreshing){
                    isRefreshing = false
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                }
                if (isLoadingMore){
                    isLoadingMore = false
                    // A successful load-more with no rows means the last page was passed, so the
                    // footer switches to its no-more-data state instead of plain finish.
                    if (vehicleAlarmModel.list.isNullOrEmpty()){
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                    }else{
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                    }
                }
                adapter.notifyDataSetChanged()
            }
            else->{
                // On failure the rows already shown are kept; only the message is shown.
                toast(vehicleAlarmModel.message)
                if (isRefreshing){
                    isRefreshing = false
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                }
                // For example, a load-more from page 2 sets page to 3; if that fails, page drops
                // back to 2, and the next load-more sends 3 again.
                if (isLoadingMore){
                    isLoadingMore = false
                    // The page was not loaded, so the next load-more asks for it again.
                    page--
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                }
            }
        }
    }

    private val mTextChangedListener = object : MyTextWatcher{
        // Runs after every edit, so each keystroke starts a new query; the dispose in getRecord
        // drops the previous one.
        override fun afterTextChanged(s: Editable?) {
            search()
        }
    }

    /**
     * Returning false leaves the action unconsumed, so the editor still does its own handling
     * after search.
     */
    private val mActionListener = TextView.OnEditorActionListener { v, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH){
            search()
        }
        false
    }

    private val mRefreshListener = OnRefreshListener {
        page = 1
        list.clear()
        adapter.notifyDataSetChanged()
        isRefreshing = true
        getRecord()
    }

    private val mLoadMoreListener = OnLoadMoreListener {
        // The page is advanced before the request; showAlarmRecords rolls it back if the answer is
        // not code 1.
        page++
        isLoadingMore = true
        getRecord()
    }
}
