/*
 * Decides, frame by frame, which game frames a screen recorder should capture, and tracks
 * frame-rate and jank statistics along the way. Each game frame calls onFrameReceive, which stores
 * the frame time, counts jank, may retune the capture rate, rolls a one-second window that posts a
 * statistics event on the main thread, and then returns whether to keep the frame. The static
 * settings filled by parseJSON are shared by every instance. The time ranges of the
 * FrameRingRatioRecord fields are read when an instance is built, so parseJSON must run before
 * construction for them to take effect. reportStatistics emits one summary metric from the totals.
 */
package com.bytedance.ttgame.record.video.utils;

import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.VFrameRate;
import com.bytedance.ttgame.record.video.base.UlienCaptureError;
import com.bytedance.ttgame.record.video.base.UlienCaptureEvent;

import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.MonitorConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FPSMonitor {

    private static final String TAG = "FPSMonitor";

    public static final long MIN_REPORT_INTERVAL_MS = 1000;
    public static final long REPORT_INTERVAL_MS = 5000;
    /**
     * Gap limits in ms passed to isJank; a frame gap must exceed one of these before it can count
     * as small or big jank.
     */
    public static final long SMALL_JANK_INTERVAL_MS = 84;
    public static final long BIG_JANK_INTERVAL_MS = 125;
    public static int sMinCaptureFps = 15; //allow recording with 15fps at least
    public static long sDynamicFpsCheckTimeRange = 20000;
    public static int sDynamicRingFpsCheckThreshold = 5;
    public static int sDynamicTimeoutThreshold = -1;
    public static boolean sDynamicRecordFps = false;
    public static int sFpsDowngradeStep = 3;
    public static int sDynamicExpectFpsUpgradeThreshold = -1;
    public static int sDynamicExpectFpsDowngradeThreshold = 3;
    public static long sAdaptFrameTimeRange = 10000; //ms
    /**
     * A value of zero or less turns off the sectioned jank counts in updateJankSections; only the
     * running totals are kept.
     */
    public static long sJankMonitorSectionDurationMs = 0;
    public static int sStopCaptureThreshold = 3;
    public static int sDynamicBigJankCheckThreshold = 40;  //bigJank比例*600
    public static int sDynamicSmallJankCheckThreshold = 40;  //smallJank比例*600
    public static float sDynamicSmallJankAdjustRate = 0.8f;
    public static float sDynamicBigJankAdjustRate = 0.8f;
    public static float sDynamicFpsAdjustRate = 0.8f;
    public static boolean sAdaptFrameInterval = false;  //shutdown adapting frame interval
    public static int sMaxTimeoutFrameCount = 1;   //允许连续丢弃的帧数阈值，超过则不再丢弃

    /**
     * Time of the last frame that onFrameCounted kept; the throttle measures gaps from here.
     */
    private long lastHitTimeMs;
    /**
     * Time of the previous game frame, kept or not; the stall check measures gaps from here.
     */
    private long lastFrameTimeMs;
    private long firstFrameTimeMs = 0;
    /**
     * Holds the last five game frame times, written at gameFrameCount % 5, so the newest frame
     * sits at the slot of the current count.
     */
    private final long[] frameTimestampRing = new long[5];
    private long gameFrameCount = 0;
    private long captureFrameCount = 0;
    private int lastGameFps = 0;
    private int windowGameFrames = 0;
    private int lastCaptureFps = 0;
    private int windowCaptureFrames = 0;
    /**
     * Minimum ms between kept frames; zero or less turns the throttle off.
     */
    private double frameIntervalLower = -1;
    /**
     * Stays -1, so the stall check is off, until adjustDynamicCaptureFps sets it.
     */
    private double timeoutIntervalMs = -1;
    private int timeoutFrameCount = 0;
    /**
     * Stays -1 in the GAME_ORIGINAL case, which keeps adaptFrameInterval from ever running.
     */
    private int targetCaptureFps = -1;
    /**
     * Reused by every report; only the two keys written in reportWindowFps are ever put into it.
     */
    private final Map<String, Object> reportData = new HashMap<>();
    /**
     * Cleared by adaptFrameInterval after each interval change; while false, the downgrade and
     * upgrade checks and the stable getters all back off.
     */
    public boolean mAdaptFrameStable = true;

    // downgrade reasons counted in groups of three decimal digits
    private long tweakCaptureFps = 0;

    /**
     * fpsRecord and adaptFrameRecord are hit for every game frame, their Secondary twins only for
     * kept frames.
     */
    private final FrameRingRatioRecord fpsRecord = new FrameRingRatioRecord(sDynamicFpsCheckTimeRange);
    private final FrameRingRatioRecord fpsRecordSecondary = new FrameRingRatioRecord(sDynamicFpsCheckTimeRange);
    private final FrameRingRatioRecord adaptFrameRecord = new FrameRingRatioRecord(sAdaptFrameTimeRange);
    private final FrameRingRatioRecord adaptFrameRecordSecondary = new FrameRingRatioRecord(sAdaptFrameTimeRange);
    private final FrameRingRatioRecord smallJankRecord = new FrameRingRatioRecord(sDynamicFpsCheckTimeRange);
    private final FrameRingRatioRecord bigJankRecord = new FrameRingRatioRecord(sDynamicFpsCheckTimeRange);
    private long jankSectionStartMs = 0;
    /**
     * Slot 3 is the total count, slot 4 the count since the last section boundary, slot 0 the
     * total during the first section, and slots 1 and 2 the two newest section results.
     */
    private final long[] smallJankCounts = {0, 0, 0, 0, 0};
    private final long[] bigJankCounts = {0, 0, 0, 0, 0};

    private final VFrameRate frameRate;
    private long reportIntervalMs;
    private long fpsWindowStartMs;
    private long lastReportTimeMs;

    /**
     * frameRate is assigned first because updateCaptureFps reads it.
     */
    public FPSMonitor(VFrameRate frameRate) {
        this.frameRate = frameRate;
        updateCaptureFps(frameRate.expectCaptureFPS);
        setReportIntervalMs(SettingsManager.VideoStatisticsCbIntervalMs);
    }

    /**
     * Returns -1 unless adaptive intervals are on and the last adaptFrameInterval pass found
     * capture close to target.
     */
    public int getStableFPS() {
        if (mAdaptFrameStable && sAdaptFrameInterval) {
            return targetCaptureFps;
        }
        return -1;
    }

    public float getStableFrameIntervalLower() {
        if (mAdaptFrameStable && sAdaptFrameInterval) {
            return (float) frameIntervalLower;
        }
        return -1;
    }

    /**
     * Negative disables window reports, zero uses the 5000 ms default, and any positive value is
     * raised to at least 1000; for example 300 becomes 1000 while 2000 stays 2000.
     */
    private void setReportIntervalMs(long intervalMs) {
        reportIntervalMs = intervalMs < 0 ? Long.MAX_VALUE : intervalMs == 0
                ? REPORT_INTERVAL_MS : Math.max(MIN_REPORT_INTERVAL_MS, intervalMs);
    }

    private void updateCaptureFps(int expectFps) {
        // Capturing at the game's own rate: a zero lower bound lets every frame through and leaves
        // targetCaptureFps unchanged.
        if (expectFps == VFrameRate.GAME_ORIGINAL.expectCaptureFPS) {
            frameIntervalLower = 0;
        } else {
            // Requests below the floor are raised to it; an expectFps of 10 with the default floor
            // gives 15.
            int expect = Math.max(expectFps, sMinCaptureFps);
            targetCaptureFps = expect;
            // With adaptive intervals on, an already adapted bound is kept and only the target
            // changes.
            if (sAdaptFrameInterval && frameIntervalLower > 0) {
                //do nothing, use adaptive frame interval
                if (UlienLog.isDebug()) {
                    UlienLog.d(TAG, "lower = " +frameIntervalLower + " expect = " + expect);
                }
            } else if (frameRate.getExpectCaptureFrameInterval() > 0 && targetCaptureFps == frameRate.expectCaptureFPS) {
                frameIntervalLower = frameRate.getExpectCaptureFrameInterval();
            } else {
                // The bound sits a little below the target period; for expect 30 and upAmplitude 2
                // it is 1000 / 32 = 31.25 ms.
                double lower = 1000f / (frameRate.upAmplitude + expect);
                if (UlienLog.isDebug()) {
                    UlienLog.d(TAG, "lower = " +lower + " expect = " + expect);
                }
                frameIntervalLower = lower;
            }
        }
    }

    private boolean isAboveFrameIntervalLower(double gapTimeMs) {
        if (frameIntervalLower <= 0) {
            return true;
        }
        return gapTimeMs >= frameIntervalLower;
    }

    /**
     * Strictly greater, so a gap equal to the interval is not a stall.
     */
    private boolean isTimeoutGap(long gapTimeMs) {
        return timeoutIntervalMs > 0 && gapTimeMs > timeoutIntervalMs;
    }

    /**
     * Order matters: the frame must be counted and stored before isJank reads the ring, and the
     * one-second window must roll before onFrameCounted adds the kept frame to the new window.
     */
    public boolean onFrameReceive() {
        final long now = nowMs();
        recordFrame(now);
        updateJankSections(now);
        adjustDynamicCaptureFps(now);
        updateFpsWindow(now);
        return onFrameCounted(now);
    }

    private static long nowMs() {
        return System.nanoTime() / 1000000;
    }

    private void updateFpsWindow(long now) {
        if (fpsWindowStartMs <= 0 || fpsWindowStartMs == now) {
            fpsWindowStartMs = now;
        }
        // Snapshots the finished window and resets it; the current frame is counted into the new
        // window by the increment below and by onFrameCounted.
        if (now - fpsWindowStartMs >= 1000) {
            fpsWindowStartMs = now;
            lastGameFps = windowGameFrames;
            lastCaptureFps = windowCaptureFrames;
            windowGameFrames = 0;
            windowCaptureFrames = 0;
            reportWindowFps(now, lastGameFps, lastCaptureFps);
        }
        windowGameFrames++;
    }

    private void recordFrame(long now) {
        if (firstFrameTimeMs <= 0) {
            firstFrameTimeMs = now;
        }
        gameFrameCount++;
        storeFrameTime(now);
    }

    private void storeFrameTime(long now) {
        final long index = gameFrameCount % frameTimestampRing.length;
        frameTimestampRing[(int) index] = now;
    }

    /**
     * Reads the slot that storeFrameTime last wrote, so between frames this is the newest frame
     * time.
     */
    private long getOldestFrameTime() {
        final long index = gameFrameCount % frameTimestampRing.length;
        return frameTimestampRing[(int) index];
    }

    /**
     * Needs five stored frames; before that it reports no jank.
     */
    private boolean isJank(long now, long restrict) {
        //抖动检测，比理论时间高帧数升高才报jank
        if (gameFrameCount < frameTimestampRing.length) {
            return false;
        }
        // The current frame is already counted, so count - 1 is the previous frame and count - 4
        // the frame three gaps before it.
        final int last1 = (int) ((gameFrameCount - 1) % frameTimestampRing.length);
        final long lastIntervalMs = now - frameTimestampRing[last1];
        if (lastIntervalMs > restrict) {
            // Jank needs the last gap both above restrict and above twice the mean of the three
            // gaps before it; with three 16 ms gaps, a 90 ms gap is small jank but not big jank.
            final int last4 = (int) ((gameFrameCount - 4) % frameTimestampRing.length);
            return lastIntervalMs > (frameTimestampRing[last1] - frameTimestampRing[last4]) * 2.0f / 3.0f;
        }

        return false;
    }


    private void reportWindowFps(long now, long game, long capture) {
        if (now - lastReportTimeMs >= reportIntervalMs) {
            lastReportTimeMs = now;
            UlienCaptureEvent captureEvent = UlienCaptureEvent.create(UlienCaptureEvent.EVENT_VIDEO_STATIST);
            reportData.put("capture_fps", capture);
            reportData.put("game_fps", game);
            captureEvent.data = new JSONObject(reportData).toString();
            EventBus.getInstance().postMainThread(captureEvent);
        }
    }

    private boolean onFrameCounted(long frameTimeMs) {
        final long lastFrameTime = lastFrameTimeMs;
        // Updated before any drop below, so stalls are measured between consecutive game frames,
        // kept or not.
        lastFrameTimeMs = frameTimeMs;

        //FPS限制逻辑
        if (lastHitTimeMs > 0 && lastHitTimeMs != frameTimeMs &&
                !isAboveFrameIntervalLower(frameTimeMs - lastHitTimeMs)) {
            // Too soon after the last kept frame; with a 31.25 ms bound and a kept frame at 100
            // ms, a frame at 120 ms is dropped and one at 133 ms is kept. A frame in the same ms
            // as the last kept one skips this check.
            return false;
        }

        // 持续断流，过1帧后每帧保留
        if (lastFrameTime > 0 && frameTimeMs > lastFrameTime
                && isTimeoutGap(frameTimeMs - lastFrameTime)) {
            // With the default limit of 1, the first frame after a stalled gap is dropped and any
            // further consecutive stalled frames are kept.
            timeoutFrameCount++;
            if (timeoutFrameCount > sMaxTimeoutFrameCount) {
                // Stays past the threshold, so every later frame of the stall is kept.
                timeoutFrameCount = sMaxTimeoutFrameCount;
            } else {
                return false;
            }
        } else {
            // Any normal gap resets the stall run.
            timeoutFrameCount = 0;
        }

        // Only kept frames reach here, so the capture counters and the Secondary records count
        // captures, not game frames.
        lastHitTimeMs = frameTimeMs;
        windowCaptureFrames++;
        captureFrameCount++;
        fpsRecordSecondary.hit();
        adaptFrameRecordSecondary.hit();
        return true;
    }

    /**
     * The first call only opens the first section.
     */
    private void updateJankSections(long now) {
        if (jankSectionStartMs <= 0) {
            jankSectionStartMs = now;
            return;
        }

        if (isJank(now, SMALL_JANK_INTERVAL_MS)) {
            ++smallJankCounts[3];
            ++smallJankCounts[4];
        }
        if (isJank(now, BIG_JANK_INTERVAL_MS)) {
            ++bigJankCounts[3];
            ++bigJankCounts[4];
        }

        // Without a section length, only slots 3 and 4 advance.
        if (sJankMonitorSectionDurationMs <= 0) {
            return;
        }

        // During the first section, slot 0 mirrors the total and no section is closed.
        if (now - firstFrameTimeMs <= sJankMonitorSectionDurationMs) {
            smallJankCounts[0] = smallJankCounts[3];
            bigJankCounts[0] = bigJankCounts[3];
            return;
        }

        // A section closes once its length has passed; slot 2 takes the total minus the count
        // since the last boundary, and slot 1 takes the old slot 2. With a total of 10 and 4 since
        // the boundary, slot 2 becomes 6.
        if (now - jankSectionStartMs >= sJankMonitorSectionDurationMs) {
            jankSectionStartMs = now;

            if (smallJankCounts[3] - smallJankCounts[4] >= 0) {
                smallJankCounts[1] = smallJankCounts[2];
                smallJankCounts[2] = smallJankCounts[3] - smallJankCounts[4];
            }
            if (bigJankCounts[3] - bigJankCounts[4] >= 0) {
                bigJankCounts[1] = bigJankCounts[2];
                bigJankCounts[2] = bigJankCounts[3] - bigJankCounts[4];
            }

            // Restarts the per-section counts for the next section.
            bigJankCounts[4] = 0;
            smallJankCounts[4] = 0;
        }
    }

    private void adjustDynamicCaptureFps(long now) {
        if (!sDynamicRecordFps) {
            return;
        }
        // Compound OR evaluates every call, so each record rolls its own section even when an
        // earlier one already reported a roll.
        boolean isTimeToCheck = fpsRecord.checkIfUpdateSection(now);
        isTimeToCheck |= fpsRecordSecondary.checkIfUpdateSection(now);
        isTimeToCheck |= smallJankRecord.checkIfUpdateSection(now);
        isTimeToCheck |= bigJankRecord.checkIfUpdateSection(now);

        fpsRecord.hit();
        adaptFrameRecord.hit();
        if (isJank(now, SMALL_JANK_INTERVAL_MS)) {
            smallJankRecord.hit();
        }
        if (isJank(now, BIG_JANK_INTERVAL_MS)) {
            bigJankRecord.hit();
        }

        // Checks only on a section roll, once fpsRecord has two past sections and at least one
        // full one-second window has produced kept frames.
        if (isTimeToCheck && fpsRecord.getPastSectionsCount() >= 2 && lastCaptureFps > 0) {
            if (sDynamicTimeoutThreshold > 0) {
                // For a rate of 60 and a threshold of 10 this gives 20 ms. A rate at or below the
                // threshold yields infinity or a negative value, both of which leave the stall
                // check off.
                timeoutIntervalMs = 1000f / (fpsRecord.getCountPerSecondIn(1) - sDynamicTimeoutThreshold);
            }

            if (shouldDowngradeFps()) {
                final int targetFps = computeTargetFps(true);
                // Going below the floor either posts error 107 with the record's text, when the
                // game rate exceeds its expected rate by more than sStopCaptureThreshold, or
                // clamps the target to the floor once.
                if (targetFps < sMinCaptureFps) {
                    if (frameRate.expectGameFps > 0 &&
                            fpsRecord.getCountPerSecondIn(1) - frameRate.expectGameFps > sStopCaptureThreshold) {
                        final UlienCaptureError error = UlienCaptureError.create(107, fpsRecord.toString());
                        EventBus.getInstance().postMainThread(error);
                   } else if (targetCaptureFps > sMinCaptureFps) {
                        //帧率降到阈值
                        updateCaptureFps(sMinCaptureFps);
                    }
                } else {
                    updateCaptureFps(targetFps);
                }
            } else if (shouldUpgradeFps()) {
                // Upgrades move up by 3, capped at the frame rate's expected capture rate.
                updateCaptureFps(computeTargetFps(false));
            }
        }
        if (sAdaptFrameInterval && targetCaptureFps > 0) {
            adaptFrameInterval(now);
        }
    }

    private int computeTargetFps(boolean downgrade) {
        int target;

        if (downgrade) {
            // The step starts from the lower of the target and the measured rate, truncated; a
            // target of 30 and a rate of 27.6 give 27 - 3 = 24.
            double adjustedCapture = fpsRecord.getCountPerSecondIn(1);
            if (targetCaptureFps > adjustedCapture && adjustedCapture > 0) {
                target = (int) adjustedCapture;
            } else {
                target = targetCaptureFps;
            }

            target -= 3;
        } else {
            target = Math.min(targetCaptureFps + 3, frameRate.expectCaptureFPS);
        }

        return target;
    }

    /**
     * The default threshold of -1 keeps upgrades off until configuration sets a positive value.
     */
    private boolean shouldUpgradeFps() {
        if (!mAdaptFrameStable || sDynamicExpectFpsUpgradeThreshold <= 0) {
            return false;
        }

        // Upgrades only when this rate exceeds the game's expected rate by more than the threshold
        // and the target is still below the expected capture rate.
        double adaptFps = fpsRecord.getCountPerSecondIn(1);
        if (frameRate.expectGameFps > 0) {
            double diff = adaptFps - frameRate.expectGameFps;
            if(UlienLog.isDebug()) {
                UlienLog.d(TAG, "diff =  " + diff);
            }
            if (diff > sDynamicExpectFpsUpgradeThreshold) {
                if(UlienLog.isDebug()) {
                    UlienLog.d(TAG, "too high " + diff);
                }
                if (targetCaptureFps >= frameRate.expectCaptureFPS) {
                    if(UlienLog.isDebug()) {
                        UlienLog.d(TAG, "too high " + diff + " " + "but unable to upgrade");
                    }
                    return false;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Checks reasons in a fixed order and records only the first that fires.
     */
    private boolean shouldDowngradeFps() {
        if (!mAdaptFrameStable) {
            return false;
        }

        double adaptFps = fpsRecord.getCountPerSecondIn(1);
        double captureFps = fpsRecord.getCountPerSecondIn(0);
        // True when index 0's rate exceeds index 1's rate by more than the threshold; a negative
        // threshold counts as 0.
        boolean fpsHit = adaptFps > 0 && captureFps - adaptFps > Math.max(sDynamicRingFpsCheckThreshold, 0);
        if (frameRate.expectGameFps > 0) {
            double diff = frameRate.expectGameFps - adaptFps;
            if(UlienLog.isDebug()) {
                UlienLog.d(TAG, "diff =  " + diff);
            }
            if (diff > sDynamicExpectFpsDowngradeThreshold) {
                if(UlienLog.isDebug()) {
                    UlienLog.d(TAG, "too low " + diff);
                }
                // Each reason adds to its own group of three decimal digits: 1 for the rate gap,
                // 1000 for small jank, 1000000 for big jank and 1000000000 for the expected-rate
                // gap.
                tweakCaptureFps += 1000 * 1000 * 1000;
                return true;
            }
        }

        if (fpsHit) {
            tweakCaptureFps += 1;
            return true;
        }

        // The difference between index 1's and index 0's jank rates is scaled by 600 before the
        // comparison; a 0.08 per second difference gives 48, which is above the default of 40.
        if ((double) (smallJankRecord.getCountPerSecondIn(1) * 600.0f) - smallJankRecord.getCountPerSecondIn(0) * 600.0f >
                Math.max(sDynamicSmallJankCheckThreshold, 0)) {
            tweakCaptureFps += 1000;
            return true;
        }
        if ((double) (bigJankRecord.getCountPerSecondIn(1) * 600.0f) - bigJankRecord.getCountPerSecondIn(0) * 600.0f >
                Math.max(sDynamicBigJankCheckThreshold, 0)) {
            tweakCaptureFps += 1000 * 1000;
            return true;
        }

        return false;
    }

    /**
     * Runs on a section roll of either record and moves frameIntervalLower a quarter of the way
     * toward the target period.
     */
    private void adaptFrameInterval(long now) {
        final boolean updateFps = adaptFrameRecord.checkIfUpdateSection(now);
        final boolean updateFpsSecondary = adaptFrameRecordSecondary.checkIfUpdateSection(now);
        if (updateFps || updateFpsSecondary) {
            // The kept-frame rate is compared with the target; within 2 fps counts as stable.
            float captureFps = adaptFrameRecordSecondary.getCountPerSecondIn(1);
            float diff = captureFps - targetCaptureFps;
            if (Math.abs(diff) < 2) {
                mAdaptFrameStable = true;
                if (UlienLog.isDebug()) {
                    UlienLog.d(TAG, "skip adapting, no need to adapt");
                }
                return;
            }
            // This is the mean game frame period in ms. If it already exceeds the bound while
            // capture is below target, the throttle is not what drops frames, so changing the
            // bound cannot raise capture.
            final double currentUpperFps = 1000f / adaptFrameRecord.getCountPerSecondIn(1);
            if (currentUpperFps - frameIntervalLower > 0 && diff < 0) {
                mAdaptFrameStable = true;
                if (UlienLog.isDebug()) {
                    UlienLog.d(TAG, "skip adapting, impossible to increase captureFPS");
                }
                return;
            }

            //每次向目标间隔调整差值的四分之一
            final float exceptInterval = 1000f / targetCaptureFps;
            final float currentInterval = 1000f / captureFps;
            // For a target of 30 (33.33 ms) and a capture of 36 (27.78 ms), the bound grows by
            // about 1.39 ms.
            final double adaptFrameIntervalRange = (exceptInterval - currentInterval) / 4;

            if (UlienLog.isDebug()) {
                UlienLog.d(TAG, "adaptFrameIntervalRange = " + adaptFrameIntervalRange +
                        "currentInterval "+ currentInterval + "exceptInterval " + exceptInterval
                        + " frameIntervalLower" + frameIntervalLower);
            }
            frameIntervalLower += adaptFrameIntervalRange;
            // Marks the state unstable, which pauses the downgrade and upgrade checks until a
            // later pass finds capture stable.
            mAdaptFrameStable = false;
        }
    }

    public boolean hasTweakCaptureFPS() {
        return tweakCaptureFps != 0;
    }

    /**
     * Must run after frames have arrived; with no frames, each duration-based value reports 0.
     */
    public void reportStatistics() {
        long oldestFrameTime = getOldestFrameTime();
        // Seconds from the first frame to the newest frame.
        double duration = (oldestFrameTime - firstFrameTimeMs) * 1.0f / 1000;
        // Seconds from the end of the first jank section to the latest section boundary; used to
        // normalise slot 2.
        double duration2 = (jankSectionStartMs - firstFrameTimeMs - sJankMonitorSectionDurationMs) * 1.0f / 1000;
        // The counter is split by digit groups; the last group divides by 1000000 only, so the
        // expected-rate count appears in it multiplied by 1000.
        MonitorConstants.metricEvent("ulien_video_capture_fps")
                .putCategory("use_dynamic_fps", sDynamicRecordFps)
                .putCategory("adapt_frame", sAdaptFrameInterval)
                .putMetric("dy_fps_hit_0", tweakCaptureFps % 1000)
                .putMetric("dy_fps_hit_1", tweakCaptureFps / 1000 % 1000)
                .putMetric("dy_fps_hit_2", tweakCaptureFps / 1000000)
                .putMetric("duration", duration > 0 ? duration : 0)
                .putMetric("capture_fps", duration > 0 ? captureFrameCount * 1.0f / duration : 0)
                .putMetric("game_fps", duration > 0 ? gameFrameCount * 1.0f / duration : 0)
                .putMetric("game_small_jank_0", smallJankCounts[0])
                .putMetric("game_small_jank_1", smallJankCounts[1])
                .putMetric("game_small_jank_2", smallJankCounts[2])
                .putMetric("game_small_jank", smallJankCounts[3])
                .putMetric("game_big_jank_0", bigJankCounts[0])
                .putMetric("game_big_jank_1", bigJankCounts[1])
                .putMetric("game_big_jank_2", bigJankCounts[2])
                .putMetric("game_big_jank", bigJankCounts[3])
                .putMetric("nor_game_small_jank", duration > 0 ? smallJankCounts[3] * 600.0f / duration : 0)
                .putMetric("nor_game_small_jank_2", duration2 > 0 ? smallJankCounts[2] * 600.0f / duration2 : 0)
                .putMetric("nor_game_big_jank", duration > 0 ? bigJankCounts[3] * 600.0f / duration : 0)
                .putMetric("nor_game_big_jank_2", duration2 > 0 ? bigJankCounts[2] * 600.0f / duration2 : 0)
                .putMetric("game_ignore_section_duration_ms", sJankMonitorSectionDurationMs)
                .flush();
    }

    /**
     * Only the settings object is changed; keys missing from json keep their current values.
     */
    public static void parseJSON(JSONObject json) {
        try {
            sJankMonitorSectionDurationMs = json.optLong("jank_ignore_section_duration_ms", sJankMonitorSectionDurationMs);

            // The dynamic keys below are read only when this ends up enabled.
            sDynamicRecordFps = 1 == json.optInt("screen_record_dymanic_fps", sDynamicRecordFps ? 1 : 0);
            if (sDynamicRecordFps) {
                sMinCaptureFps = json.optInt("dymanic_min_capture_fps", sMinCaptureFps);
                sDynamicFpsCheckTimeRange = json.optLong("dymanic_fps_check_time_range", sDynamicFpsCheckTimeRange);
                sDynamicRingFpsCheckThreshold = json.optInt("dymanic_ring_fps_check_threshold", sDynamicRingFpsCheckThreshold);
                sDynamicExpectFpsDowngradeThreshold = json.optInt("dymanic_expect_fps_downgrade_threshold", sDynamicExpectFpsDowngradeThreshold);
                sDynamicExpectFpsUpgradeThreshold = json.optInt("dymanic_expect_fps_upgrade_threshold", sDynamicExpectFpsUpgradeThreshold);
                sDynamicTimeoutThreshold = json.optInt("dymanic_timeout_threshold", sDynamicTimeoutThreshold);
                sFpsDowngradeStep = json.optInt("fps_downgrade_step", sFpsDowngradeStep);
                sAdaptFrameTimeRange = json.optLong("adapt_frame_time_range", sAdaptFrameTimeRange);
                sStopCaptureThreshold = json.optInt("stop_capture_threshold", sStopCaptureThreshold);
                sDynamicBigJankCheckThreshold = json.optInt("dymanic_bigJank_check_threshold", sDynamicBigJankCheckThreshold);
                sDynamicSmallJankCheckThreshold = json.optInt("dymanic_smallJank_check_threshold", sDynamicSmallJankCheckThreshold);
                sDynamicSmallJankAdjustRate = (float) json.optDouble("dymanic_smallJank_adjust_rate", sDynamicSmallJankAdjustRate);
                sDynamicBigJankAdjustRate = (float) json.optDouble("dymanic_bigJank_adjust_rate", sDynamicBigJankAdjustRate);
                sDynamicFpsAdjustRate = (float) json.optDouble("dymanic_fps_adjust_rate", sDynamicFpsAdjustRate);
                sAdaptFrameInterval = 1 == json.optInt("adapt_frame_interval", sAdaptFrameInterval ? 1 : 0);
            }

            if (UlienLog.isDebug()) {
                UlienLog.d(TAG, "sIgnoreJankSectionDurationMs:" + sJankMonitorSectionDurationMs + ", sDynamicRecordFps:"
                        + sDynamicRecordFps + ", sMinCaptureFps:" + sMinCaptureFps + ", sDynamicFpsCheckTimeRange:"
                        + sDynamicFpsCheckTimeRange + ", sDynamicRingFpsCheckThreshold:" + sDynamicRingFpsCheckThreshold + ", sDynamicExpectFpsDowngradeThreshold:"
                        + sDynamicExpectFpsDowngradeThreshold + ", sDynamicExpectFpsUpgradeThreshold:" + sDynamicExpectFpsUpgradeThreshold + ", sFpsDowngradeStep:"
                        + sFpsDowngradeStep + ", sAdaptFrameTimeRange:" + sAdaptFrameTimeRange + ", sStopCaptureThreshold:" + sStopCaptureThreshold
                        + ", sDynamicBigJankCheckThreshold:" + sDynamicBigJankCheckThreshold + ", sDynamicSmallJankCheckThreshold:" + sDynamicSmallJankCheckThreshold
                        + ", sDynamicSmallJankAdjustRate:" + sDynamicSmallJankAdjustRate + ", sDynamicBigJankAdjustRate:" + sDynamicBigJankAdjustRate
                        + ", sDynamicFpsAdjustRate:" + sDynamicFpsAdjustRate + ", sAdaptFrameInterval:" + sAdaptFrameInterval
                        + ", sDynamicTimeoutThreshold:" + sDynamicTimeoutThreshold);
            }
        } catch (Exception e) {
            // Any failure stops parsing, so keys read before it keep their new values.
            UlienLog.e(TAG, e.getMessage());
        }
    }
}
