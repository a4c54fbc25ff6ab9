/*
 * Sample encodings paired with their byte width per sample; fromByteSize maps a width back to a
 * format, with 2 and any unmatched width giving INT_16.
 */
package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;

public enum SampleFormat {
    INT_8(1), /*one byte per sample*/

    INT_16(2), /*2 bytes per sample*/

    FLOAT(4); /*4 bytes per sample*/
    public static ChangeQuickRedirect changeQuickRedirect;

    int byteSize;

    private SampleFormat(int byteSize) {
        this.byteSize = byteSize;
    }

    public static SampleFormat fromByteSize(int byteSize) {
        if (byteSize == INT_8.byteSize) {
            return INT_8;
        } else if (byteSize == FLOAT.byteSize) {
            return FLOAT;
        }
        // Fallback: widths other than 1 and 4, e.g. 3 or 0, yield INT_16.
        return INT_16;
    }
}
