// Stand-in for androidx.renderscript.Type: the element and the cell count of an allocation.
package androidx.renderscript;

public class Type {
    final Element element;
    final int count;

    private Type(Element element, int count) {
        this.element = element;
        this.count = count;
    }

    public static class Builder {
        private final Element element;
        private int x = 1;
        private int y = 1;
        private int z = 1;

        public Builder(RenderScript rs, Element element) {
            this.element = element;
        }

        /**
         * Any value is accepted here, whereas the library's builder rejects dimensions below 1.
         */
        public Builder setX(int value) {
            x = value;
            return this;
        }

        public Builder setY(int value) {
            y = value;
            return this;
        }

        public Builder setZ(int value) {
            z = value;
            return this;
        }

        public Type create() {
            return new Type(element, x * y * z);
        }
    }
}
