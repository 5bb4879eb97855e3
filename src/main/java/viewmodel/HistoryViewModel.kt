/*
 * Loads every favorite or history row from the Room database on the IO dispatcher within
 * viewModelScope, then hands the result to the caller's callbacks back on that scope's dispatcher.
 * Each loader calls at most one callback: success for a non-empty list, otherwise fail with a
 * fixed message.
 */
package viewmodel

import androidx.lifecycle.viewModelScope
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.FavoriteEntity
import com.obleza.webplayer.db.entity.HistoryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryViewModel : BaseViewModel() {
    fun loadFavorites(success: (List<FavoriteEntity>) -> Unit, fail: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) {
                    WebPlayerRoomUtils.getInstance().favoriteDao.all
                }
                if (!isActive) return@launch
                // Null and empty lists both go to fail, so success only ever receives at least one
                // row.
                if (list?.isNotEmpty() == true) {
                    success(list)
                } else {
                    fail("您还没有收藏过视频！")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Cancellation during withContext arrives here as a CancellationException, so this
                // check stops fail from running for a cancelled load.
                if (!isActive) return@launch
                fail("您还没有收藏过视频！")
            }
        }
    }

    /**
     * Same flow as loadFavorites, reading the history table instead.
     */
    fun loadHistory(success: (List<HistoryEntity>) -> Unit, fail: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) {
                    WebPlayerRoomUtils.getInstance().historyDao.all
                }
                if (!isActive) return@launch
                if (list?.isNotEmpty() == true) {
                    success(list)
                } else {
                    fail("您还没有浏览过视频！")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (!isActive) return@launch
                fail("您还没有浏览过视频！")
            }
        }
    }
}
