// Stand-in for the hot-fix framework's dispatcher, which no registry serves. With no patch installed
// every call answers null and the original body runs.
package com.meituan.robust;

public class PatchProxy {
    public static PatchProxyResult proxy(Object[] args, Object target, ChangeQuickRedirect redirect,
                                         boolean isStatic, String methodId) {
        if (redirect == null || !redirect.isSupport(methodId, args)) {
            return null;
        }
        return new PatchProxyResult(redirect.accessDispatch(methodId, args, isStatic ? null : target));
    }
}
