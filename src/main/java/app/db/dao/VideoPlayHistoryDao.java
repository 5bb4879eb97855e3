/*
 * Declares the operations on VideoPlayHistoryTable, keyed by videoId: insert or replace one
 * entity, fetch one by video id, delete by video id, or clear the whole table.
 */
package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obleza.webplayer.db.entity.VideoPlayHistoryEntity;

@Dao
public interface VideoPlayHistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VideoPlayHistoryEntity entity);

    @Query("SELECT * FROM VideoPlayHistoryTable WHERE videoId=:videoId")
    VideoPlayHistoryEntity getByVideoId(long videoId);

    @Query("DELETE FROM VideoPlayHistoryTable WHERE videoId=:videoId")
    void deleteByVideoId(long videoId);

    @Query("DELETE FROM VideoPlayHistoryTable")
    void deleteAll();
}
