/*
 * Declares the Room operations on the SpecialTopic table: a replacing insert, lookup and deletion
 * by the id column, and clearing the table.
 */
package app.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obleza.webplayer.db.entity.SpecialTopicEntity;

@Dao
public interface SpecialTopicDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSpecialTopic(
            SpecialTopicEntity adContent
    );

    @Query("SELECT * FROM SpecialTopic WHERE id=:id")
    SpecialTopicEntity getSpecialTopicById(long id);

    @Query("DELETE FROM SpecialTopic WHERE id=:id")
    void deleteSpecialTopic(long id);

    @Query("DELETE FROM SpecialTopic")
    void deleteAll();
}
