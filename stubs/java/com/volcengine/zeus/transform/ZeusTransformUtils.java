// Stand-in for the plug-in framework's bytecode-transform helpers, which no registry serves. The
// plug-in runs in the host's own process and class loader, so contexts, objects and resource ids
// pass through unchanged.
package com.volcengine.zeus.transform;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each helper returns its argument or calls the plain Android method directly. preCheckCast throws
 * ClassCastException for an object of another type. registerZeusActivityStub replaces any earlier
 * list kept for the same stub.
 */
public class ZeusTransformUtils {
    private static final Map<String, List<String>> activityStubs = new HashMap<>();

    public static <T> T wrapperContextForParams(T object, Class<?> type, String plugin) {
        return object;
    }

    @SuppressWarnings("unchecked")
    public static <T> T preCheckCast(Object object, Class<? super T> type, String plugin) {
        return (T) type.cast(object);
    }

    public static <T> T wrapperContext(T context, String plugin) {
        return context;
    }

    public static Activity wrapperContext2Activity(Activity activity, String plugin) {
        return activity;
    }

    public static int mapRes(int id, String type, String name) {
        return id;
    }

    public static View inflate(LayoutInflater inflater, int layout, ViewGroup root, String plugin) {
        return inflater.inflate(layout, root);
    }

    public static Resources getResources(Context context, String plugin) {
        return context.getResources();
    }

    public static boolean instanceOf(Object object, Class<?> type) {
        return type.isInstance(object);
    }

    public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode, String plugin) {
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void registerZeusActivityStub(String stub, String[] activities, String plugin) {
        synchronized (activityStubs) {
            activityStubs.put(stub, Arrays.asList(activities));
        }
    }
}
