/*
 * Builds a flat monitoring log: every field sits beside event_name in one JSON object. Values are
 * added with put or putAll, and flush sends the log through MonitorManager.reportCommonLog.
 */
package jaldalix.optional.screenrecord;

import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MonitorLog {
  private static final String TAG = "Monitor";

  private String name;
  private Map<String, Object> fields = new HashMap<>();

  MonitorLog(String name) {
    this.name = name;
    fields.put("since_start", MonitorConstants.sinceStartMs());
    fields.put("since_stop", MonitorConstants.sinceStopMs());
  }

  public static MonitorLog create(String name) {
    return new MonitorLog(name);
  }

  public MonitorLog put(String key, Object value) {
    fields.put(key, value);
    return this;
  }

  public JSONObject toJSONObject() {
    Map<String, Object> map = new HashMap<>();
    map.put("event_name", name);
    if (fields != null) {
      // Fields are merged after event_name, so a field with that key replaces the name in the
      // output.
      map.putAll(fields);
    }
    return new JSONObject(map);
  }

  public void flush() {
    MonitorManager.getInstance().reportCommonLog(this);
  }

  public void putAll(Map<String, Object> extra) {
    extra =
            (Map<String, Object>)
                    ZeusTransformUtils.wrapperContextForParams(extra, Map.class, "jaldalix.plugin.screenrecord");
    // A map that is null after wrapping is skipped, leaving the fields unchanged.
    if (extra != null) {
      fields.putAll(extra);
    }
  }
}
