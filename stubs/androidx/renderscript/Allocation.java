// Stand-in for androidx.renderscript.Allocation: a plain byte array of count cells of the element's
// size (4 bytes for U8_4), copied in and out as the real class does.
package androidx.renderscript;

public class Allocation {
    private final byte[] data;

    private Allocation(int bytesSize) {
        data = new byte[bytesSize];
    }

    public static Allocation createSized(RenderScript rs, Element element, int count) {
        return new Allocation(count * element.bytesSize);
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return createSized(rs, type.element, type.count);
    }

    public int getBytesSize() {
        return data.length;
    }

    public void copyFrom(byte[] source) {
        if (source.length < data.length)
            throw new IllegalArgumentException("Array too small for allocation type.");
        System.arraycopy(source, 0, data, 0, data.length);
    }

    public void copyFrom(Allocation source) {
        copyFrom(source.data);
    }

    /** Each int is stored little-endian, as a U8_4 cell holds it. */
    public void copyFromUnchecked(int[] source) {
        if (source.length * 4 < data.length)
            throw new IllegalArgumentException("Array too small for allocation type.");
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (source[i / 4] >>> (8 * (i % 4)));
    }

    public void copyTo(byte[] target) {
        if (target.length < data.length)
            throw new IllegalArgumentException("Array too small for allocation type.");
        System.arraycopy(data, 0, target, 0, data.length);
    }

    /**
     * Frees nothing, unlike the real class, which releases the native allocation.
     */
    public void destroy() {
    }
}
