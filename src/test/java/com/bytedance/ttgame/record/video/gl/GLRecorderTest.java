/*
 * Drives GLRecorder by posting encoder events and errors on the EventBus, then checks what its
 * listener receives. The listener keeps one list of RecordResults and one list of codes, with
 * error codes negated so they can be ordered against event codes. The recorder should deliver one
 * result per recording, decided by the first error if there is one. A last test checks
 * RecordResult's handling of a stop that times out.
 */
package com.bytedance.ttgame.record.video.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.record.video.RecordResult;
import com.bytedance.ttgame.record.video.UlienError;
import com.bytedance.ttgame.record.video.UlienEvent;
import com.bytedance.ttgame.record.video.codec.UlienRecordError;
import com.bytedance.ttgame.record.video.codec.UlienRecordEvent;

import jaldalix.optional.screenrecord.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLRecorderTest {
    private final List<RecordResult> results = new ArrayList<>();
    /**
     * Event codes are stored as they are and error codes negated, so one list shows both kinds in
     * arrival order.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final GLRecorder recorder = new GLRecorder(() -> "/sdcard/out.mp4", new GLRecorder.Listener() {
        @Override
        public void onResult(RecordResult result) {
            results.add(result);
        }

        @Override
        public void onEvent(UlienEvent event) {
            codes.add(event.code);
        }

        @Override
        public void onError(UlienError error) {
            codes.add(-error.code);
        }
    });

    /**
     * Each post is followed directly by assertions, so the tests rely on main-thread delivery
     * having run by the time postMainThread returns.
     */
    private static void post(Object event) {
        EventBus.getInstance().postMainThread(event);
    }

    @Test
    public void endOfEncodingGivesOneSuccessfulResultWithTheFile() {
        recorder.onCaptureStart(null, 0, 720, 1280, 0, 0);
        assertTrue(recorder.isRecording());
        post(UlienRecordEvent.create(UlienRecordEvent.EVENT_START_ENCODING_VIDEO));
        // A start-encoding event on its own produces no result. Only the end event below does.
        assertTrue(results.isEmpty());

        UlienRecordEvent end = UlienRecordEvent.create(UlienRecordEvent.EVENT_ENCODING_VIDEO_END);
        end.data = "/sdcard/out.mp4";
        post(end);
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        assertEquals("/sdcard/out.mp4", results.get(0).getMainFilePath());
        assertFalse(recorder.isRecording());
        // containsAll leaves the order unchecked. No code is negative, so no error reached the
        // listener.
        assertEquals(3, codes.size());
        assertTrue(codes.containsAll(Arrays.asList(2, 4, 200)));
    }

    @Test
    public void firstErrorDecidesTheResult() {
        recorder.onCaptureStart(null, 0, 720, 1280, 0, 0);
        post(UlienRecordError.create(UlienRecordError.ERROR_MUXER_CREATE_FAILED));
        // Two errors come first, then the usual events. The result should still be a failure that
        // carries both errors in posting order.
        post(UlienRecordError.create(UlienRecordError.ERROR_UNEXPECTED_EOS));
        post(UlienRecordEvent.create(UlienRecordEvent.EVENT_ENCODING_FIRST_FRAME));
        post(UlienRecordEvent.create(UlienRecordEvent.EVENT_ENCODING_VIDEO_END));

        assertEquals(1, results.size());
        RecordResult result = results.get(0);
        assertEquals(-1, result.getResultCode());
        assertEquals(306, result.getErrors().get(0).code);
        assertEquals(2, result.getErrors().size());
        // The errors reach the listener before the later events, in the order they were posted.
        assertEquals("[-306, -305]", codes.subList(0, 2).toString());
        assertEquals(1, Collections.frequency(codes, 200));
    }

    @Test
    public void stopTimeoutIsReportedOnlyWhenNothingElseWas() {
        RecordResult timedOut = new RecordResult();
        // With a false first argument there is nothing to report yet. With true and no recorded
        // error, the result code becomes -2.
        assertFalse(timedOut.checkCallBackResult(false, 0, 0));
        assertTrue(timedOut.checkCallBackResult(true, 0, 0));
        assertEquals(-2, timedOut.getResultCode());

        RecordResult failed = new RecordResult();
        // A recorded error takes precedence, so the same call yields -1 instead of -2.
        failed.recordError(UlienRecordError.create(304));
        assertTrue(failed.checkCallBackResult(true, 0, 0));
        assertEquals(-1, failed.getResultCode());
    }
}
