package settings

import com.blankj.utilcode.util.SPUtils

/**
 * The player's decoder preference (硬解 / 软解), kept in SharedPreferences. Hardware decoding is
 * on until the user turns it off in the decode settings.
 */
class PlayerSettings private constructor() {

    fun isHardDecoderEnabled(): Boolean = SPUtils.getInstance().getBoolean(KEY_HARD_DECODER, true)

    fun setHardDecoderEnabled(enabled: Boolean) {
        SPUtils.getInstance().put(KEY_HARD_DECODER, enabled)
    }

    companion object {
        private const val KEY_HARD_DECODER = "player_hard_decoder"

        @get:JvmName("instanceHolder")
        private val instance by lazy { PlayerSettings() }

        @JvmStatic
        fun getInstance(): PlayerSettings = instance
    }
}
