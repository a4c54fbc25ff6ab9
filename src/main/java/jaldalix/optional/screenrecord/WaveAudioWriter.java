/*
 * Writes PCM samples into a WAV file whose 44-byte header is filled in only at the end. The
 * constructor recreates the file and opens two handles on it: a buffered stream that writes a
 * 44-byte placeholder and then appends sample data, and a RandomAccessFile kept for rewriting the
 * start. finish() flushes the stream, derives the data length from the file length, writes the
 * real header at offset 0 and then calls release(), so setters must be called before finish and
 * the writer cannot be reused afterwards.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveAudioWriter {

    public static ChangeQuickRedirect changeQuickRedirect;
    private static final String TAG = "WaveAudioWriter";

    /**
     * Until the setters are called the header describes 48000 Hz, stereo, 16-bit integer PCM.
     */
    private final int defaultSampleRate = 48000;
    private String filePath;
    private int channelCount = 2;
    private int bitDepth = 16;
    private int sampleRate = defaultSampleRate;
    private byte audioFormat = 1;
    private RandomAccessFile wavFile;
    private boolean mFinished = false;

    private BufferedOutputStream outputStream;

    public WaveAudioWriter(String filePath) throws IOException {
        this.filePath = filePath;
        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }
        f.createNewFile();
        Logger.d(TAG, "WaveAudioWriter: " + f.getAbsolutePath());
        wavFile = new RandomAccessFile(f, "rw");
        //随机访问文件的访问指针定位到44，跳过wav头
        wavFile.seek(44);

        // This second handle writes the placeholder and all samples; the RandomAccessFile above is
        // used only by finish() to overwrite the header.
        outputStream = new BufferedOutputStream(new FileOutputStream(filePath));

        // 先写入44字节占位，结束时再回填wav头
        byte[] empty = new byte[44];
        outputStream.write(empty);
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "ef6cf1c179086adaef3c05e1f52a66bc");
        if (proxy != null) {
            return (Long) proxy.result;
        }
        // Returns 0 for a null path and also when reading the length throws; a missing file also
        // reports length 0.
        if (null == filePath) {
            return 0;
        } else {
            long result = 0;
            try {
                result = new File(filePath).length();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    public void deleteFile() {
        if (PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "27b3fcdb36c2bb693cee72b4d70db17f") != null) {
            return;
        }
        try {
            new File(filePath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    /**
     * Any format other than FLOAT, including INT_8 and INT_16, is written as integer PCM (1);
     * FLOAT gives IEEE float (3).
     */
    public void setSampleFormat(SampleFormat sampleFormat) {
        if (sampleFormat == SampleFormat.FLOAT) {
            this.audioFormat = 3;
        } else {
            this.audioFormat = 1;
        }
    }

    public void writeBytes(byte[] data, int length) {
        if (PatchProxy.proxy(new Object[]{data, length}, this, changeQuickRedirect, false, "85ceff7ed74bc38969b3a295820b7b7d") != null) {
            return;
        }
        // Writes after release are silently skipped, and an IOException here is only printed, so
        // the caller is not told about lost data.
        if (!mFinished && outputStream != null) {
            try {
                outputStream.write(data, 0, length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
        try {
            if (PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "d909a59dc510db1fab8050673785c1ed") != null) {
                return;
            }
            Logger.d(TAG, "release");
            // Set before closing so any later writeBytes call is ignored instead of touching a
            // closed stream.
            mFinished = true;
            if (outputStream != null) {
                outputStream.close();
                // Nulling the handles makes a second release() skip the close calls.
                outputStream = null;
            }

            if (wavFile != null) {
                wavFile.close();
                wavFile = null;
            }
        } catch (Throwable t) {
            // Rethrows checked exceptions such as IOException unchanged without declaring them on
            // this method.
            throw sneakyThrow(t);
        }
    }

    public void finish() {
        try {
            if (PatchProxy.proxy(new Object[]{}, this, changeQuickRedirect, false, "875cd9b1286c10c66922fa63a52a3846") != null) {
                return;
            }
            Logger.d(TAG, "finish");
            try {
                // Flushing first is needed so buffered samples reach the file before its length is
                // measured below.
                outputStream.flush();
                wavFile.seek(0);

                // Example: a file of 1,000,044 bytes gives 1,000,000 bytes of sample data after
                // subtracting the header.
                long length = wavFile.length() - 44;
                // Clamped to 0 in case the file is somehow shorter than the placeholder.
                long fileSize = length < 0 ? 0 : length;

                byte[] header =
                        buildWavHeader(fileSize, channelCount, sampleRate, bitDepth, audioFormat);
                wavFile.write(header);
            } finally {
                // Both handles are closed even if the header write throws.
                release();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private byte[] buildWavHeader(long pcmDataLength, int channels, int sampleRate,
            int bitDepth, byte audioFormat) {

        byte[] header = new byte[44];

        // RIFF/SIZE/WAVE/fmt/
        header[0] = 'R'; // RIFF/WAVE header
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // All multi-byte fields are little-endian; e.g. 1,000,000 data bytes give a RIFF size of
        // 1,000,036.
        header[4] = (byte) (pcmDataLength + 44 - 8 & 0xff);//整个波形文件的大小，音频数据加上header头数据的大小，减去RIFF ID和WAV SIZE的大小
        header[5] = (byte) (pcmDataLength + 44 - 8 >> 8 & 0xff);
        header[6] = (byte) (pcmDataLength + 44 - 8 >> 16 & 0xff);
        header[7] = (byte) (pcmDataLength + 44 - 8 >> 24 & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';  // 'fmt ' 子块的ID
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16;  // fmt子块大小 4 bytes
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = audioFormat; // format = 1 表示线性pcm编码，3 表示 IEEE float
        header[21] = 0;
        header[22] = (byte) channels;//波形文件的声道数，如果是单声道则为1，双声道则为2
        header[23] = 0;
        header[24] = (byte) (sampleRate & 0xff);// 采样率，每个通道的播放速度
        header[25] = (byte) (sampleRate >> 8 & 0xff);
        header[26] = (byte) (sampleRate >> 16 & 0xff);
        header[27] = (byte) (sampleRate >> 24 & 0xff);
        //波形文件传输的平均字节率BytePerSec，等于声道数、采样频率、采样位数相乘再除以8
        long byteRate = sampleRate * channels * bitDepth / 8;
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) (byteRate >> 8 & 0xff);
        header[30] = (byte) (byteRate >> 16 & 0xff);
        header[31] = (byte) (byteRate >> 24 & 0xff);
        // Bytes per frame across all channels, e.g. 2*16/8 = 4.
        header[32] = (byte) (channels * bitDepth / 8); // block align
        header[33] = 0;
        header[34] = (byte) bitDepth;  // bits per sample
        header[35] = 0;
        header[36] = 'd'; //data chunk ID，块标识符为data
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // The data chunk size is the sample byte count alone, stored in the same little-endian
        // order.
        header[40] = (byte) (pcmDataLength & 0xff); // data chunk size pcm数据的大小
        header[41] = (byte) (pcmDataLength >> 8 & 0xff);
        header[42] = (byte) (pcmDataLength >> 16 & 0xff);
        header[43] = (byte) (pcmDataLength >> 24 & 0xff);
        return header;
    }

    // 不声明受检异常而将其原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is not checked at runtime and the original Throwable
        // propagates; the RuntimeException return type only lets callers write throw
        // sneakyThrow(t) so the compiler sees the path end.
        throw (T) thrown;
    }
}
