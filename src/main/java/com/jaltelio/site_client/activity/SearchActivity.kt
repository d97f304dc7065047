/*
 * Runs the search screen: the history list shows first, and the search button or the keyboard's
 * search action sends the typed keyword to searchVehicle on an io thread. The result adapter then
 * replaces the history adapter in the same recyclerView. A keyword is saved as a type 5 record
 * only when its search returns rows, and emptying the box rebuilds the history list from those
 * records. Every request is held in compositeDisposable, which onDestroy clears so no callback
 * reaches a destroyed screen.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.SearchHistoryAdapter
import com.jaltelio.site_client.adapter.SearchResultAdapter
import com.jaltelio.site_client.model.RecordsDao
import com.jaltelio.site_client.model.response.SearchResultModel
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity(), View.OnClickListener {

    // Lazy, so the DAO is built on first use from initView, once the activity exists.
    private val mRecordsDao: RecordsDao by lazy { (RecordsDao(this)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        initView()
    }

    private fun initView() {
        img_clean.setOnClickListener(this)
        tv_search.setOnClickListener(this)
        tv_back.setOnClickListener(this)

        // History is filled before any typing, so the list is never blank on open.
        showHistoryList()

        et_search.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchContent()
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the search starts.
                return false
            }
        })

        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any non-empty text shows both buttons. Empty text, including after img_clean,
                // rebuilds the history adapter and drops any shown results.
                if (!TextUtils.isEmpty(s.toString())) {
                    img_clean.visibility = View.VISIBLE
                    tv_search.visibility = View.VISIBLE
                } else {
                    showHistoryList()
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
    }

    private fun searchContent() {
        //1)先将输入框中的内容获取到
        val keyword = et_search.text.toString()
        // An empty box only shows a toast and sends no request. Text of only spaces is not empty
        // and is sent.
        if (keyword.isEmpty()) {
            toast("输入关键字")
        } else {
            //2)HTTP

            //直接去执行那个请求
            val disposable = RetrofitManager.apiOrderHelper
                .searchVehicle(keyword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ searchBean ->
                    showSearchResult(searchBean, keyword)
                    // 有结果时才记入搜索历史（类型 5）
                    if (!searchBean.list.isNullOrEmpty()) {
                        // The type 5 here must match getRecordsListByType(5) in showHistoryList,
                        // or saved keywords would not appear in history.
                        mRecordsDao.addRecords(5, keyword)
                    }
                }, { e -> e.printStackTrace(); toast(DataServer.NETWORK_ERROR) })
            // Registering the subscription lets onDestroy cancel a request that is still in
            // flight.
            addSubscription(disposable)
        }
    }

    /**
     * 显示历史记录的列表
     */
    private fun showHistoryList() {
        // The list is reversed so the last-returned record comes first, which gives newest first
        // if the DAO returns records in insertion order.
        val records = mRecordsDao.getRecordsListByType(5)
        val historyList = arrayListOf<String>()
        // 最新的在前，最多显示 10 条
        if (!records.isNullOrEmpty()) {
            val reversedRecords = records.reversed()
            // Example: with 12 records, the reversed list keeps its first 10, so the 2 records at
            // the old end are not shown.
            if (records.size > 10) {
                historyList.addAll(reversedRecords.subList(0, 10))
            } else {
                historyList.addAll(reversedRecords)
            }
        }

        val historyAdapter = SearchHistoryAdapter(historyList)

        historyAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Setting the text fires afterTextChanged, which shows the buttons. It does not
                // run a search by itself.
                et_search.setText(historyList[position])
                // This puts the cursor after the inserted keyword.
                et_search.setSelection(historyList[position].length)
            }
        })
        //添加一个Footer
        val footerView =
            View.inflate(this, R.layout.layout_search_foot_view, null)
        footerView.findViewById<TextView>(R.id.tv_cleanHistory).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The DAO, the local list and the adapter are all cleared, so the list empties at
                // once while the footer stays.
                mRecordsDao.deleteAllRecords()
                historyList.clear()
                historyAdapter.notifyDataSetChanged()
            }
        })
        historyAdapter.setFooterView(footerView)

        recyclerView.adapter = historyAdapter
    }

    /**
     * 展示搜索结果
     */
    private fun showSearchResult(searchBean: SearchResultModel, searchValue: String) {
        // The empty view appears when searchBean.list has no rows.
        val adapter = SearchResultAdapter(searchValue, searchBean.list)
        var emptyView = View.inflate(this, R.layout.empty_content_view, null)
        adapter.setEmptyView(emptyView)

        recyclerView.adapter = adapter
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, so no branch runs.
        when (v?.id) {
            R.id.tv_search -> {
                searchContent()
            } //搜索按钮
            R.id.img_clean -> {
                et_search.setText("") //清空搜索框里面的内容
            } //清空
            R.id.tv_back -> {
                onBackPressed()
            }
        }
    }

    private val compositeDisposable = CompositeDisposable()
    private fun addSubscription(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear cancels the held subscriptions but leaves the container usable, unlike dispose.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.clear()
        }
    }
}
