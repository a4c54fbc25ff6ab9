// Stand-in for the host's service registry, which no registry serves. The host registers module
// configs and the services it implements itself; each configured service is created once, through
// its config, on the first getService after its module is registered.
package com.bytedance.ttgame.tob.framework.service.common;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.framework.service.annotation.IServiceConfig;

import java.util.HashMap;
import java.util.Map;

public class ServiceManager {
    private static final Map<Class<?>, IServiceConfig<?>> configs = new HashMap<>();
    private static final Map<Class<?>, Object> services = new HashMap<>();

    public static synchronized void registerModule(IModuleRegister register) {
        Map<Class<? extends IService>, IServiceConfig<? extends IService>> registered = register.registerServices();
        configs.putAll(registered);
        services.keySet().removeAll(registered.keySet());
    }

    public static synchronized <T> void registerService(Class<T> api, T service) {
        services.put(api, service);
    }

    public static synchronized <T> T getService(Class<T> api) {
        Object service = services.get(api);
        if (service == null) {
            IServiceConfig<?> config = configs.get(api);
            if (config == null) {
                return null;
            }
            service = config.newInstance();
            services.put(api, service);
        }
        return api.cast(service);
    }
}
