// Stand-in for the host SDK's runtime-permission helper, which no registry serves. Permissions
// already held are answered at once; the others are requested through a headless fragment on the
// given activity, which hands the user's answer to the callback.
package com.bytedance.ttgame.tob.common.host.framework.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

/**
 * The request goes out only when the fragment attaches. The fragment removes itself after passing
 * the answer on. An empty answer, such as one from a cancelled request, counts as refused.
 */
public class PermissionController {
    private static final int REQUEST_CODE = 0x5e;

    public interface Callback {
        void onResult(boolean granted, String[] permissions, int[] grantResults);
    }

    public static void checkPermission(Activity activity, String[] permissions, Callback callback) {
        int[] results = new int[permissions.length];
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            results[i] = activity.checkSelfPermission(permissions[i]);
            granted &= results[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onResult(true, permissions, results);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        Callback callback;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (permissions != null) {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            callback.onResult(granted, permissions, grantResults);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
