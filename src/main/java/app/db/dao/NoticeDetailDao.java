/*
 * Declares notice table access: an insert that replaces on conflict, a lookup by version, a read
 * of every row and a delete of every row.
 */
package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obleza.webplayer.db.entity.NoticeDetailEntity;

import java.util.List;

@Dao
public interface NoticeDetailDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(NoticeDetailEntity data);

    @Query("SELECT * FROM notice WHERE version=:version")
    NoticeDetailEntity getNoticeByVersion(long version);

    @Query("SELECT * FROM notice")
    List<NoticeDetailEntity> getAll();

    @Query("DELETE FROM notice")
    void deleteAll();
}
