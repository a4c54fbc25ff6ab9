// The part of the MP4 format that the device stand-ins write and read: the movie header's
// duration.
package jaldalix.device;

import java.nio.ByteBuffer;

final class Mp4 {
    private static final int TIMESCALE = 1000;

    /** An MP4 of a file-type box and a movie box holding only the movie header. */
    static byte[] withDuration(long durationMs) {
        ByteBuffer out = ByteBuffer.allocate(24 + 8 + 108);
        out.putInt(24).put("ftyp".getBytes()).put("isom".getBytes()).putInt(0)
                .put("isom".getBytes()).put("mp42".getBytes());
        out.putInt(8 + 108).put("moov".getBytes());
        out.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(TIMESCALE).putInt((int) durationMs).putInt(0x00010000).putShort((short) 0x0100);
        out.position(out.position() + 10);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int value : matrix) {
            out.putInt(value);
        }
        out.position(out.position() + 24);
        out.putInt(2);
        return out.array();
    }

    /** The movie header's duration in milliseconds, or -1 when the bytes hold none. */
    static long durationMs(byte[] file) {
        ByteBuffer in = ByteBuffer.wrap(file);
        int moov = find(in, 0, file.length, "moov");
        int mvhd = moov < 0 ? -1 : find(in, moov + 8, moov + in.getInt(moov), "mvhd");
        if (mvhd < 0) {
            return -1;
        }
        boolean wide = in.get(mvhd + 8) == 1;
        long timescale = in.getInt(mvhd + (wide ? 28 : 20)) & 0xffffffffL;
        long duration = wide ? in.getLong(mvhd + 32) : in.getInt(mvhd + 24) & 0xffffffffL;
        return timescale == 0 ? -1 : duration * 1000 / timescale;
    }

    private static int find(ByteBuffer in, int from, int to, String type) {
        for (int at = from; at + 8 <= Math.min(to, in.limit()); ) {
            int size = in.getInt(at);
            if (type.equals(new String(new byte[] {in.get(at + 4), in.get(at + 5), in.get(at + 6), in.get(at + 7)}))) {
                return at;
            }
            if (size < 8) {
                return -1;
            }
            at += size;
        }
        return -1;
    }
}
