package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.record.video.UlienError;
import com.bytedance.ttgame.record.video.UlienEvent;

/**
 * One listener receives a recording's events, its errors and its status transitions.
 */
public interface RecordListener {
	/**
	 * Records event callback.
	 *
	 * @param event The record event.
	 */
	void onEvent(UlienEvent event);

	/**
	 * Record error callback.
	 *
	 * @param error The record error.
	 */
	void onError(UlienError error);

	/**
	 * Status changed callback.
	 *
	 * @param newState The new status.
	 */
	void onStatusChanged(RecordOutcome newState);
}
