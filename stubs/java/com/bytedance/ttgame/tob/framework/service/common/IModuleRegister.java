// Stand-in for the host's module register API, which no registry serves: a module lists the
// configs of its services and which of them take part in the lifecycle.
package com.bytedance.ttgame.tob.framework.service.common;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.framework.service.annotation.IServiceConfig;

import java.util.List;
import java.util.Map;

public interface IModuleRegister {
    Map<Class<? extends IService>, IServiceConfig<? extends IService>> registerServices();

    List<Class<? extends IService>> getLifecycleServices();
}
