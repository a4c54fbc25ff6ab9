// Stand-in for the host SDK's delegate API, which no registry serves. The host implements it and
// hands it in through ServiceManager; npthDelegate tags the crash reports.
package com.bytedance.ttgame.tob.common.host.delegate.api;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

public interface HostService extends IService {
    NpthDelegate getNpthDelegate();

    interface NpthDelegate {
        void addOrReplaceTag(String key, String value);
    }
}
