/*
 * Maps a quality level to an encode size and a bit rate. getIdealSize scales the longer screen
 * edge down to the level's base, and the shorter edge in proportion, snapped to the AVC alignment.
 * RAW and small screens keep their size. calculateBitRate multiplies pixels by frame rate by a
 * per-level factor, unless a custom bit rate is set.
 */
package com.bytedance.ttgame.record.video.codec;

import android.graphics.Point;
import android.media.MediaFormat;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import jaldalix.optional.screenrecord.CodecUtils;

public enum Quality {
    High(1280, 0),
    Middle(960, 0),
    Middle480(720, 0),
    Low(640, 0),
    RAW(-1, -1);

    Quality(int base, int customBitRate) {
        this.base = base;
        this.customBitRate = customBitRate;
    }

    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Target length in pixels for the longer edge. RAW holds -1 and returns before any scaling.
     */
    final int base;
    /**
     * Public and mutable on a shared enum constant. Any value above 0 overrides the computed bit
     * rate for every later call on that level.
     */
    public int customBitRate;
    /**
     * One Point per constant, reused and returned by getIdealSize, so each call overwrites the
     * previous result.
     */
    private final Point size = new Point();

    static final int DEFAULT_HEIGHT = 1280;

    static final float SIZE_FACTOR_HIGH = 1.0f;
    static final float SIZE_FACTOR_MIDDLE = 0.75f;
    static final float SIZE_FACTOR_MIDDLE_480 = 0.5625f;
    static final float SIZE_FACTOR_LOW = 0.5f;

    public Point getIdealSize(int screenWidth, int screenHeight) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(screenWidth), new Integer(screenHeight)}, this, changeQuickRedirect, false, "4305a4e1634476484a9278cc0503ebbb");
        if (result != null) {
            return (Point) result.result;
        }
        if (this == RAW) {
            size.set(screenWidth, screenHeight);
            return size;
        }

        int shortEdge = Math.min(screenWidth, screenHeight);
        int longEdge = Math.max(screenWidth, screenHeight);
        if (longEdge <= base) {
            size.set(screenWidth, screenHeight);
            return size;
        } else {
            // Example: High on a 1080x2400 screen gives 1280 * 1080 / 2400 = 576.
            int idealShortEdge = (int) Math.round((double) (base * shortEdge * 1.0f / longEdge));
            int alignment = CodecUtils.getAlignment(MediaFormat.MIMETYPE_VIDEO_AVC);

            // round the short edge to the nearest multiple of the encoder alignment
            int remainder = idealShortEdge % alignment;
            // With alignment 16, 570 leaves remainder 10. Since 10 >= 8 it rounds up to 576; a
            // remainder below 8 would round down.
            if (remainder != 0) {
                idealShortEdge = idealShortEdge - remainder;
                if (remainder >= 0.5f * alignment) {
                    idealShortEdge += alignment;
                }
            }
            // A portrait or square screen keeps the short edge as width, so 1080x2400 becomes
            // 576x1280 and 2400x1080 becomes 1280x576.
            if (screenWidth == shortEdge) {
                size.set(idealShortEdge, base);
            } else {
                size.set(base, idealShortEdge);
            }
            return size;
        }
    }

    public final static double DEFAULT_BIT_RATE_FACTOR_HIGH_1 = (float) 168 / 1000f;
    public final static double DEFAULT_BIT_RATE_FACTOR_HIGH_2 = (float) 11 / 100f;
    public final static double DEFAULT_BIT_RATE_FACTOR_MIDDLE = (float) 3 / 20f;
    public final static double DEFAULT_BIT_RATE_FACTOR_LOW = (float) 1 / 4f;

    /**
     * Bit rate is proportional to the number of pixels, in addition to frame rate.
     * For the same number of pixels, the corresponding bit rate increases as the frame rate.
     */
    public int calculateBitRate(int width, int height, int frameRate) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Integer(width), new Integer(height), new Integer(frameRate)}, this, changeQuickRedirect, false, "c5a63facaeed97122a6f3fac9ccdc615");
        if (result != null) {
            return ((Integer) result.result).intValue();
        }
        if (this.customBitRate > 0) {
            return this.customBitRate;
        }
        double factor = 0.2d;
        switch (this) {
            case High: {
                // High uses the larger factor from 45 fps up. For example, 1280x576 at 60 fps
                // gives 1280 * 576 * 60 * 0.168 ≈ 7,431,782 bits per second.
                factor = frameRate >= 45 ? DEFAULT_BIT_RATE_FACTOR_HIGH_1 : DEFAULT_BIT_RATE_FACTOR_HIGH_2;
                break;
            }
            case Middle:
            case Middle480: {
                factor = DEFAULT_BIT_RATE_FACTOR_MIDDLE;
                break;
            }
            case Low: {
                factor = DEFAULT_BIT_RATE_FACTOR_LOW;
                break;
            }
            case RAW: {
                factor = 0.12d;
                break;
            }
        }
        // The width * height * frameRate product is int arithmetic before the factor widens it to
        // double, so it must stay under Integer.MAX_VALUE. For example, 3840x2160 at 60 fps gives
        // 497,664,000.
        return (int) (width * height * frameRate * factor);
    }

    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "430989eb4cdf6c52385303d41f6111f3");
        if (result != null) {
            return (String) result.result;
        }
        // RAW falls to the default and prints as an empty string.
        switch (this) {
            case High:
                return "High";
            case Middle:
                return "Middle";
            case Middle480:
                return "Middle480";
            case Low:
                return "Low";
            default:
                return "";
        }
    }
}
