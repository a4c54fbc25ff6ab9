/*
 * Audio-specific error that passes its code, and an optional description, straight to UlienError.
 */
package com.bytedance.ttgame.record;

import com.bytedance.ttgame.record.video.UlienError;

public class UlienAudioError extends UlienError {

    public UlienAudioError(int code) {
        super(code);
    }

    public UlienAudioError(int code, String desc) {
        super(code, desc);
    }
}
