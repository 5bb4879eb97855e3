package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obleza.webplayer.db.entity.VideoRecommendEntity;

/**
 * Cached recommend lists in videoRecommend, looked up by genreId.
 */
@Dao
public interface VideoRecommendDao {

    /**
     * An _id of 0 gets a new row, so every fetched list is added.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VideoRecommendEntity entity);

    /**
     * The newest row stored for this genreId, or null when there is none.
     */
    @Query("SELECT * FROM videoRecommend WHERE genreId=:genreId ORDER BY _id DESC LIMIT 1")
    VideoRecommendEntity getByGenreId(int genreId);
}
