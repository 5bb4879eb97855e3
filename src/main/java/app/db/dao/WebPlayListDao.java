package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obleza.webplayer.db.entity.WebPlayListEntity;

import java.util.List;

/**
 * The web player's play list in WebPlayListEntity. type 1 is a local file, type 2 a network
 * address.
 */
@Dao
public interface WebPlayListDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(WebPlayListEntity entity);

    /**
     * Records of one type, most recently added first.
     */
    @Query("SELECT * FROM WebPlayListEntity WHERE type=:type ORDER BY playTime DESC")
    List<WebPlayListEntity> queryByCategory(int type);

    @Query("DELETE FROM WebPlayListEntity WHERE _id=:id")
    void deleteById(long id);

    @Query("DELETE FROM WebPlayListEntity")
    void deleteAll();
}
