/*
 * Declares how HomeTabAdapterResponse rows in homeGenre are stored, updated, found by adapterKey
 * or by genreId, page and version, and cleared.
 */
package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.obleza.webplayer.network.response.HomeTabAdapterResponse;

import java.util.List;

@Dao
public interface HomeGenreDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(HomeTabAdapterResponse tab);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    int update(HomeTabAdapterResponse tab);

    @Query("SELECT * FROM homeGenre WHERE adapterKey=:adapterKey")
    HomeTabAdapterResponse getByAdapterKey(String adapterKey);

    @Query("SELECT * FROM homeGenre")
    List<HomeTabAdapterResponse> getAll();

    /**
     * Matches only when genreId, page and version all equal the arguments; if the stored row has
     * another version, the call returns null.
     */
    @Query("SELECT * FROM homeGenre WHERE genreId=:genreId AND page=:page AND version=:version")
    HomeTabAdapterResponse getByGenreAndPageAndVersion(long genreId, int page, long version);

    /**
     * Removes the rows for that genre and page whatever their version, because version is not part
     * of the condition.
     */
    @Query("DELETE FROM homeGenre WHERE genreId=:genreId AND page=:page")
    void deleteByGenreAndPage(long genreId, int page);

    @Query("DELETE FROM homeGenre")
    void deleteAll();
}
