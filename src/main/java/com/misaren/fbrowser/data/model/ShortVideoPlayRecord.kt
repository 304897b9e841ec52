/*
 * Models one row of the Room table short_video_play_record, one entry per played short video, with
 * its creation time and day filled in when the object is built.
 */
package com.misaren.fbrowser.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.misaren.fbrowser.utils.TimeHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Room generates id on insert when it is 0, and both defaults are evaluated at each construction;
 * ymd formats the current day as yyyyMMdd and parses it to an Int, so rows can be compared or
 * grouped by day as numbers.
 */
@Entity(tableName = "short_video_play_record")
data class ShortVideoPlayRecord(
    @PrimaryKey(autoGenerate = true)
    val id:Int,
    val svid:Int,
    val title:String,
    val url:String,
    val cover:String?,
    val create_time: String? = TimeHelper.getNowString(),
    val ymd: Int =  SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()).toInt()
)
