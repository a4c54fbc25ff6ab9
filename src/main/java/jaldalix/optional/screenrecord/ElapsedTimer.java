/*
 * Static stopwatch: start records a timestamp, stop adds the time since then to a running total,
 * addElapsed adds any amount directly, and reset zeroes everything.
 */
package jaldalix.optional.screenrecord;

public final class ElapsedTimer {
    private static volatile long startTimeNs = 0L;
    private static volatile long totalElapsedNs = 0L;
    private static volatile boolean running = false;

    private ElapsedTimer() {
    }

    public static void reset() {
        running = false;
        startTimeNs = 0L;
        totalElapsedNs = 0L;
    }

    public static void start() {
        // A repeated start keeps the first timestamp instead of restarting.
        if (!running) {
            running = true;
            startTimeNs = Clock.elapsedRealtimeNanos();
        }
    }

    public static void stop() {
        if (running) {
            long now = Clock.elapsedRealtimeNanos();
            // For example, a start at 1,000 ns and a stop at 4,000 ns add 3,000 ns to the total.
            totalElapsedNs += now - startTimeNs;
            running = false;
            startTimeNs = 0L;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static long getTotalElapsedNs() {
        return totalElapsedNs;
    }

    public static void addElapsed(long elapsedNs) {
        totalElapsedNs += elapsedNs;
    }
}
