// Stand-in for the host's service-registry marker, which no registry serves: every service API
// that ServiceManager hands out extends it.
package com.bytedance.ttgame.tob.framework.service.annotation;

public interface IService {
}
