package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import model.AdInfo2;

import java.util.List;

/**
 * The ad slots in adContent, one row per adId.
 */
@Dao
public interface AdDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<AdInfo2> ads);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    int update(AdInfo2 ad);

    /**
     * Returns null when no slot has this adId.
     */
    @Query("SELECT * FROM adContent WHERE adId=:adId")
    AdInfo2 findByAdId(long adId);

    @Query("SELECT * FROM adContent")
    List<AdInfo2> getAllAds();

    @Query("DELETE FROM adContent")
    void deleteAll();
}
