package migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * WebPlayer.db 2 → 3. Tables missing from the file are created and missing columns are added, so
 * the rows already stored are kept.
 */
class Migration2To3 : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        WebPlayerSchema.upgrade(db)
    }
}
