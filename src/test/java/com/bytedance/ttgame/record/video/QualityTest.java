/*
 * Checks how Quality scales a capture size and computes bit rates, and how Bridge packs a size
 * into one long. Quality.RAW.customBitRate is static state on an enum constant shared by all
 * tests, so the bit-rate test resets it to -1 in a finally block.
 */
package com.bytedance.ttgame.record.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;

import com.bytedance.ttgame.record.video.codec.Quality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QualityTest {

    /**
     * Formats the Point as "WxH" so each expected size compares as one string.
     */
    private static String size(Quality quality, int width, int height) {
        Point size = quality.getIdealSize(width, height);
        return size.x + "x" + size.y;
    }

    @Test
    public void idealSizeScalesTheLongEdgeAndKeepsOrientation() {
        // With no hardware encoder listed the alignment is 2, so 590.77 rounds to 592.
        assertEquals("592x1280", size(Quality.High, 1080, 2340));
        // The same dimensions in swapped order come back swapped, so the orientation is kept.
        assertEquals("1280x592", size(Quality.High, 2340, 1080));
        assertEquals("540x960", size(Quality.Middle, 1080, 1920));
        assertEquals("640x360", size(Quality.Low, 640, 360));
        assertEquals("3000x2000", size(Quality.RAW, 3000, 2000));
        // Native asks for the capture size before any GameCapture exists: High, packed as w << 32 | h.
        assertNull(GameCapture.inst());
        // The shift needs a long. Java masks an int shift count to five bits, so an int shifted by
        // 32 would come back unchanged.
        assertEquals(592L << 32 | 1280, Bridge.captureSizeConvert(1080, 2340));
    }

    @Test
    public void bitRateFollowsPixelsFrameRateAndLevel() {
        // 640 × 360 × 30 = 6,912,000 pixels per second, and 1,728,000 is a quarter of that.
        assertEquals(1728000, Quality.Low.calculateBitRate(640, 360, 30));
        // 44 fps uses the HIGH_2 factor and 45 fps uses HIGH_1, so the factor changes between
        // those two rates.
        assertEquals((int) (1280 * 720 * 44 * Quality.DEFAULT_BIT_RATE_FACTOR_HIGH_2), Quality.High.calculateBitRate(1280, 720, 44));
        assertEquals((int) (1280 * 720 * 45 * Quality.DEFAULT_BIT_RATE_FACTOR_HIGH_1), Quality.High.calculateBitRate(1280, 720, 45));
        Quality.RAW.customBitRate = 5000000;
        try {
            assertEquals(5000000, Quality.RAW.calculateBitRate(1920, 1080, 60));
        } finally {
            Quality.RAW.customBitRate = -1;
        }
        // With the override cleared, RAW falls back to 0.12 per pixel per frame: 1920 × 1080 × 60
        // = 124,416,000, and times 0.12 that gives 14,929,920.
        assertEquals((int) (1920 * 1080 * 60 * 0.12d), Quality.RAW.calculateBitRate(1920, 1080, 60));
    }
}
