/*
 * Monitoring contract: init with a context, host, aid and config map, then report named events
 * with three JSON objects and per-channel JSON logs.
 */
package com.bytedance.gamerecord.ulien.utils;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public interface IMonitor {
    void init(Context context, String host, String aid, Map<String, Object> config);

    void monitorEvent(String event, JSONObject extraInfo, JSONObject baseInfo, JSONObject clientInfo);

    void monitorCommonLog(String channel, JSONObject message);
}
