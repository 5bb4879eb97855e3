package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.obleza.webplayer.db.entity.ApiVersionEntity;

/**
 * Local data versions in ApiVersionTable, one row per api type.
 */
@Dao
public interface ApiVersionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ApiVersionEntity entity);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    int update(ApiVersionEntity entity);

    /**
     * Returns null when this type has no stored version yet.
     */
    @Query("SELECT * FROM ApiVersionTable WHERE type=:type")
    ApiVersionEntity getByType(int type);
}
