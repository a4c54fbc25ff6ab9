// Stand-in for the host SDK's base class of optional (plug-in) services, which no registry serves.
package com.bytedance.ttgame.tob.common.host.base.api.service;

public abstract class AbsOptionalService extends AbsLifecycleService {
}
