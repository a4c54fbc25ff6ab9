// Stand-in for the host SDK's settings reader, which no registry serves. The host keeps each
// setting from its server as JSON text under its key in the "host_settings" preferences; parse reads
// it back into the given class, or gives null when it is absent or malformed.
package com.bytedance.ttgame.tob.common.host.framework.cache;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class SettingsJsonParser {
    public static <T> T parse(Class<T> type, String key) {
        String json = CachedDataUtils.preferences("host_settings").getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
