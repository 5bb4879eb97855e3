/*
 * Declares unlockMore table access: insert and update that replace on conflict, a whole-table read
 * returning one entity, and a delete of every row.
 */
package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.obleza.webplayer.db.entity.UnlockMoreEntity;

/**
 * UnlockMore Dao
 * Deblocking more Dao
 * 解锁更多数据库操作类
 */
@Dao
public interface UnlockMoreDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(UnlockMoreEntity data);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    int update(UnlockMoreEntity data);

    @Query("SELECT * FROM unlockMore")
    UnlockMoreEntity getUnlockMore();

    @Query("DELETE FROM unlockMore")
    void clearAll();
}
