// Stand-in for the host's service config, which no registry serves: it builds the implementation
// of one service API.
package com.bytedance.ttgame.tob.framework.service.annotation;

public interface IServiceConfig<T> {
    Object newInstance();

    String getApiName();

    String getImplName();

    boolean isLifecycle();
}
