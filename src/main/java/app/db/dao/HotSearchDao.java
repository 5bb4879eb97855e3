/*
 * Declares hotSearchTable access: insert and update that replace on conflict, a whole-table read
 * and a whole-table delete.
 */
package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.obleza.webplayer.db.entity.HotSearchEntity;

/**
 * Hot Search Dao
 * App热搜数据库操作类
 */
@Dao
public interface HotSearchDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(HotSearchEntity data);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    int update(HotSearchEntity data);

    /**
     * Returns one entity although the query has no filter. The implementation keeps only the first
     * row.
     */
    @Query("SELECT * FROM hotSearchTable")
    HotSearchEntity getHotSearch();

    @Query("DELETE FROM hotSearchTable")
    void clearAll();
}
