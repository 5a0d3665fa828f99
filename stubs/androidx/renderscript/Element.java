// Stand-in for androidx.renderscript.Element: only U8_4, four unsigned bytes a cell.
package androidx.renderscript;

public class Element {
    final int bytesSize;

    private Element(int bytesSize) {
        this.bytesSize = bytesSize;
    }

    public static Element U8_4(RenderScript rs) {
        // A new element each call, unlike the real class, which caches one per context.
        return new Element(4);
    }
}
