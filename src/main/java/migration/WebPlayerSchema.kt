package migration

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version 4 tables of WebPlayer.db, as WebPlayerRoomUtils_Impl creates them.
 */
internal object WebPlayerSchema {

    /**
     * Each entry must keep the shape that TABLE_NAME and COLUMN expect: backtick-quoted names,
     * columns separated by a comma and a space, and the whole column list inside the final
     * parentheses. A statement that fails TABLE_NAME is still executed, but its columns are never
     * checked.
     */
    private val TABLES = listOf(
        "CREATE TABLE IF NOT EXISTS `notice` (`version` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `waitingTime` INTEGER NOT NULL, `downloadApk` INTEGER NOT NULL, `neverNotify` INTEGER NOT NULL, `txt` TEXT, `url` TEXT, `title` TEXT, `btnTitle` TEXT, PRIMARY KEY(`version`))",
        "CREATE TABLE IF NOT EXISTS `ApiVersionTable` (`type` INTEGER NOT NULL, `version` INTEGER NOT NULL, PRIMARY KEY(`type`))",
        "CREATE TABLE IF NOT EXISTS `homeTab` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `aoe` TEXT, `isOpenCheckIn` INTEGER NOT NULL, `genres` TEXT, `analysis` TEXT, `shareUrl` TEXT)",
        "CREATE TABLE IF NOT EXISTS `limitTable` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mv` INTEGER NOT NULL, `abc` INTEGER NOT NULL, `ip` INTEGER NOT NULL, `news` INTEGER NOT NULL, `limit` TEXT, `av` TEXT)",
        "CREATE TABLE IF NOT EXISTS `homeGenre` (`adapterKey` TEXT NOT NULL, `genreId` INTEGER NOT NULL, `page` INTEGER NOT NULL, `version` INTEGER NOT NULL, `nextVersion` INTEGER NOT NULL, `datas` TEXT, PRIMARY KEY(`adapterKey`))",
        "CREATE TABLE IF NOT EXISTS `unlockMore` (`_id` INTEGER NOT NULL, `data` TEXT, PRIMARY KEY(`_id`))",
        "CREATE TABLE IF NOT EXISTS `SpecialTopic` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `data` TEXT)",
        "CREATE TABLE IF NOT EXISTS `VideoDetail` (`id` INTEGER NOT NULL, `eps` INTEGER NOT NULL, `version` INTEGER NOT NULL, `type_id` INTEGER NOT NULL, `lockEps` INTEGER NOT NULL, `category` INTEGER NOT NULL, `pic` TEXT, `name` TEXT, `score` TEXT, `actor` TEXT, `director` TEXT, `subtitle` TEXT, `description` TEXT, `update_progress` TEXT, `sourcePlayList` TEXT, `isInFavorite` INTEGER NOT NULL, `isInHistory` INTEGER NOT NULL, `createHistoryTime` INTEGER NOT NULL, `createFavoriteTime` INTEGER NOT NULL, `watchedTimes` INTEGER NOT NULL, `watchedEpisodePos` INTEGER NOT NULL, `watchedSourceId` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `videoRecommend` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `genreId` INTEGER NOT NULL, `data` TEXT)",
        "CREATE TABLE IF NOT EXISTS `SearchKey` (`timestamp` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `keywords` TEXT)",
        "CREATE TABLE IF NOT EXISTS `hotSearchTable` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)",
        "CREATE TABLE IF NOT EXISTS `VideoPlayHistoryTable` (`videoId` INTEGER NOT NULL, `episodeList` TEXT, PRIMARY KEY(`videoId`))",
        "CREATE TABLE IF NOT EXISTS `WebPlayListEntity` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoName` TEXT, `url` TEXT, `playTime` INTEGER NOT NULL, `size` INTEGER NOT NULL, `type` INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS `HistoryTable` (`videoId` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `watchedTime` INTEGER NOT NULL, `watchedEpisodePos` INTEGER NOT NULL, `watchedSourceId` INTEGER NOT NULL, `name` TEXT, `pic` TEXT, `episodeList` TEXT, `skitsStatus` INTEGER NOT NULL, PRIMARY KEY(`videoId`))",
        "CREATE TABLE IF NOT EXISTS `FavoriteTable` (`videoId` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `name` TEXT, `pic` TEXT, `description` TEXT, `skitsStatus` INTEGER NOT NULL, PRIMARY KEY(`videoId`))",
    )

    /**
     * Group 1 is the table name and group 2 is the text inside the outer parentheses; the match is
     * greedy, so PRIMARY KEY(`version`) stays inside group 2.
     */
    private val TABLE_NAME = Regex("^CREATE TABLE IF NOT EXISTS `([^`]+)` \\((.*)\\)$")
    /**
     * Group 3 is empty for `txt` TEXT and holds " NOT NULL" for `mode` INTEGER NOT NULL.
     */
    private val COLUMN = Regex("^`([^`]+)` (INTEGER|TEXT)( NOT NULL)?$")

    /**
     * Creates each table the file lacks, then adds each plain column an existing table lacks. A
     * NOT NULL column is added with DEFAULT 0 so the stored rows take 0.
     */
    fun upgrade(db: SupportSQLiteDatabase) {
        for (sql in TABLES) {
            db.execSQL(sql)
            val match = TABLE_NAME.find(sql) ?: continue
            val table = match.groupValues[1]
            val existing = HashSet<String>()
            db.query("PRAGMA table_info(`$table`)").use { cursor ->
                val nameIndex = cursor.getColumnIndexOrThrow("name")
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(nameIndex))
                }
            }
            for (part in match.groupValues[2].split(", ")) {
                // Key columns and the PRIMARY KEY clause do not match and are never added.
                val column = COLUMN.find(part) ?: continue
                val name = column.groupValues[1]
                if (name in existing) continue
                val notNull = column.groupValues[3].isNotEmpty()
                // For a limitTable without `abc`, this runs ALTER TABLE `limitTable` ADD COLUMN
                // `abc` INTEGER NOT NULL DEFAULT 0. SQLite rejects an added NOT NULL column that
                // has no non-null default, while nullable TEXT columns are added as they are and
                // old rows hold NULL.
                db.execSQL("ALTER TABLE `$table` ADD COLUMN $part" + if (notNull) " DEFAULT 0" else "")
            }
        }
    }
}
