package jaldalix.host;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The part of Android's activity manager that Robolectric leaves out: it remembers which activity
 * started an activity for a result from one of its fragments, so the answer goes back to that one.
 */
@Implements(Instrumentation.class)
public class ShadowHostInstrumentation extends ShadowInstrumentation {
    private final Map<Intent, Activity> askers = new IdentityHashMap<>();

    /** The activity that started this request for a result. */
    static Activity asker(Intent request) {
        ShadowHostInstrumentation shadow = Shadow.extract(getInstrumentation());
        return shadow.askers.remove(request);
    }

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                                                               String target, Intent intent, int requestCode,
                                                               Bundle options) {
        askers.put(intent, (Activity) who);
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }
}
