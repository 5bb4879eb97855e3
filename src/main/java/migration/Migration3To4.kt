package migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * WebPlayer.db 3 → 4. Tables missing from the file are created and missing columns are added, so
 * the rows already stored are kept.
 */
class Migration3To4 : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        WebPlayerSchema.upgrade(db)
    }
}
