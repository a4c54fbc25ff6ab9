/*
 * Static time helpers over the monotonic elapsed-realtime clock, including one reading offset by
 * the total that ElapsedTimer has accumulated.
 */
package jaldalix.optional.screenrecord;

import android.os.SystemClock;

public final class Clock {
    public static long elapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

    public static long elapsedRealtimeMicros() {
        // Integer division truncates, so 1,999 ns gives 1 µs.
        return Clock.elapsedRealtimeNanos() / 1000L;
    }

    // Current time minus the time accumulated by ElapsedTimer
    public static long elapsedSinceStartNanos() {
        return Clock.elapsedRealtimeNanos() - ElapsedTimer.getTotalElapsedNs();
    }
}
