package com.bytedance.ttgame.record.video.share;

import com.bytedance.ttgame.record.video.CaptureConsumer;

/**
 * 分发一个video帧到多个消费者
 */
public interface CaptureConsumerDispatcher extends CaptureConsumer {

    /**
     * 添加一个帧消费者
     *
     * @param captureConsumer 消费者
     * @return true成功 false失败
     */
    boolean addCaptureConsumer(CaptureConsumer captureConsumer);


    /**
     * 移除一个帧消费者
     *
     * @param captureConsumer 消费者
     * @return true成功 false失败
     */
    boolean removeCaptureConsumer(CaptureConsumer captureConsumer);

    /**
     * 是否有消费者
     *
     * @return true 有 false无
     */
    boolean existConsumer();


    /**
     * 移除所有消费者
     */
    void removeAllConsumer();
}
