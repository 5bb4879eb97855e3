/*
 * Adapts a network result for a special topic: an error goes straight to fail, while a success
 * rewrites the local cache through dao and then hands the entity to success.
 */
package viewmodel

import app.db.dao.SpecialTopicDao
import app.tools.RxTimerHelper
import com.obleza.webplayer.db.entity.SpecialTopicEntity
import network.ResultCallback

class SpecialTopicCallback(val success: (SpecialTopicEntity) -> Unit, val dao: SpecialTopicDao, val id: Long,
                           val fail: (String) -> Unit) : ResultCallback<SpecialTopicEntity> {
    override fun onError(msg: String) {
        fail.invoke(msg)
    }

    override fun onSuccess(t: SpecialTopicEntity) {
        // Replace all cached topics with the fetched one
        RxTimerHelper.subscribeCallback {
            dao.deleteAll()
            // Stamps the requested id onto the fetched entity so the cached row can later be found
            // by that id.
            t.id = id
            dao.insertSpecialTopic(t)
        }
        success.invoke(t)
    }
}
