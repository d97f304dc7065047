/*
 * Formats dates and parses "yyyy-MM-dd…" strings with SimpleDateFormat for display and ordering
 * checks. Each method builds its own formatter per call, so no formatter state is shared between
 * calls. The isStartSmallerThanEnd variants parse both strings with one pattern and compare epoch
 * millis. displayTime picks a label by comparing the calendar day of the time with today and
 * yesterday.
 */
package com.jaltelio.common_library.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

object TimeUtils{

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    val currentTime: String
        get() = getTime(Date())

    fun getTime(date: Date):String{
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return format.format(date)
    }

    @Throws(ParseException::class)
    fun isStartSmallerThanEnd(start:String,end:String):Boolean{
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val startDate = format.parse(start)
        val endDate = format.parse(end)
        // True only when start is strictly earlier, so equal times give false; a string that does
        // not match the pattern throws ParseException.
        return startDate.time-endDate.time<0L
    }

    fun getTime2(date: Date):String{
        val format = SimpleDateFormat("yyyy-MM-dd")
        return format.format(date)
    }

    @Throws(ParseException::class)
    fun isStartSmallerThanEnd2(start:String,end:String):Boolean{
        val format = SimpleDateFormat("yyyy-MM-dd")
        val startDate = format.parse(start)
        val endDate = format.parse(end)
        return startDate.time-endDate.time<0L
    }

    @Throws(ParseException::class)
    fun isStartSmallerThanEnd3(start:String,end:String):Boolean{
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val startDate = format.parse(start)
        val endDate = format.parse(end)
        return startDate.time-endDate.time<0L
    }

    fun isOnLine(netTime:String):Boolean{
        val date = Date(System.currentTimeMillis())
        // netTime is epoch millis as text and counts as online when less than 300000 ms old; a
        // future netTime gives a negative difference and also counts. Non-numeric text throws
        // NumberFormatException.
        return date.time-netTime.toLong()<5*60*1000
    }

    /**
     * 列表中显示的时间：今天只显示时分，昨天显示"昨天 HH:mm"，今年显示月日时分，更早显示年月日。
     * 空值显示空串，无法解析的原样返回。
     */
    fun displayTime(time: String?): String {
        if (time.isNullOrEmpty()) return ""
        val date = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time)
        } catch (e: ParseException) {
            return time
        }
        val day = SimpleDateFormat("yyyy-MM-dd")
        val today = day.format(Date())
        // Yesterday is found by stepping back 86400000 ms from now and taking that day.
        val yesterday = day.format(Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L))
        return when {
            day.format(date) == today -> SimpleDateFormat("HH:mm").format(date)
            day.format(date) == yesterday -> "昨天 " + SimpleDateFormat("HH:mm").format(date)
            // The year check compares today's first four characters with the raw input's, so a
            // same-year time older than yesterday shows "MM-dd HH:mm".
            today.substring(0, 4) == time.substring(0, 4) -> SimpleDateFormat("MM-dd HH:mm").format(date)
            else -> day.format(date)
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" 中的月日，如 "03-12"；无法解析的原样返回。
     */
    fun getDate(time: String): String = reformat(time, "MM-dd")

    /**
     * "yyyy-MM-dd HH:mm:ss" 中的时分，如 "14:30"；无法解析的原样返回。
     */
    fun getTime(time: String): String = reformat(time, "HH:mm")

    /**
     * 毫秒时间戳转 yyyy-MM-dd HH:mm:ss；空值显示 "--"，不是数字的原样返回。
     */
    fun getTimeStr(time: String?): String {
        if (time.isNullOrEmpty()) return "--"
        // A number becomes a formatted time, while text such as "abc" is returned unchanged.
        val millis = time.toLongOrNull() ?: return time
        return getTime(Date(millis))
    }

    private fun reformat(time: String, pattern: String): String {
        return try {
            SimpleDateFormat(pattern).format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time)!!)
        } catch (e: ParseException) {
            time
        }
    }
}
