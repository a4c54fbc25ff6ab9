/*
 * Singleton that routes SDK monitoring logs and metric events to one or more IMonitor
 * implementations. init builds the common parameters passed to each monitor's init, and a monitor
 * registered after init is initialized immediately with the stored values, so registration and
 * init can happen in either order. A second registration turns the single monitor into a
 * CompositeMonitor that passes each call on to its members. Each report first merges the shared
 * extra parameters into the outgoing event and then forwards it only if a monitor is set.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;

import com.bytedance.gamerecord.ulien.utils.IMonitor;
import com.bytedance.gamerecord.ulien.utils.Logger;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MonitorManager {
    private static final String TAG = "MonitorManager";
    private static final String COMMON_LOG_EVENT = "ulien_sdk_common_log";
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String HOST_AID = "YOUR_HOST_AID";
    /**
     * Null, a single monitor, or a CompositeMonitor once more than one monitor is registered; it
     * is changed only inside synchronized blocks.
     */
    private IMonitor monitor;
    private Context mAppContext;
    /**
     * Merged into every reported log and event; init copies the SDK version name into it.
     */
    private Map<String, Object> extraParams = new HashMap();
    private String deviceId;
    /**
     * Passed to monitors at init; init builds it, and it is null before init runs.
     */
    private Map<String, Object> commonParams;
    private boolean mInited;

    private void ensureExtraParams() {
        // Rebuilds the map when it is null, so the setters below can always write to it.
        if (this.extraParams == null) {
            this.extraParams = new HashMap();
        }
    }

    public void init(Context context, String deviceId, String sdkVersionCode, String sdkVersionName, JSONObject commonParamsJson) {
        context = (Context)ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        this.mAppContext = ZeusTransformUtils.wrapperContext((Context)ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(context.getApplicationContext(), "jaldalix.plugin.screenrecord"), Context.class, "jaldalix.plugin.screenrecord"), "jaldalix.plugin.screenrecord");
        this.deviceId = deviceId;
        // Replaced on each init, so calling init again discards the earlier common parameters.
        this.commonParams = new HashMap();
        this.commonParams.put("device_id", deviceId);
        this.commonParams.put("sdk_version_code", sdkVersionCode);
        this.commonParams.put("sdk_version_name", sdkVersionName);
        if (commonParamsJson != null) {
            Iterator iterator = commonParamsJson.keys();
            // JSON keys are put after the three defaults, so a JSON entry named device_id or
            // sdk_version_code overrides the matching argument.
            while (iterator.hasNext()) {
                String key = (String)ZeusTransformUtils.preCheckCast(iterator.next(), String.class, "jaldalix.plugin.screenrecord");
                Object value = commonParamsJson.opt(key);
                this.commonParams.put(key, value);
            }
        }
        // A host_aid that is absent or an empty string falls back to HOST_AID.
        if (this.commonParams.get("host_aid") == null || "".equals(this.commonParams.get("host_aid"))) {
            this.commonParams.put("host_aid", HOST_AID);
        }
        this.fillSdkVersion(context);
        // Monitors registered before init are initialized here; monitors registered later get the
        // same call from setMonitorImpl.
        if (this.monitor != null) {
            this.monitor.init(context, deviceId, APP_ID, this.commonParams);
        }
        this.mInited = true;
    }

    public void removeMonitor(IMonitor iMonitor) {
        iMonitor = (IMonitor)ZeusTransformUtils.wrapperContextForParams(iMonitor, IMonitor.class, "jaldalix.plugin.screenrecord");
        synchronized (this) {
            // If the given monitor is the sole registered one, the field is cleared; otherwise the
            // monitor is removed from the composite, if there is one.
            if (this.monitor == iMonitor) {
                this.monitor = null;
                return;
            }
            // A composite stays in place even when a removal leaves it with one member or none.
            if (!ZeusTransformUtils.instanceOf(this.monitor, CompositeMonitor.class)) return;
            CompositeMonitor compositeMonitor = (CompositeMonitor)ZeusTransformUtils.preCheckCast(this.monitor, CompositeMonitor.class, "jaldalix.plugin.screenrecord");
            compositeMonitor.remove(iMonitor);
            return;
        }
    }

    public static MonitorManager getInstance() {
        return MonitorManagerHolder.INSTANCE;
    }

    private void fillSdkVersion(Context context) {
        context = (Context)ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        this.ensureExtraParams();
        if (this.commonParams == null) return;
        // Only the version name is copied into the extras, not the version code or the device id.
        this.extraParams.put("sdk_version_name", this.commonParams.get("sdk_version_name"));
    }

    public void setStartCount(int count) {
        this.ensureExtraParams();
        this.extraParams.put("start_count", count);
    }

    public void setReportTag(String tag) {
        this.ensureExtraParams();
        this.extraParams.put("report_tag", tag);
    }

    public void putExtra(String key, Object value) {
        this.ensureExtraParams();
        this.extraParams.put(key, value);
    }

    public void reportCommonLog(MonitorLog logEvent) {
        // Read once into a local, so a concurrent removeMonitor cannot null the field between the
        // check and the call.
        IMonitor monitor = this.monitor;
        if (monitor == null || logEvent == null) {
            return;
        }
        // Changes the caller's event by adding the extra parameters before it is serialized.
        logEvent.putAll(this.extraParams);
        if (Logger.isDebug()) {
            Logger.d(TAG, logEvent.toJSONObject().toString());
        }
        monitor.monitorCommonLog(COMMON_LOG_EVENT, logEvent.toJSONObject());
    }

    public void reportEvent(MonitorEvent metricEvent) {
        IMonitor monitor = this.monitor;
        if (monitor == null) {
            return;
        }
        // For metric events, the extras go into the category part.
        metricEvent.putAllCategory(this.extraParams);
        if (Logger.isDebug()) {
            Logger.d(TAG, metricEvent.toJSONObject().toString());
        }
        monitor.monitorEvent(metricEvent.getName(), metricEvent.categoryJson(), metricEvent.metricsJson(), metricEvent.extraJson());
    }

    public void setMonitorImpl(IMonitor iMonitor) {
        iMonitor = (IMonitor)ZeusTransformUtils.wrapperContextForParams(iMonitor, IMonitor.class, "jaldalix.plugin.screenrecord");
        synchronized (this) {
            if (this.monitor == null) {
                this.monitor = iMonitor;
            } else {
                CompositeMonitor compositeMonitor;
                // A second monitor turns the single one into a composite
                if (!ZeusTransformUtils.instanceOf(this.monitor, CompositeMonitor.class)) {
                    compositeMonitor = new CompositeMonitor();
                    compositeMonitor.add(this.monitor);
                    this.monitor = compositeMonitor;
                }
                // For example, registering A and then B leaves a composite that holds A and B; a
                // third registration, C, is only added to that existing composite.
                compositeMonitor = (CompositeMonitor)ZeusTransformUtils.preCheckCast(this.monitor, CompositeMonitor.class, "jaldalix.plugin.screenrecord");
                compositeMonitor.add(iMonitor);
            }
            // Only the new monitor is initialized here, using the context and parameters saved by
            // the last init.
            if (this.mInited) {
                iMonitor.init(this.mAppContext, this.deviceId, APP_ID, this.commonParams);
            }
            return;
        }
    }

    public static class MonitorManagerHolder {
        /**
         * Created when the holder class is first initialized.
         */
        static MonitorManager INSTANCE = new MonitorManager();

        MonitorManagerHolder() {
        }
    }

    /**
     * Each IMonitor call is forwarded through the inherited dispatch with a lambda that makes the
     * same call on the monitor it receives.
     */
    public static class CompositeMonitor
    extends CallbackList<IMonitor>
    implements IMonitor {
        /**
         * Private, so composites are created only from within MonitorManager.
         */
        private CompositeMonitor() {
        }

        private static void dispatchCommonLog(String channel, JSONObject message, IMonitor iMonitor) {
            ((IMonitor)ZeusTransformUtils.wrapperContextForParams(iMonitor, IMonitor.class, "jaldalix.plugin.screenrecord")).monitorCommonLog(channel, message);
        }

        private static void dispatchEvent(String event, JSONObject category, JSONObject metrics, JSONObject extra, IMonitor iMonitor) {
            ((IMonitor)ZeusTransformUtils.wrapperContextForParams(iMonitor, IMonitor.class, "jaldalix.plugin.screenrecord")).monitorEvent(event, category, metrics, extra);
        }

        private static void initMonitor(Context context, String deviceId, String appId, Map map, IMonitor iMonitor) {
            context = (Context)ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
            map = (Map)ZeusTransformUtils.wrapperContextForParams(map, Map.class, "jaldalix.plugin.screenrecord");
            ((IMonitor)ZeusTransformUtils.wrapperContextForParams(iMonitor, IMonitor.class, "jaldalix.plugin.screenrecord")).init(context, deviceId, appId, map);
        }

        @Override
        public void init(Context context, String deviceId, String appId, Map<String, Object> map) {
            Context wrappedContext = (Context)ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
            Map wrappedMap = (Map)ZeusTransformUtils.wrapperContextForParams(map, Map.class, "jaldalix.plugin.screenrecord");
            // The context and map are wrapped once, outside the lambda, and every member's init
            // shares them.
            this.dispatch(monitor -> initMonitor(wrappedContext, deviceId, appId, wrappedMap, monitor));
        }

        @Override
        public void monitorCommonLog(String channel, JSONObject message) {
            this.dispatch(monitor -> dispatchCommonLog(channel, message, monitor));
        }

        @Override
        public void monitorEvent(String event, JSONObject category, JSONObject metrics, JSONObject extra) {
            this.dispatch(monitor -> dispatchEvent(event, category, metrics, extra, monitor));
        }
    }
}
