// Stand-in implementations of the SDK core's CoreService and the open-log module's OpenLogService
// (outside code that can't be had here), in one Koin module that the host part loads. They log
// what they are given and keep it for a reader.
package standin

import android.util.Log
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.CoreService
import com.taptap.sdk.openlog.api.OpenLogService
import org.koin.dsl.module
import java.util.concurrent.CopyOnWriteArrayList

object StandInServices : CoreService, OpenLogService, ITapOpenlog {
    val businessLogs = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    val durationParams = CopyOnWriteArrayList<Map<String, String>>()

    override fun setGameUserId(userId: String) {
        TapTapKit.gameUserId = userId
    }

    override fun obtainOpenlog(module: String, version: String): ITapOpenlog = this

    override fun reportBusinessLog(action: String, params: Map<String, String>) {
        Log.i("StandInOpenlog", "$action $params")
        businessLogs.add(action to params)
    }

    override fun setExtraAppDurationParams(params: Map<String, String>) {
        Log.i("StandInOpenLogService", "duration extra $params")
        durationParams.add(params)
    }

    val module = module {
        single<CoreService> { StandInServices }
        single<OpenLogService> { StandInServices }
    }
}
