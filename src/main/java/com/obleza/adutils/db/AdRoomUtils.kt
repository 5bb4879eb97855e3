package com.obleza.adutils.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.blankj.utilcode.util.Utils
import dao.AdDao
import model.AdInfo2

/**
 * The ad database: the ad slots and their platform configs from the server's ad answer, so the
 * splash and the screens can ask for an ad without a request.
 */
@Database(entities = [AdInfo2::class], version = 2, exportSchema = false)
abstract class AdRoomUtils : RoomDatabase() {

    abstract fun adDao(): AdDao

    companion object {

        const val DATABASE_NAME = "AdContent.db"

        @Volatile
        private var instance: AdRoomUtils? = null

        /**
         * Built on first use with the application context. The rows are only a cache of the
         * server's answer, so an older file is dropped and made again.
         */
        @JvmStatic
        fun getInstance(): AdRoomUtils {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(Utils.getApp(), AdRoomUtils::class.java, DATABASE_NAME)
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
        }
    }
}
