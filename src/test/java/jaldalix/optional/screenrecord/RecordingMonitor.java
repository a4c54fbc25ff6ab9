/*
 * A test IMonitor that stores each metric event as a JSON object holding its name, category,
 * metrics and extra, and each common log message as it is passed in. event and log return the last
 * one with a given name. The lists are copy-on-write, so reports from other threads can be added
 * while a test reads them.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;

import com.bytedance.gamerecord.ulien.utils.IMonitor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Test monitor: keeps every metric event as {name, category, metrics, extra} and every common log
 * message, so tests can look up the last one of a name.
 */
public class RecordingMonitor implements IMonitor {
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    /**
     * Counts calls to init; the other init arguments are ignored.
     */
    public int inits;

    @Override
    public void init(Context context, String host, String aid, Map<String, Object> config) {
        inits++;
    }

    @Override
    public void monitorEvent(String event, JSONObject category, JSONObject metrics, JSONObject extra) {
        try {
            // A failed put is rethrown unchecked, so the report fails loudly.
            events.add(new JSONObject().put("name", event).put("category", category).put("metrics", metrics).put("extra", extra));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void monitorCommonLog(String channel, JSONObject message) {
        // The channel is dropped; only the message is kept.
        logs.add(message);
    }

    public JSONObject event(String name) {
        return last(events, "name", name);
    }

    public JSONObject log(String name) {
        return last(logs, "event_name", name);
    }

    /**
     * Scans the whole list and keeps the latest match, so a repeated name gives its newest entry
     * and an absent one gives null.
     */
    private static JSONObject last(List<JSONObject> list, String key, String name) {
        JSONObject found = null;
        for (JSONObject item : list) {
            if (name.equals(item.optString(key))) found = item;
        }
        return found;
    }
}
