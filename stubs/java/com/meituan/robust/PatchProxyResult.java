// Stand-in for the hot-fix framework's call result, which no registry serves.
package com.meituan.robust;

public class PatchProxyResult {
    public final Object result;

    public PatchProxyResult(Object result) {
        this.result = result;
    }
}
