/*
 * Builds one named monitoring event from three maps: category, metrics and extra. Each put method
 * returns the event so calls can be chained. flush hands the event to MonitorManager.reportEvent,
 * and toJSONObject nests the three maps under their own keys next to event_name.
 */
package jaldalix.optional.screenrecord;

import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MonitorEvent {
  private String name;
  private Map<String, Object> category = new HashMap<>();
  private Map<String, Object> metrics = new HashMap<>();
  private Map<String, Object> extra = new HashMap<>();

  MonitorEvent(String name) {
    this.name = name;
    // These timing metrics are added at construction; a later putMetric with the same key
    // overwrites them.
    metrics.put("since_start", MonitorConstants.sinceStartMs());
    metrics.put("since_stop", MonitorConstants.sinceStopMs());
  }

  public static MonitorEvent create(String name) {
    return new MonitorEvent(name);
  }

  public MonitorEvent putAllCategory(Map<String, Object> category) {
    this.category.putAll(
            (Map<String, Object>) ZeusTransformUtils.wrapperContextForParams(category, Map.class, "jaldalix.plugin.screenrecord"));
    return this;
  }

  public MonitorEvent putCategory(String key, Object value) {
    this.category.put(key, value);
    return this;
  }

  public MonitorEvent putMetric(String key, Object value) {
    this.metrics.put(key, value);
    return this;
  }

  public MonitorEvent putExtra(String key, Object value) {
    this.extra.put(key, value);
    return this;
  }

  public void flush() {
    MonitorManager.getInstance().reportEvent(this);
  }

  public String getName() {
    return name;
  }

  public JSONObject categoryJson() {
    return new JSONObject(category);
  }

  public JSONObject metricsJson() {
    return new JSONObject(metrics);
  }

  public JSONObject extraJson() {
    return new JSONObject(extra);
  }

  /**
   * Each map becomes its own JSON object, so category, metric and extra keys cannot collide with
   * each other or with event_name.
   */
  public JSONObject toJSONObject() {
    Map<String, Object> map = new HashMap<>();
    map.put("event_name", name);
    map.put("category", categoryJson());
    map.put("metrics", metricsJson());
    map.put("extra", extraJson());
    return new JSONObject(map);
  }
}
