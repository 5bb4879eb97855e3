/*
 * Describes one video as a row of the VideoDetail table and also as a Parcelable that can pass
 * between Android components. Fields without `@Ignore` become columns, with `sourcePlayList`
 * stored through `PlayInfoConverter`. `@Ignore` fields live only in memory, for display in lists.
 * `writeToParcel` and the Parcel constructor must handle the same fields in the same order, and
 * `CREATOR` rebuilds objects through that constructor.
 */
package com.obleza.webplayer.db.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import app.converter.PlayInfoConverter
import com.obleza.webplayer.network.base.BaseResponse
import com.obleza.webplayer.network.response.CarouselResponse
import com.obleza.webplayer.network.response.CategorySearchTagResponse
import com.obleza.webplayer.network.response.PlayInfoResponse

/*
*视频实体表
* */
@Entity(tableName = "VideoDetail")
@TypeConverters(PlayInfoConverter::class)
class CommonVideoEntity() : BaseResponse(), Parcelable {

    /**
     * The caller supplies the id, which is not generated, so two videos with the same id share one
     * primary key.
     */
    @PrimaryKey(autoGenerate = false)
    var id: Long = 0L
    var version: Int = 0
    var type_id: Int = 0
    var category: Int = 0
    var pic: String? = null
    var name: String? = null
    var score: String? = null
    var subtitle: String? = null
    var description: String? = null
    var update_progress: String? = null

    @Ignore
    var adapterType: Int = 0

    @Ignore
    var url: String? = null

    @Ignore
    var categoryAdapterType: Int = 0

    @Ignore
    var categoryAdapterSearchTag: ArrayList<ArrayList<CategorySearchTagResponse>>? = null

    @Ignore
    var carousel: ArrayList<CarouselResponse>? = null

    @Ignore
    var playInfo: String? = null

    /**
     * Stored as a column through `PlayInfoConverter`, but not written to the parcel, so a
     * parcelled copy arrives with this list null.
     */
    var sourcePlayList: ArrayList<PlayInfoResponse>? = null

    /**
     * Saved in the table, and the only Boolean carried in the parcel, where it travels as a byte
     * of 1 or 0.
     */
    var isInFavorite: Boolean = false //true 表示加入收藏

    @Deprecated(message = "v6以上版本废弃")
    var isInHistory: Boolean = false

    @Deprecated(message = "v6以上版本废弃")
    var watchedEpisodePos: Int = 0

    @Deprecated(message = "v6以上版本废弃")
    var watchedTimes: Long = 0

    @Deprecated(message = "v6以上版本废弃")
    var watchedSourceId: Int = -1

    @Deprecated(message = "v6以上版本废弃")
    var createFavoriteTime: Long = 0L//记录加入收藏的创建时间

    @Deprecated(message = "v6以上版本废弃")
    var createHistoryTime:Long = 0L//记录创建时间

    var director: String? = null

    var eps: Int = 0

    var lockEps: Int = 0

    @Ignore
    var isSelected: Boolean = false

    @Ignore
    var isUpdateEpisode: Boolean = false

    var actor: String? = null


    @Ignore
    var year: String? = null


    @Ignore
    var sp: Boolean = false

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeInt(version)
        parcel.writeInt(type_id)
        parcel.writeInt(category)
        parcel.writeString(pic)
        parcel.writeString(name)
        parcel.writeString(score)
        parcel.writeString(subtitle)
        parcel.writeString(description)
        parcel.writeString(update_progress)
        parcel.writeInt(adapterType)
        parcel.writeString(url)
        parcel.writeInt(categoryAdapterType)
        parcel.writeString(director)
        parcel.writeInt(eps)
        parcel.writeInt(lockEps)
        parcel.writeString(actor)
        parcel.writeString(playInfo)
        // This is written last, so the Parcel constructor must read it last. A new field needs its
        // write and its read placed at the same position in both.
        parcel.writeByte(if (isInFavorite) 1 else 0)
    }

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        version = parcel.readInt()
        type_id = parcel.readInt()
        category = parcel.readInt()
        pic = parcel.readString()
        name = parcel.readString()
        score = parcel.readString()
        subtitle = parcel.readString()
        description = parcel.readString()
        update_progress = parcel.readString()
        adapterType = parcel.readInt()
        url = parcel.readString()
        categoryAdapterType = parcel.readInt()
        director = parcel.readString()
        eps = parcel.readInt()
        lockEps = parcel.readInt()
        actor = parcel.readString()
        playInfo = parcel.readString()
        // Any non-zero byte reads as true: the 1 written above gives true and 0 gives false.
        isInFavorite = parcel.readByte() != 0.toByte()
    }

    companion object CREATOR : Parcelable.Creator<CommonVideoEntity> {
        override fun createFromParcel(parcel: Parcel): CommonVideoEntity {
            return CommonVideoEntity(parcel)
        }

        /**
         * Creates an array of nulls of the requested size for the Parcelable framework to fill.
         */
        override fun newArray(size: Int): Array<CommonVideoEntity?> {
            return arrayOfNulls(size)
        }
    }


}
