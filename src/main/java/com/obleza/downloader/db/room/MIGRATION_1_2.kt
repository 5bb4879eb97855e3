/*
 * Upgrades schema 1 to 2 by adding a non-null downloadType column, set to -1 for existing rows.
 */
package com.obleza.downloader.db.room

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class MIGRATION_1_2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE downloadentity ADD COLUMN `downloadType` INTEGER NOT NULL DEFAULT -1")
    }
}
