package com.jaltelio.common_library.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

object DateUtils{

    fun getTime(date: Date):String{
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return format.format(date)
    }

    @Throws(ParseException::class)
    fun isStartSmallerThanEnd(start:String,end:String):Boolean{
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val startDate = format.parse(start)
        val endDate = format.parse(end)
        return startDate.time-endDate.time<0L
    }

    fun getTime2(date: Date):String{
        val format = SimpleDateFormat("yyyy-MM-dd")
        return format.format(date)
    }

    @Throws(ParseException::class)
    fun isStartSmallerThanEnd2(start:String,end:String):Boolean{
        // Date-only pattern, so two times on the same day compare as equal and return false.
        val format = SimpleDateFormat("yyyy-MM-dd")
        val startDate = format.parse(start)
        val endDate = format.parse(end)
        return startDate.time-endDate.time<0L
    }

    @Throws(ParseException::class)
    fun isStartSmallerThanEnd3(start:String,end:String):Boolean{
        // The pattern has no seconds field, so comparison is to the minute.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val startDate = format.parse(start)
        val endDate = format.parse(end)
        return startDate.time-endDate.time<0L
    }

    fun isOnLine(netTime:String):Boolean{
        val date = Date(System.currentTimeMillis())
        // netTime is read as epoch milliseconds and must be numeric. Results within 5*60*1000 =
        // 300000 ms (five minutes) count as online, as do future times.
        return date.time-netTime.toLong()<5*60*1000
    }
}
