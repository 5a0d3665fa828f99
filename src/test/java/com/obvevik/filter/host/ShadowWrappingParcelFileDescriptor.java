package com.obvevik.filter.host;

import android.os.Handler;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * Host part that Robolectric can't run: ParcelFileDescriptor.wrap, which Android builds on a socket
 * pair watched by the looper (under Robolectric the save never answers). Here the wrapper is a
 * second descriptor on the same file (what Robolectric's dup gives for the file that the provider
 * opened), so the caller may close the original, and its close is reported to the listener on the
 * handler.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowWrappingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor wrap(ParcelFileDescriptor pfd, Handler handler,
                                               ParcelFileDescriptor.OnCloseListener listener)
            throws IOException {
        // ContentResolver hands out a wrapper of the provider's descriptor: dup the one that
        // opened the file.
        ParcelFileDescriptor inner;
        // mWrapped is a private framework field read by name; each wrapper points one level in,
        // and the loop stops at the descriptor that wraps nothing.
        while ((inner = ReflectionHelpers.getField(pfd, "mWrapped")) != null)
            pfd = inner;
        // dup gives a second descriptor, so closing pfd leaves the wrapper open, and the other way
        // round.
        ParcelFileDescriptor wrapper = pfd.dup();
        ShadowParcelFileDescriptor shadow = Shadow.extract(wrapper);
        // These must match the field names of Robolectric's shadow, whose close reports to the
        // listener on this handler; setField throws if a name is not there.
        ReflectionHelpers.setField(shadow, "handler", handler);
        ReflectionHelpers.setField(shadow, "onCloseListener", listener);
        return wrapper;
    }
}
