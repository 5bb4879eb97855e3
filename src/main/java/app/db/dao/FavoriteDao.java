package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obleza.webplayer.db.entity.FavoriteEntity;

import java.util.List;

/**
 * Favorite videos in FavoriteTable, one row per videoId.
 */
@Dao
public interface FavoriteDao {

    /**
     * Adding the same video again replaces its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FavoriteEntity entity);

    @Query("DELETE FROM FavoriteTable WHERE videoId=:videoId")
    void deleteByVideoId(long videoId);

    /**
     * 0 when the video is not in the favorites, otherwise 1.
     */
    @Query("SELECT count(*) FROM FavoriteTable WHERE videoId=:videoId")
    long countByVideoId(long videoId);

    /**
     * The stored videoId, or null when the video is not in the favorites.
     */
    @Query("SELECT videoId FROM FavoriteTable WHERE videoId=:videoId")
    Long queryFavorite(long videoId);

    /**
     * Newest first, by updateTime.
     */
    @Query("SELECT * FROM FavoriteTable ORDER BY updateTime DESC")
    List<FavoriteEntity> getAll();
}
