/*
 * Declares limitTable access: an insert that replaces on conflict, a read of one LimitEntity and a
 * delete of every row.
 */
package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obleza.webplayer.db.entity.LimitEntity;

@Dao
public interface LimitDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LimitEntity data);

    @Query("SELECT * FROM limitTable")
    LimitEntity getLimit();

    @Query("DELETE FROM limitTable")
    void deleteAll();
}
