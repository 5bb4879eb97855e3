/*
 * Declares the homeTab operations: replace-on-conflict insert and update, reading every row, and
 * clearing the table.
 */
package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.obleza.webplayer.db.entity.HomeEntity;

import java.util.List;

@Dao
public interface HomeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(HomeEntity tab);

    /**
     * Returns the number of rows changed, which is 0 when no stored row matches the entity's key.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    int update(HomeEntity tab);

    @Query("SELECT * FROM homeTab")
    List<HomeEntity> getAll();

    @Query("DELETE FROM homeTab")
    void deleteAll();
}
