package com.obleza.webplayer.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import app.converter.GenreConverter
import app.converter.SourceConverter
import com.obleza.webplayer.network.base.BaseResponse
import com.obleza.webplayer.network.response.GenreResponse
import com.obleza.webplayer.network.response.SourceResponse

/*
*主表
* */
@Entity(tableName = "homeTab")
@TypeConverters(GenreConverter::class, SourceConverter::class)
data class HomeEntity(
    @PrimaryKey(autoGenerate = true)
    var _id: Long?,
    var aoe: String? = null,
    var isOpenCheckIn: Int = 0,//是否可开启签到
    var genres: ArrayList<GenreResponse>?,
    var analysis: ArrayList<SourceResponse>?,
    var shareUrl: String? = null
) : BaseResponse()
