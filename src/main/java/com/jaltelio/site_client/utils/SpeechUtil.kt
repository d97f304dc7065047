/*
 * Text-to-speech through the iFlytek SDK. init registers the SDK utility, creates one shared
 * synthesizer and sets voice, speed, pitch, volume, cloud engine, music stream and PCM file
 * output. speak creates the synthesizer on first use and then starts speaking, and stop halts
 * playback. The synthesizer is the only state, held in this object.
 */
package com.jaltelio.site_client.utils

import android.media.AudioManager
import android.os.Environment
import android.util.Log

import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.msc.util.log.DebugLog
import com.jaltelio.site_client.MyApplication

//语音播报工具类
object SpeechUtil {
    //语音配置对象
    private var mSynthesizer: SpeechSynthesizer? = null

    /**
     * Only logs the SDK's initialization result code; no other action depends on it.
     */
    private val initListener = InitListener { code -> Log.d("init speech code:", code.toString()) }

    fun init() {
        SpeechUtility.createUtility(MyApplication.instance, "appid=" + "YOUR_APP_ID")
        DebugLog.setShowLog(true)
        // 初始化合成对象
        mSynthesizer =
            SpeechSynthesizer.createSynthesizer(MyApplication.instance, this.initListener)

        // Clearing PARAMS first resets any earlier settings before the values below are applied.
        mSynthesizer?.setParameter(SpeechConstant.PARAMS, null)
        // 设置在线合成发音人
        mSynthesizer?.setParameter(SpeechConstant.VOICE_NAME,"xiaoyan")
        //设置合成语速
        mSynthesizer?.setParameter(SpeechConstant.SPEED, "50")
        //设置合成音调
        mSynthesizer?.setParameter(SpeechConstant.PITCH, "50")
        //设置合成音量
        mSynthesizer?.setParameter(SpeechConstant.VOLUME, "80")
        //设置合成引擎类型
        mSynthesizer?.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
        //设置播放器音频流类型
        mSynthesizer?.setParameter(SpeechConstant.STREAM_TYPE, AudioManager.STREAM_MUSIC.toString())
        // 设置播放合成音频时不请求音频焦点
        mSynthesizer?.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "false")
        // 设置合成音频格式与保存路径，此处将文件保存到了SDCard目录
        mSynthesizer?.setParameter(SpeechConstant.AUDIO_FORMAT, "pcm")
        mSynthesizer?.setParameter(
            SpeechConstant.TTS_AUDIO_PATH,
            Environment.getExternalStorageDirectory().toString() + "/msc/tts.pcm"
        )
    }

    fun speak(msg: String) {
        if (mSynthesizer == null) {
            // On the first call the synthesizer is set up here; the startSpeaking result code is
            // then logged, and it logs as null if the synthesizer is still null.
            this.init()
            Log.d("speech code:", mSynthesizer?.startSpeaking(msg, null).toString())
        } else {
            Log.d("speech code:", mSynthesizer?.startSpeaking(msg, null).toString())
        }
    }

    fun stop() {
        // Does nothing if init has never run.
        mSynthesizer?.stopSpeaking()
    }
}
