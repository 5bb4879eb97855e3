/*
 * From a coroutine in the view model scope, reports through the callback whether WBDownloadUtils
 * currently holds any download tasks.
 */
package viewmodel

import androidx.lifecycle.viewModelScope
import com.obleza.download.WBDownloadUtils
import kotlinx.coroutines.launch

class SettingViewModel : BaseViewModel() {
    fun hasDownloadingTasks(complete: (isDownloading: Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                val tasks = WBDownloadUtils.tasks

                if (tasks.isEmpty()) {
                    complete(false)
                } else {
                    complete(true)
                }
            }catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
