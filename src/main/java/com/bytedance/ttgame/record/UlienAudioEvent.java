/*
 * Audio event carrying a numeric code and an optional payload, with toString adding a readable
 * description looked up from the code.
 */
package com.bytedance.ttgame.record;

import com.bytedance.ttgame.record.video.UlienEvent;

public class UlienAudioEvent extends UlienEvent {
    /**
     * Stays null when the single-argument constructor is used.
     */
    Object data;

    public UlienAudioEvent(int code) {
        super(code);
    }

    public UlienAudioEvent(int code, Object data) {
        super(code);
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "UlienAudioEvent{" +
                "code=" + code +
                ", data=" + data +
                ", desc=" + code2desc(code) +
                '}';
    }

    /**
     * Only the three codes 130001 to 130003 have fixed descriptions; any other code, e.g. 42,
     * yields "no describe, 42", so the result is never null.
     */
    public static String code2desc(int code){
        String desc;
        switch (code) {
            case 130001:
                desc = "音频首帧";
                break;
            case 130002:
                desc = "开始音频编码";
                break;
            case 130003:
                desc = "停止音频编码";
                break;
            default:
                desc = "no describe, " + code;
        }
        return desc;
    }
}
