/*
 * Declares the Room operations on the SearchKey table of search history: adding and updating
 * entries, deleting them by keyword, by age or all at once, counting them, and reading them either
 * as an observable list or as the newest keyword strings.
 */
package app.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.obleza.webplayer.db.entity.SearchKeyEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

@Dao
public interface SearchKeyDao {
    //插入一条新的记录
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSearchKey(@NotNull SearchKeyEntity searchHistoryEntity);

    //删除指定的记录
    @Query("DELETE FROM SearchKey WHERE keywords=:key")
    void delete(@NotNull String key);

    //删除所有的记录
    @Query("DELETE FROM SearchKey")
    void deleteAll();

    @Nullable
    @Query("SELECT * FROM SearchKey")
    LiveData<List<SearchKeyEntity>> getAllSearchKeys();

    @Update
    void updateSearchKey(@NotNull SearchKeyEntity searchHistoryEntity);

    /**
     * Deletes the limit rows with the smallest timestamps: with timestamps 10, 20 and 30 and a
     * limit of 2, rows 10 and 20 go.
     */
    @Query("DELETE FROM SearchKey where timestamp in(select timestamp FROM SearchKey ORDER BY  timestamp ASC LIMIT :limit)")
    void deleteOldestSearchKeys(int limit);

    @Query("SELECT count(*) FROM SearchKey")
    long countSearchKeys();

    /**
     * 读取最近的搜索关键字
     *
     * @param limit 最大数量
     */
    @Query("SELECT keywords FROM SearchKey ORDER BY timestamp DESC LIMIT :limit")
    @Nullable
    List<String> getRecentKeywords(int limit);
}
