// Stand-in for the host SDK's core data API, which no registry serves. The host implements it and
// hands it in through ServiceManager.
package com.bytedance.ttgame.tob.common.host.base.api.core;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

import org.json.JSONObject;

public interface ICoreDataService extends IService {
    Activity getGameActivity();

    Context getAppContext();

    boolean getScreenSwitch();

    boolean isRunningCloud();

    boolean isDebugMode();

    String getUserId();

    void sendLog(String eventName, JSONObject params);
}
