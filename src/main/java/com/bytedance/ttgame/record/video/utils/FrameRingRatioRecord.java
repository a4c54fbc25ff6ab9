/*
 * Counts events over fixed-length time sections and keeps the counts of the current section and
 * the two before it. Callers pass each frame time to checkIfUpdateSection. When a full section has
 * elapsed, the counts shift one slot toward the oldest and the current slot starts at zero. hit
 * adds to the current slot, and getCountPerSecondIn turns a slot into a per-second rate. Several
 * methods first ask PatchProxy and return its non-null result instead of running their body.
 */
package com.bytedance.ttgame.record.video.utils;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.util.Arrays;

public class FrameRingRatioRecord {
    protected static final int INDEX_OLDEST = 0;
    protected static final int INDEX_MIDDLE = 1;
    protected static final int INDEX_CURRENT = 2;
    public static ChangeQuickRedirect changeQuickRedirect;

    private final long sectionDuration;
    /**
     * Slots are indexed by INDEX_OLDEST, INDEX_MIDDLE and INDEX_CURRENT, and only hit writes to
     * the current slot between shifts.
     */
    private final long[] sectionCounts = new long[3];
    /**
     * Grows by one on each shift, so it counts completed sections, not frames.
     */
    private long sectionCount = 0;
    /**
     * A value of 0 or less means no frame time has been seen yet. A first frame time of 0
     * therefore leaves it unset until a positive time arrives.
     */
    private long sectionStartTime = 0;

    public FrameRingRatioRecord(long duration) {
        this.sectionDuration = duration;
    }

    private void advanceSection() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "a0d6b666440fb6420216696f4c693b3d") != null) {
            return;
        }
        sectionCount++;
        shiftCounts(sectionCounts);
    }

    public boolean checkIfUpdateSection(long currentFrameTime) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{currentFrameTime}, this, changeQuickRedirect, false,
                "d69ae88d05367feb88f63f134f5ab5d4");
        if (result != null) {
            return (Boolean) result.result;
        }
        if (sectionStartTime <= 0) {
            //init last reset time
            sectionStartTime = currentFrameTime;
        }

        // Example: with sectionDuration 1000, a first frame at 5000 and a frame at 6000, 6000 -
        // 5000 >= 1000, so the counts shift and the next section is measured from 6000, not from a
        // fixed boundary.
        if (currentFrameTime - sectionStartTime >= sectionDuration) {
            advanceSection();
            sectionStartTime = currentFrameTime;
            return true;
        }
        return false;
    }

    public void hit() {
        // Not synchronized, so hit and checkIfUpdateSection are expected to run on the same
        // thread.
        sectionCounts[INDEX_CURRENT]++;
    }

    public long getPastSectionsCount() {
        return sectionCount;
    }

    private void shiftCounts(long[] counts) {
        counts[INDEX_OLDEST] = counts[INDEX_MIDDLE];
        counts[INDEX_MIDDLE] = counts[INDEX_CURRENT];
        counts[INDEX_CURRENT] = 0;
    }

    /**
     * index must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
     */
    public long getCountIn(int index) {
        return sectionCounts[index];
    }

    /**
     * 获取某一区间内每秒的计数（区间长度为{@link FrameRingRatioRecord#sectionDuration}毫秒）
     *
     * @param index index, {@link #INDEX_CURRENT}, {@link #INDEX_MIDDLE}, {@link #INDEX_OLDEST}
     * @return 该区间内每秒的计数
     */
    public float getCountPerSecondIn(int index) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{index}, this, changeQuickRedirect, false,
                "14827ebfdaa99c4943b6436fe6d4b57f");
        if (result != null) {
            return (Float) result.result;
        }
        // The count is divided by the nominal section length, not by the actual time between
        // shifts. Example: 30 hits with sectionDuration 500 gives 1000 * 30 / 500 = 60 per second.
        // A zero or negative duration returns 0 instead of dividing.
        if (sectionDuration > 0) {
            return 1000f * getCountIn(index) / sectionDuration;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "7107292e99fed08b0c906f8a3e708e2c");
        if (result != null) {
            return (String) result.result;
        }
        return Arrays.toString(sectionCounts);
    }
}
