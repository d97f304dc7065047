/*
 * Shows five switches and keeps each one matched to its own DataServer flag. initView first copies
 * the stored flags into the switches, then attaches this activity as their listener. After that,
 * every toggle writes the new state straight back to DataServer, with no separate save step.
 */
package com.jaltelio.site_client.activity

import android.os.Bundle
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.jaltelio.site_client.R
import com.jaltelio.site_client.utils.DataServer

class PushSettingActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_setting)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).apply {
            text = "推送设置"
        }
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { onBackPressed() }
        findViewById<Switch>(R.id.sprinkling).apply {
            isChecked = DataServer.mSwitchSprinkling
        }
        findViewById<Switch>(R.id.illegalUnloading).apply {
            isChecked = DataServer.mSwitchIllegalUnloading
        }
        findViewById<Switch>(R.id.deviate).apply {
            isChecked = DataServer.mSwitchDeviate
        }
        findViewById<Switch>(R.id.overSpeed).apply {
            isChecked = DataServer.mSwitchOverSpeed
        }
        findViewById<Switch>(R.id.message).apply {
            isChecked = DataServer.mSwitchMessage
        }
        // Listeners are attached only after isChecked is set above; if they were attached earlier,
        // the initial assignments would fire onCheckedChanged and write the same values back.
        findViewById<Switch>(R.id.sprinkling).setOnCheckedChangeListener(this)
        findViewById<Switch>(R.id.illegalUnloading).setOnCheckedChangeListener(this)
        findViewById<Switch>(R.id.deviate).setOnCheckedChangeListener(this)
        findViewById<Switch>(R.id.overSpeed).setOnCheckedChangeListener(this)
        findViewById<Switch>(R.id.message).setOnCheckedChangeListener(this)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // A null button or an unknown id matches no branch and changes nothing; each branch sets
        // only its own flag, so toggling one switch leaves the others as they were.
        when (buttonView?.id) {
            R.id.sprinkling -> {
                DataServer.mSwitchSprinkling = isChecked
            }
            R.id.illegalUnloading -> {
                DataServer.mSwitchIllegalUnloading = isChecked
            }
            R.id.deviate -> {
                DataServer.mSwitchDeviate = isChecked
            }
            R.id.overSpeed -> {
                DataServer.mSwitchOverSpeed = isChecked
            }
            R.id.message -> {
                DataServer.mSwitchMessage = isChecked
            }
        }
    }
}
