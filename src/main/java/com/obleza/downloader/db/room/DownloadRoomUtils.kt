/*
 * Holds one process-wide Room database over DownloadEntity, stored in "Download.db", and hands out
 * its DownloadDao. initRoom must run before getInstance, which throws otherwise; initRoom builds
 * the database once from the application context.
 */
package com.obleza.downloader.db.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.obleza.downloader.db.DownloadEntity

@Database(entities = [DownloadEntity::class], version = 1)
abstract class DownloadRoomUtils : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao

    companion object {
        /**
         * Volatile so a database published by initRoom on one thread is seen by other threads
         * calling getInstance.
         */
        @Volatile
        private var INSTANCE: DownloadRoomUtils? = null

        fun initRoom(context: Context) {
            if (INSTANCE == null) {
                // Checks again inside the lock so two threads that both passed the outer null
                // check build the database only once.
                INSTANCE = synchronized(this) {
                    INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
                }
            }
        }

        fun getInstance(): DownloadRoomUtils {
            if (INSTANCE == null) {
                throw NullPointerException("Room is need init!!!")
            }
            return INSTANCE!!
        }

        private fun buildDatabase(context: Context): DownloadRoomUtils {
            val appContext = context.applicationContext
            return Room.databaseBuilder(
                appContext,
                DownloadRoomUtils::class.java, "Download.db"
            ).allowMainThreadQueries().fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build()
        }
    }
}
