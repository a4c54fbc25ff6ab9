/*
 * Builds the H.264 video encoder used for recording. create gets a target size from the Quality
 * and prefers a hardware encoder that accepts that size and frame rate. Otherwise it falls back to
 * a compatible encoder, with size and rate adjusted to that encoder's limits. The MediaFormat
 * takes its bit rate from Quality, is set for surface input, and goes with the muxer to either the
 * async or the synchronous encoder core.
 */
package com.bytedance.ttgame.record.video.codec;

import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.utils.UlienLog;

import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.MediaMuxerWrapper;
import jaldalix.optional.screenrecord.MediaCodecVideoEncoder;
import jaldalix.optional.screenrecord.VideoAsyncEncoderCore;
import jaldalix.optional.screenrecord.CodecUtils;

import java.io.IOException;

public interface IVideoEncoderCore {
    String TAG = "IVideoEncoderCore";

    String MIME_TYPE = "video/avc";
    int IFRAME_INTERVAL = 1;
    String KEY_CODEC_TYPE = "codec_type";

    void drainEncoder(boolean endOfStream);

    Surface getInputSurface();

    static IVideoEncoderCore create(MediaMuxerWrapper muxer, Quality quality, int screenWidth, int screenHeight, int frameRate) throws IOException {
        // getIdealSize returns a shared Point that its next call rewrites, so x and y are copied
        // out at once.
        Point idealSize = quality.getIdealSize(screenWidth, screenHeight);
        int idealWidth = idealSize.x;
        int idealHeight = idealSize.y;

        MediaCodecInfo videoCodecInfo = CodecUtils.findHardwareEncoder(MIME_TYPE, idealWidth, idealHeight, frameRate);
        MediaFormat format;
        if (videoCodecInfo != null) {
            format = MediaFormat.createVideoFormat(MIME_TYPE, idealWidth, idealHeight);
            // set the bit rate based on the quality.
            format.setInteger(MediaFormat.KEY_BIT_RATE, quality.calculateBitRate(idealWidth, idealHeight, frameRate));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        } else {
            videoCodecInfo = CodecUtils.findCompatibleEncoder(MIME_TYPE);
            if (videoCodecInfo == null) {
                UlienLog.e(TAG, "Not found encoder:" + MIME_TYPE);
                // The error is posted to the main thread before the throw, so listeners learn of
                // it even when the caller catches the exception.
                UlienRecordError event = UlienRecordError.create(UlienRecordError.ERROR_ENCODER_NOT_FOUND);
                EventBus.getInstance().postMainThread(event);
                throw new RuntimeException("Not found encoder:" + MIME_TYPE);
            }
            // returns {width, height, frameRate} supported by the encoder
            int[] compatibleSize = CodecUtils.calculateCompatibleSize(videoCodecInfo.getCapabilitiesForType(MIME_TYPE), idealWidth, idealHeight, frameRate);
            format = MediaFormat.createVideoFormat(MIME_TYPE, compatibleSize[0], compatibleSize[1]);
            format.setInteger(MediaFormat.KEY_BIT_RATE, quality.calculateBitRate(compatibleSize[0], compatibleSize[1], compatibleSize[2]));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, compatibleSize[2]);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        }
        // Frames arrive through the surface from getInputSurface rather than through byte buffers,
        // so the surface color format is used.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // MediaFormat reads this interval in seconds, so a key frame is requested about every
        // second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        // The async core is used only on Android 6.0 or later with the setting on; otherwise the
        // synchronous encoder is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SettingsManager.enableAsyncEncoder) {
            return new VideoAsyncEncoderCore(muxer, videoCodecInfo, format);
        }
        return new MediaCodecVideoEncoder(muxer, videoCodecInfo, format);
    }


}
