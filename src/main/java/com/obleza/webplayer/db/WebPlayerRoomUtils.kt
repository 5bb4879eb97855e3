/*
 * Holds the app's single Room database. It declares the tables at schema version 4 and exposes one
 * DAO per data area as an abstract property that Room implements. `init` must run once with a
 * Context before any `getInstance` call. `init` builds the database under a lock and stores it in
 * a volatile static field, and `getInstance` then returns that same object. The builder lets
 * queries run on the main thread and applies the 2→3 and 3→4 migrations. For any other version
 * jump, it drops and recreates the tables.
 */
package com.obleza.webplayer.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.db.dao.ApiVersionDao
import app.db.dao.FavoriteDao
import app.db.dao.HistoryDao
import app.db.dao.HomeDao
import app.db.dao.HomeGenreDao
import app.db.dao.HotSearchDao
import app.db.dao.LimitDao
import app.db.dao.NoticeDetailDao
import app.db.dao.SearchKeyDao
import app.db.dao.SpecialTopicDao
import app.db.dao.UnlockMoreDao
import app.db.dao.VideoDetailDao
import app.db.dao.VideoPlayHistoryDao
import app.db.dao.VideoRecommendDao
import app.db.dao.WebPlayListDao
import com.obleza.webplayer.db.entity.ApiVersionEntity
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.db.entity.FavoriteEntity
import com.obleza.webplayer.db.entity.HistoryEntity
import com.obleza.webplayer.db.entity.HomeEntity
import com.obleza.webplayer.db.entity.HotSearchEntity
import com.obleza.webplayer.db.entity.LimitEntity
import com.obleza.webplayer.db.entity.NoticeDetailEntity
import com.obleza.webplayer.db.entity.SearchKeyEntity
import com.obleza.webplayer.db.entity.SpecialTopicEntity
import com.obleza.webplayer.db.entity.UnlockMoreEntity
import com.obleza.webplayer.db.entity.VideoPlayHistoryEntity
import com.obleza.webplayer.db.entity.VideoRecommendEntity
import com.obleza.webplayer.db.entity.WebPlayListEntity
import com.obleza.webplayer.network.response.HomeTabAdapterResponse
import migration.Migration2To3
import migration.Migration3To4

/**
 * If the version is raised without a matching migration, Room wipes the stored data, because
 * `buildDatabase` enables the destructive fallback.
 */
@Database(
    entities = [NoticeDetailEntity::class,
        ApiVersionEntity::class,
        HomeEntity::class,
        LimitEntity::class,
        HomeTabAdapterResponse::class,
        UnlockMoreEntity::class,
        SpecialTopicEntity::class,
        CommonVideoEntity::class,
        VideoRecommendEntity::class,
        SearchKeyEntity::class,
        HotSearchEntity::class,
        VideoPlayHistoryEntity::class,
        WebPlayListEntity::class,
        HistoryEntity::class,
        FavoriteEntity::class],
    version = 4, exportSchema = false
)
abstract class WebPlayerRoomUtils : RoomDatabase() {

    abstract val apiVersionDao: ApiVersionDao

    abstract val favoriteDao: FavoriteDao

    abstract val historyDao: HistoryDao

    abstract val homeDao: HomeDao

    abstract val homeGenreDao: HomeGenreDao

    abstract val hotSearchDao: HotSearchDao

    abstract val limitDao: LimitDao

    abstract val unlockMoreDao: UnlockMoreDao

    abstract val noticeDetailDao: NoticeDetailDao

    abstract val searchKeyDao: SearchKeyDao

    abstract val specialTopicDao: SpecialTopicDao

    abstract val videoDetailDao: VideoDetailDao

    abstract val videoPlayHistoryDao: VideoPlayHistoryDao

    abstract val videoRecommendDao: VideoRecommendDao

    abstract val webPlayListDao: WebPlayListDao

    companion object {

        /**
         * This is the file name on the device; changing it makes Room open a new, empty database
         * instead of the existing one.
         */
        const val DATABASE_NAME = "WebPlayer.db"

        /**
         * 单例模式持有房间数据库
         */
        @Volatile
        private var instance: WebPlayerRoomUtils? = null

        private fun buildDatabase(context: Context): WebPlayerRoomUtils {
            // Uses the application context so the static singleton does not keep an Activity
            // alive. A database still at version 2 upgrades through both migrations in turn: 2→3,
            // then 3→4.
            return Room.databaseBuilder(context.applicationContext, WebPlayerRoomUtils::class.java, DATABASE_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .addMigrations(Migration2To3())
                .addMigrations(Migration3To4())
                .build()
        }

        fun getInstance(): WebPlayerRoomUtils {
            if (instance == null) {
                // A caller that reaches this before `init` gets an exception rather than a lazily
                // built database, since no Context is available here.
                throw NullPointerException("Room is need init!!!")
            }
            return instance!!
        }

        fun init(context: Context) {
            if (instance == null) {
                // Double-checked locking: the outer check skips the lock once the database is
                // built, and the inner `?:` stops a thread that waited on the lock from building a
                // second database.
                instance = synchronized(this) {
                    instance ?: buildDatabase(context).also { instance = it }
                }
            }
        }


    }
}
