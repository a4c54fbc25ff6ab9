/*
 * Static entry point for game recording. init wraps the given context through ZeusTransformUtils
 * and stores its application context. It then initialises GameCapture and, only when that
 * succeeds, AudioHook. getInstance lazily creates one GameRecorderImpl, but only after init has
 * stored a context, and returns null before then. Device id and host info are held in static
 * fields, and the abstract methods define the start, pause, resume, stop and release lifecycle
 * that the implementation provides.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;

import com.bytedance.ttgame.audio.AudioHook;
import com.bytedance.ttgame.record.video.GameCapture;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import org.json.JSONObject;

public abstract class GameRecorder {
	private static final String TAG = "GameRecorder";
	public static ChangeQuickRedirect changeQuickRedirect;
	/**
	 * Set only by init; it stays null until init receives a context whose wrapped form is
	 * non-null.
	 */
	private static Context appContext;
	protected static GameRecorderImpl recorderInstance;

	protected static String sDeviceId;
	protected static JSONObject hostInfo;

	public static boolean init(Context context) {
		PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true,
				"ebb25d01f3b5cc0bc8786d428067e897");
		if (result != null) {
			return (Boolean) result.result;
		}
		Context wrappedContext = (Context) ZeusTransformUtils.wrapperContextForParams(context,Context.class,"jaldalix.plugin.screenrecord");
		if (wrappedContext != null) {
			// The context is stored even when GameCapture.init then fails, so getInstance can
			// still create an instance.
			appContext = (Context) ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(wrappedContext.getApplicationContext(),"jaldalix.plugin.screenrecord"),Context.class,"jaldalix.plugin.screenrecord");
			boolean captureInitialized = GameCapture.init(appContext);
			if (captureInitialized) {
				// AudioHook reports success as 0; the outcome is only logged and does not affect
				// what init returns.
				boolean audioHookInit = AudioHook.init(appContext) == 0;
				UlienLog.e(TAG, "Audio hook init result=" + audioHookInit);
			}
			// The result of init comes from GameCapture alone.
			return captureInitialized;
		}

		return false;
	}

	/**
	 * Get app context.
	 *
	 * @return appContext.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Get screen recorder instance.
	 *
	 * @return Screen recorder instance.
	 */
	public synchronized static GameRecorder getInstance() {
		PatchProxyResult result = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
				"5d413d88b15d4d16f4437d051456ed45");
		if (result != null) {
			return (GameRecorder) result.result;
		}
		// The synchronized method keeps two threads from creating separate instances.
		if (null != appContext && null == recorderInstance) {
			recorderInstance = new GameRecorderImpl();
		}
		return recorderInstance;
	}

	/**
	 * Set device id.
	 *
	 * @param deviceId Device id.
	 */
	public static void setDeviceId(String deviceId) {
		GameRecorder.sDeviceId = deviceId;
	}

	/**
	 * Set host info.
	 *
	 * @param hostInfo Host info.
	 */
	public static void setHostInfo(JSONObject hostInfo) {
		GameRecorder.hostInfo = hostInfo;
	}

	/**
	 * 开始录制，录制状态通过 config 的 callback 监听
	 */
	public abstract void startRecording(RecordConfig config);

	/**
	 * 是否在录制中
	 * @return true or false
	 */
	public abstract boolean isRecording();

	/**
	 * 暂停录制
	 */
	public abstract void pauseRecording();

	/**
	 * 恢复录制
	 */
	public abstract void resumeRecording();

	/**
	 * 停止录制
	 */
	public abstract void stopRecording();

	/**
	 * 释放资源
	 */
	public abstract void release();
}
