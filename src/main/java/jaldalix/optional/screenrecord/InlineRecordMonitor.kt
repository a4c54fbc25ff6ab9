/*
 * Implements the IMonitor callbacks by writing them to the log and forwarding events to the core
 * data service. monitorEvent flattens its category, metric and extra JSON objects into one object
 * and passes it to sendLog, which reports it under the service name. monitorCommonLog and init
 * only write to the log. Calls with a null or blank name are logged and dropped.
 */
package jaldalix.optional.screenrecord

import android.content.Context
import com.bytedance.gamerecord.ulien.utils.IMonitor
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import org.json.JSONObject

class InlineRecordMonitor : IMonitor {
    companion object {
        private const val TAG = "InlineRecordMonitorImpl"
    }

    override fun init(
        context: Context?,
        did: String?,
        aid: String?,
        params: Map<String, Any>?
    ) {
        ALogger.i(TAG, "init params: ${params}")
    }

    override fun monitorCommonLog(logType: String?, logExtr: JSONObject?) {
        if (logType.isNullOrBlank()) {
            ALogger.i(TAG, "monitorCommonLog logType invalid!")
            return
        }
        ALogger.i(TAG, "logType: $logType, params: $logExtr")
    }

    override fun monitorEvent(
        serviceName: String?, category: JSONObject?,
        metric: JSONObject?, logExtr: JSONObject?
    ) {
        if (serviceName.isNullOrBlank()) {
            ALogger.i(TAG, "monitorEvent serviceName invalid!")
            return
        }

        // Merging in the order category, metric, extra means a key found in several sources keeps
        // the last value; e.g. metric {"cost":1} and extra {"cost":2} yield cost 2.
        val retParam = JSONObject()
        category?.apply {
            mergeJsonObject(retParam, this)
        }
        metric?.apply {
            mergeJsonObject(retParam, this)
        }
        logExtr?.apply {
            mergeJsonObject(retParam, this)
        }
        sendLog(serviceName, retParam)
    }

    private fun sendLog(
        eventName: String,
        params: JSONObject,
    ) {
        // Any exception from the service lookup or from sending is caught and logged rather than
        // thrown to the caller.
        try {
            if (ServiceManager.getService(ICoreDataService::class.java).isDebugMode) {
                ALogger.i(TAG, "eventName: $eventName, params: $params")
            }
            ServiceManager.getService(ICoreDataService::class.java)?.sendLog(eventName, params)
        } catch (e: Exception) {
            ALogger.e(TAG, "sendLog exception:", e)
        }
    }

    private fun mergeJsonObject(target: JSONObject, source: JSONObject) {
        source.keys().forEach { key ->
            try {
                target.put(key, source.get(key))
            } catch (e: Exception) {
                ALogger.e(TAG, "mergeJsonObject:", e)
            }
        }
    }

}
