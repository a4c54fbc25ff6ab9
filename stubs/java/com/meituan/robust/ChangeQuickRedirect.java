// Stand-in for the hot-fix framework's redirect hook, which no registry serves: a patch installs one
// in a class's changeQuickRedirect field to take over that class's calls.
package com.meituan.robust;

public interface ChangeQuickRedirect {
    boolean isSupport(String methodId, Object[] args);

    Object accessDispatch(String methodId, Object[] args, Object target);
}
