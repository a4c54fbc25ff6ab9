/*
 * Reports the free space on the device data partition in whole megabytes.
 */
package jaldalix.optional.screenrecord

import android.os.Environment
import android.os.StatFs

internal object StorageUtils {
    private const val KILOBYTE = 1024

    /**
     * 获取手机内部剩余存储空间
     */
    @JvmStatic
    fun getAvailableStorageMb(): Long {
        val dir = Environment.getDataDirectory()
        val statFs = StatFs(dir.path)
        val blockSize = statFs.blockSizeLong
        // Example: 4096-byte blocks × 262144 free blocks = 1073741824 bytes, then /1024/1024 =
        // 1024 MB; integer division truncates.
        val availableBlocks = statFs.availableBlocksLong
        // 单位MB
        return blockSize * availableBlocks / KILOBYTE / KILOBYTE
    }
}
