/*
 * Holds the fields of an update-check reply and lets Android pass it between components as a
 * Parcelable. The parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, so any field added, removed or moved must change in both places, or every later field is
 * read from the wrong bytes. CREATOR is what the platform calls to rebuild an instance.
 */
package com.obleza.webplayer.network.response

import android.os.Parcel
import android.os.Parcelable

class UpdateContentResponse() : Parcelable {
    var versionCode: String? = null          // 版本号
    var title: String? = null                // 标题
    var txt: String? = null                  // 更新内容
    var btnTitle: String? = null             // 按钮标题
    var url: String? = null                  // 下载链接
    var foreceUpdate: Boolean = false        // 是否强制更新
    var downloadApk: Boolean = false         // 是否直接下载APK
    var versionNumber: Int = 1             // 版本号 数字
    var success: Boolean = false               // 是否成功
    var msg: String? = null             // 是提示错误信息
    var type: Int = 0                     // 类型

    constructor(parcel: Parcel) : this() {
        versionCode = parcel.readString()
        title = parcel.readString()
        txt = parcel.readString()
        btnTitle = parcel.readString()
        url = parcel.readString()
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        foreceUpdate = parcel.readByte() != 0.toByte()
        downloadApk = parcel.readByte() != 0.toByte()
        versionNumber = parcel.readInt()
        success = parcel.readByte() != 0.toByte()
        msg = parcel.readString()
        type = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(versionCode)
        parcel.writeString(title)
        parcel.writeString(txt)
        parcel.writeString(btnTitle)
        parcel.writeString(url)
        parcel.writeByte(if (foreceUpdate) 1 else 0)
        parcel.writeByte(if (downloadApk) 1 else 0)
        parcel.writeInt(versionNumber)
        parcel.writeByte(if (success) 1 else 0)
        parcel.writeString(msg)
        parcel.writeInt(type)
    }

    /**
     * Zero because no field holds a file descriptor.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UpdateContentResponse> {
        override fun createFromParcel(parcel: Parcel): UpdateContentResponse {
            return UpdateContentResponse(parcel)
        }

        override fun newArray(size: Int): Array<UpdateContentResponse?> {
            return arrayOfNulls(size)
        }
    }
}
