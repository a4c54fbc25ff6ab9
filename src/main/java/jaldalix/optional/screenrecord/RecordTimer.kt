package jaldalix.optional.screenrecord

// 辅助扩展：为 ScreenRecorder 增加定时回调能力
fun ScreenRecorder.wrapWithTimer(timer: (Long) -> Unit): TimedRecorder = TimedRecorder(this, timer)
