package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.obleza.webplayer.db.entity.HistoryEntity;

import java.util.List;

/**
 * Watch history in HistoryTable, one row per videoId. Both insert and update overwrite a
 * conflicting row.
 */
@Dao
public interface HistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(HistoryEntity entity);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    int update(HistoryEntity entity);

    @Query("DELETE FROM HistoryTable WHERE videoId=:videoId")
    void deleteByVideoId(long videoId);

    @Query("DELETE FROM HistoryTable")
    void deleteAll();

    /**
     * Returns null when no row has this videoId.
     */
    @Query("SELECT * FROM HistoryTable WHERE videoId=:videoId")
    HistoryEntity getByVideoId(long videoId);

    @Query("SELECT * FROM HistoryTable ORDER BY updateTime DESC")
    List<HistoryEntity> getAll();
}
