/*
 * Static helpers that pick and size a MediaCodec encoder for a MIME type and estimate an audio
 * bitrate. Every encoder search starts from listCodecInfos, keeps encoders that list the type, and
 * then either takes the first hardware one that accepts a size and rate (findHardwareEncoder) or
 * ranks all of them by their width and height ranges (findCompatibleEncoder).
 * calculateCompatibleSize then fits a requested size and frame rate to one encoder's capabilities.
 * Hardware detection uses the platform flag from Android Q onward and a codec-name check before
 * it. The other methods check a file path and look up per-model codec errors to ignore in
 * SettingsManager.
 */
package jaldalix.optional.screenrecord;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Range;

import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class CodecUtils {
    /**
     * Every method that checks it starts by calling PatchProxy.proxy with this field; a non-null
     * result is returned in place of running the method body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    private static final String TAG = "CodecUtils";
    /**
     * Rows of sample-rate range [min, max), channel count and bitrate range, read in order by
     * estimateBitrate. The first row that matches both channels and rate wins, so the row order
     * matters where ranges overlap.
     */
    private static final List<BitrateRange> BITRATE_TABLE = Arrays.asList(
            new BitrateRange(11025, 16000, 1, 8000, 15999),
            new BitrateRange(16000, 24000, 1, 16000, 31999),
            new BitrateRange(24000, 32000, 1, 32000, 55999),
            new BitrateRange(32000, 48000, 1, 56000, 160000),
            new BitrateRange(48000, 100000, 1, 160001, 288000),
            new BitrateRange(11025, 16000, 2, 16000, 23999),
            new BitrateRange(16000, 24000, 2, 24000, 39999),
            new BitrateRange(24000, 32000, 2, 40000, 95999),
            new BitrateRange(32000, 48000, 2, 96000, 320001),
            new BitrateRange(48000, 100000, 2, 320001, 576000),
            new BitrateRange(24000, 32000, 5, 160000, 239999),
            new BitrateRange(32000, 48000, 5, 240000, 279999),
            new BitrateRange(48000, 100000, 5, 280000, 800000));

    /**
     * Lollipop and later read the regular codec list in one call; older releases index the static
     * list one codec at a time into a new array.
     */
    private static MediaCodecInfo[] listCodecInfos() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, null, changeQuickRedirect, true, "d47d4d9a0ce83c9441d85504313f54c3");
        if (proxyResult != null) {
            return (MediaCodecInfo[]) proxyResult.result;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        } else {
            final int codecCount = MediaCodecList.getCodecCount();
            final MediaCodecInfo[] codecInfos = new MediaCodecInfo[codecCount];
            for (int i = 0; i < codecCount; i++) {
                codecInfos[i] = MediaCodecList.getCodecInfoAt(i);
            }
            return codecInfos;
        }
    }

    /**
     * Returns the largest of min(width alignment, height alignment) over hardware encoders for the
     * type, never below 2. For example, encoders with alignments (2, 2) and (16, 8) give 8. Before
     * Lollipop no capability is read, so the result stays 2.
     */
    public static int getAlignment(String mimeType) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{mimeType}, null, changeQuickRedirect, true, "999ab92c728fba95821e1c7ddb9bec34");
        if (proxyResult != null) {
            return (int) proxyResult.result;
        }
        int alignment = 2;
        MediaCodecInfo[] infos = listCodecInfos();
        for (int i = 0; i < infos.length; i++) {
            MediaCodecInfo info = infos[i];
            if (info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(mimeType)) {
                if (isHardwareEncoder(info)) {
                    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mimeType);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alignment = Math.max(alignment, Math.min(capabilities.getVideoCapabilities().getWidthAlignment(), capabilities.getVideoCapabilities().getHeightAlignment()));
                    }
                }
            }
        }
        return alignment;
    }

    /**
     * Walks the codec list in order and returns the first encoder that supports the type, counts
     * as hardware and accepts the size and frame rate, or null when none does.
     */
    public static MediaCodecInfo findHardwareEncoder(String mimeType, int width, int height, int framerate) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{mimeType, width, height, framerate}, null, changeQuickRedirect, true, "d7469b8fbc483e6a0bd20182e89d5a65");
        if (proxyResult != null) {
            return (MediaCodecInfo) proxyResult.result;
        }
        MediaCodecInfo[] infos = listCodecInfos();
        MediaCodecInfo result = null;
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(mimeType)) {
                UlienLog.d(TAG, "findCompatibleHardwareEncoder: name:" + info.getName()
                        + ", type:" + Arrays.toString(info.getSupportedTypes())
                        + ", hardware:" + isHardwareEncoder(info));
                if (isHardwareEncoder(info)) {
                    if (supportsSizeAndRate(info, mimeType, width, height, framerate)) {
                        result = info;
                        // The first match in list order wins; later hardware encoders are not
                        // compared.
                        break;
                    }
                }
            }
        }

        UlienLog.d(TAG, "findHardwareEncoder: result: " + (result != null ? result.getName() : "null"));
        return result;
    }

    /**
     * Checks the size both as given and with width and height swapped, so a portrait request also
     * matches an encoder that only lists the landscape size. The frame rate must fall inside the
     * supported frame-rate range.
     */
    private static boolean supportsSizeAndRate(MediaCodecInfo info, String mimeType, int width, int height, int frameRate) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{info, mimeType, width, height, frameRate}, null, changeQuickRedirect, true, "5d4ea7cd0a476a7ea3d541db60f3e155");
        if (proxyResult != null) {
            return (boolean) proxyResult.result;
        }
        UlienLog.d(TAG, "checkCodecCapabilities: w= " + width + ", h=" + height + ", fR=" + frameRate);

        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
            boolean sizeSupport = videoCapabilities.isSizeSupported(width, height) || videoCapabilities.isSizeSupported(height, width);
            boolean frameRateSupport = videoCapabilities.getSupportedFrameRates().contains(frameRate);
            return sizeSupport && frameRateSupport;
        } else {
            // Before Lollipop there is no capability API to check, so every encoder is accepted.
            return true;
        }
    }

    /**
     * Keeps every encoder for the type, hardware or software, and lets selectBestEncoder rank
     * them.
     */
    public static MediaCodecInfo findCompatibleEncoder(String mimeType) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{mimeType}, null, changeQuickRedirect, true, "0bf91ad59445dd9a6f9e6f83f881817f");
        if (proxyResult != null) {
            return (MediaCodecInfo) proxyResult.result;
        }
        MediaCodecInfo[] infos = listCodecInfos();
        for (int i = 0, l = infos.length; i < l; i++) {
            MediaCodecInfo info = infos[i];
            if (!info.isEncoder() || !Arrays.asList(info.getSupportedTypes()).contains(mimeType)) {
                // Entries are cleared in place rather than copied out, so selectBestEncoder has to
                // skip null slots.
                infos[i] = null;
            }
        }

        MediaCodecInfo result = selectBestEncoder(infos, mimeType);
        UlienLog.d(TAG, "findCompatibleEncoderByMimeType: result: " + (result != null ? result.getName() : "null"));
        return result;
    }

    /**
     * Before Lollipop returns the first non-null entry. Afterwards the first non-null entry starts
     * as best, and a later one replaces it only when its supported width and height ranges each
     * contain the current best's ranges.
     */
    private static MediaCodecInfo selectBestEncoder(MediaCodecInfo[] infos, String mimeType) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{infos, mimeType}, null, changeQuickRedirect, true, "5a93f2ae3436db547474e1c49a28fd3a");
        if (proxyResult != null) {
            return (MediaCodecInfo) proxyResult.result;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            for (MediaCodecInfo info : infos) {
                if (info != null) {
                    return info;
                }
            }
            return null;
        }

        MediaCodecInfo bestCodec = null;
        MediaCodecInfo.VideoCapabilities bestCapabilities = null;
        for (int i = 0, l = infos.length; i < l; i++) {
            MediaCodecInfo info = infos[i];
            if (info != null) {
                MediaCodecInfo.VideoCapabilities capabilities = info.getCapabilitiesForType(mimeType).getVideoCapabilities();
                // The current best is passed first and the candidate second, so the candidate wins
                // only if its ranges contain the best's ranges.
                if (bestCodec == null || coversCapabilities(bestCapabilities, capabilities)) {
                    bestCodec = info;
                    bestCapabilities = capabilities;
                }
            }
        }
        return bestCodec;
    }

    /**
     * True only on Lollipop or later and only when both the width range and the height range of
     * the second argument contain those of the first.
     */
    private static boolean coversCapabilities(MediaCodecInfo.VideoCapabilities captureCapabilities, MediaCodecInfo.VideoCapabilities encoderCapabilities) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{captureCapabilities, encoderCapabilities}, null, changeQuickRedirect, true, "d3b391f4c28ce3ec161aa7e75c169237");
        if (proxyResult != null) {
            return (boolean) proxyResult.result;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                encoderCapabilities.getSupportedWidths().contains(captureCapabilities.getSupportedWidths()) &&
                encoderCapabilities.getSupportedHeights().contains(captureCapabilities.getSupportedHeights());
    }

    /**
     * Only logs the encoder's width, height, frame-rate and bitrate ranges and its alignments;
     * nothing is returned or stored.
     */
    private static void dumpEncoderInfo(MediaCodecInfo info, String mimeType) {
        if (PatchProxy.proxy(new Object[]{info, mimeType}, null, changeQuickRedirect, true, "54c3198e2e1cbce0f36f70eac7a33dfd") != null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mimeType);
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

            UlienLog.d(TAG, "dumping video encoder: " + info.getName());
            Range<Integer> sw = videoCapabilities.getSupportedWidths();
            Range<Integer> sh = videoCapabilities.getSupportedHeights();
            Range<Integer> srf = videoCapabilities.getSupportedFrameRates();
            Range<Integer> br = videoCapabilities.getBitrateRange();
            int widthAlignment = videoCapabilities.getWidthAlignment();
            int heightAlignment = videoCapabilities.getHeightAlignment();
            UlienLog.d(TAG, "width Range:" + sw.getLower() + " - " + sw.getUpper());
            UlienLog.d(TAG, "height Range:" + sh.getLower() + " - " + sh.getUpper());
            UlienLog.d(TAG, "frameRate Range:" + srf.getLower() + " - " + srf.getUpper());
            UlienLog.d(TAG, "bitrate Range:" + br.getLower() + " - " + br.getUpper());
            UlienLog.d(TAG, "width align:" + widthAlignment);
            UlienLog.d(TAG, "height align:" + heightAlignment);
        }
    }

    /**
     * Returns {width, height, frameRate}. Each side is first rounded down to the encoder's
     * alignment. A side over the encoder's maximum is set to that maximum, and the other side is
     * worked out again from the input aspect ratio. Example: 2400x1080 with alignment 2, maximum
     * width 1920 and maximum height 1088 gives width 1920 and height 1920*1080/2400 = 864.
     */
    public static int[] calculateCompatibleSize(MediaCodecInfo.CodecCapabilities codecCapabilities, int videoWidth, int videoHeight, int videoFrameRate) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{codecCapabilities, videoWidth, videoHeight, videoFrameRate}, null, changeQuickRedirect, true, "49d92e86b023b6157ba69984e4948d5e");
        if (proxyResult != null) {
            return (int[]) proxyResult.result;
        }
        UlienLog.d(TAG, "calculateCompatibleSize: input size: (" + videoWidth + ", " + videoHeight + ")" + ", frameRate:" + videoFrameRate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
            int supportedWidth = videoCapabilities.getSupportedWidths().getUpper();
            int supportedHeight = videoCapabilities.getSupportedHeights().getUpper();

            int alignedWidth = alignDown(videoWidth, videoCapabilities.getWidthAlignment());
            int alignedHeight = alignDown(videoHeight, videoCapabilities.getHeightAlignment());

            // Clamp to the encoder's maximum size, scaling the other side by the input aspect ratio.
            int resultWidth;
            int resultHeight;
            // A width clamp also rescales alignedHeight, so the height test below sees the scaled
            // value.
            if (alignedWidth > supportedWidth) {
                resultWidth = supportedWidth;
                alignedHeight = alignDown((int) (supportedWidth * videoHeight * 1.0f / videoWidth), videoCapabilities.getHeightAlignment());
            } else {
                resultWidth = alignedWidth;
            }
            // A height clamp recomputes the width from the original input, replacing any width set
            // by the branch above.
            if (alignedHeight > supportedHeight) {
                resultHeight = supportedHeight;
                resultWidth = alignDown((int) (videoWidth * supportedHeight * 1.0f / videoHeight), videoCapabilities.getWidthAlignment());
            } else {
                resultHeight = alignedHeight;
            }

            // The frame rate is capped at the encoder's upper limit and never raised.
            int supportedFrameRate = videoCapabilities.getSupportedFrameRates().getUpper();
            videoFrameRate = Math.min(supportedFrameRate, videoFrameRate);
            UlienLog.d(TAG, "calculateCompatibleSize: result size: (" + resultWidth + ", " + resultHeight + ")" + ", frameRate:" + videoFrameRate);
            return new int[]{resultWidth, resultHeight, videoFrameRate};
        } else {
            UlienLog.d(TAG, "calculateCompatibleSize: nothing to do.");
            return new int[]{videoWidth, videoHeight, videoFrameRate};
        }
    }

    /**
     * Rounds toward zero to a multiple of align, for example alignDown(1081, 16) = 1081 - 9 =
     * 1072. An align of 0 throws ArithmeticException.
     */
    private static int alignDown(int value, int align) {
        int rem = value % align;
        return rem != 0 ? value - rem : value;
    }

    /**
     * Example: 44100 Hz with 2 channels matches the 32000–48000 stereo row, so coef = 12100/16000
     * = 0.75625 and the result is about 96000 + 0.75625*224001 = 265400. bitsPerSample is used
     * only in the fallback.
     */
    public static int estimateBitrate(int sampleRate, int channels, int bitsPerSample) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{sampleRate, channels, bitsPerSample}, null, changeQuickRedirect, true, "cca21280e94772d2739696ad35f77f1e");
        if (proxyResult != null) {
            return (int) proxyResult.result;
        }
        for (int i = 0; i < BITRATE_TABLE.size(); i++) {
            BitrateRange range = BITRATE_TABLE.get(i);
            if (range.getChannels() == channels && range.supportsSampleRate(sampleRate)) {
                return range.interpolateBitrate(sampleRate);
            }
        }
        // Used when no row matches, for example 8000 Hz mono at 16 bits gives 1*8000*16*0.1 =
        // 12800.
        return (int) (channels * sampleRate * bitsPerSample * 0.1f);
    }

    /**
     * Null or empty paths give false. Any other path is accepted once a File object can be built
     * for it; whether the file exists is not checked.
     */
    public static boolean isValidFilePath(String filePath) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{filePath}, null, changeQuickRedirect, true, "2872559e9878f00cd8eda0ead878229c");
        if (proxyResult != null) {
            return (boolean) proxyResult.result;
        }
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }

        try {
            new File(filePath);
            return true;
        } catch (Exception e) {
            UlienLog.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    public static boolean isHardwareEncoder(MediaCodecInfo info) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{info}, null, changeQuickRedirect, true, "22cc4d2ea715b91a2ac261e9efbd5482");
        if (proxyResult != null) {
            return (boolean) proxyResult.result;
        }
        // From Q onward the platform flag decides; before Q the result is the negation of the name
        // check in isSoftwareCodec.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            UlienLog.d(TAG, "isHardwareAccelerated: Android Q API");
            return isHardwareAccelerated(info);
        } else {
            return !isSoftwareCodec(info);
        }
    }

    private static boolean isHardwareAccelerated(MediaCodecInfo info) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{info}, null, changeQuickRedirect, true, "10dd07b21940ca2bce00b6cf95261c8d");
        if (proxyResult != null) {
            return (boolean) proxyResult.result;
        }
        return info.isHardwareAccelerated();
    }

    /**
     * Before Q, "arc." names count as hardware. Known software prefixes such as "omx.google." and
     * "c2.android." count as software, as do Samsung ".sw." names. Any other name counts as
     * software unless it starts with "omx." or "c2.". For example, "omx.qcom.video.encoder.avc"
     * counts as hardware.
     */
    private static boolean isSoftwareCodec(MediaCodecInfo info) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{info}, null, changeQuickRedirect, true, "913ef90bfadfe146a3921190c180b79d");
        if (proxyResult != null) {
            return (boolean) proxyResult.result;
        }
        // Checks by codec name whether a codec is a software codec.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return checkSoftwareOnly(info);
        } else {
            // The name is lower-cased first, so every prefix test below is case-insensitive.
            String name = info.getName().toLowerCase();
            if (name.startsWith("arc.")) {
                return false;
            } else if (name.startsWith("omx.google.") || name.startsWith("omx.ffmpeg.")) {
                return true;
            } else if (name.startsWith("omx.sec.") && name.contains(".sw.")) {
                return true;
            } else if (name.equals("omx.qcom.video.decoder.hevcswvdec")) {
                return true;
            } else if (name.startsWith("c2.android.") || name.startsWith("c2.google.")) {
                return true;
            } else {
                return !(name.startsWith("omx.") || name.startsWith("c2."));
            }
        }
    }

    private static boolean checkSoftwareOnly(MediaCodecInfo info) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{info}, null, changeQuickRedirect, true, "0079238f302f047c6bf90d60ff831c76");
        if (proxyResult != null) {
            return (boolean) proxyResult.result;
        }
        return info.isSoftwareOnly();
    }

    /**
     * SettingsManager.ignoreCodecErrors maps a device model to a string of codec names. A missing
     * map, a missing model or a name not found in that string gives false.
     */
    public static boolean isCodecErrorIgnored(String model, String codecName) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{model, codecName}, null, changeQuickRedirect, true, "b9dcbbf42ca6bec08ac87ad2ee7bcad9");
        if (proxyResult != null) {
            return (boolean) proxyResult.result;
        }
        Map<String, String> ignoreCodecErrors = SettingsManager.ignoreCodecErrors;
        if (ignoreCodecErrors != null) {
            String errorCodecNames = ignoreCodecErrors.get(model);
            // This is a substring test, so a codecName that appears anywhere inside the stored
            // string counts as listed.
            return errorCodecNames != null && errorCodecNames.contains(codecName);
        }
        return false;
    }

    /**
     * One row of BITRATE_TABLE: a sample-rate interval for one channel count and the bitrate range
     * spread linearly across it.
     */
    public static class BitrateRange {
        public static ChangeQuickRedirect changeQuickRedirect;

        private int sampleRateMin;
        private int sampleRateMax;
        private int channels;
        private int bitrateMin;
        private int bitrateMax;

        public BitrateRange(int sampleRateMin, int sampleRateMax, int channels, int bitrateMin, int bitrateMax) {
            this.sampleRateMin = sampleRateMin;
            this.sampleRateMax = sampleRateMax;
            this.channels = channels;
            this.bitrateMin = bitrateMin;
            this.bitrateMax = bitrateMax;
        }

        public boolean supportsSampleRate(int sampleRate) {
            // The interval is half-open, so a rate equal to sampleRateMax falls to the next row,
            // for example 48000 mono goes to the 48000–100000 row.
            return sampleRateMin <= sampleRate && sampleRate < sampleRateMax;
        }

        public int getChannels() {
            return channels;
        }

        /**
         * Linear interpolation: sampleRateMin maps to bitrateMin, and rates near sampleRateMax
         * approach bitrateMax. The float result is truncated to int.
         */
        public int interpolateBitrate(int sampleRate) {
            float coef = 1.0f * (sampleRate - sampleRateMin) / (sampleRateMax - sampleRateMin);
            return (int) (bitrateMin + coef * (bitrateMax - bitrateMin));
        }
    }
}
