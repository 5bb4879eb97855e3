/*
 * Declares the Room operations on the VideoDetail table for CommonVideoEntity: inserts, updates,
 * lookup by id, listing all ids and deletions.
 */
package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.obleza.webplayer.db.entity.CommonVideoEntity;

import java.util.List;

@Dao
public interface VideoDetailDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertVideoDetail(CommonVideoEntity commonVideoEntity);


    /**
     * Update matches rows by the entity's primary key and changes nothing when no row matches.
     */
    @Update
    void updateVideoDetail(CommonVideoEntity commonVideoEntity);

    /**
     * Carries the same replacing insert annotation as insertVideoDetail, so both behave the same
     * way.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertVideoDetail(CommonVideoEntity commonVideoEntity);

    @Query("SELECT * FROM VideoDetail WHERE id=:id")
    CommonVideoEntity getVideoDetailById(long id);

    @Query("SELECT id FROM VideoDetail")
    List<Long> getAllVideoIds();

    @Query("DELETE FROM VideoDetail WHERE id=:id")
    void deleteVideoDetail(long id);

    @Query("DELETE FROM VideoDetail")
    void deleteAll();
}
