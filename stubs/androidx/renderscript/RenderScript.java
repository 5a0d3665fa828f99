// Stand-in for androidx.renderscript.RenderScript: the RenderScript runtime is native and does not
// load on the JVM. This context only remembers the application context; kernels run in plain Java.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    private final Context context;

    private RenderScript(Context context) {
        this.context = context;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context.getApplicationContext());
    }

    public final Context getApplicationContext() {
        return context;
    }

    /**
     * Frees nothing, unlike the real context's native teardown.
     */
    public void destroy() {
    }
}
