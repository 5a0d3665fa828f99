// Stand-in for androidx.renderscript.ScriptC, the base of the generated ScriptC_* kernels. The
// kernels of this project are plain Java classes that extend it.
package androidx.renderscript;

public class ScriptC {
    protected ScriptC(RenderScript rs) {
    }

    public void destroy() {
    }
}
