/*
 * Checks RalneTroJniSupport on a JVM with no native SDK library. Loading and initialising must log
 * warnings instead of failing. The private activate method must install a RalneTro listener whose
 * callbacks call straight into native code.
 */
package io.ralnetro.android.jni;

import static org.junit.Assert.*;

import android.util.Log;
import io.ralnetro.android.PurchaseRequest;
import io.ralnetro.android.RalneTro;
import io.ralnetro.android.RalneTroListener;
import io.ralnetro.android.RewardRequest;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class RalneTroJniSupportTest {

    @Test
    public void loadAndInitLogTheMissingNativeLibrary() {
        // Each step logs one warning under the RalneTro tag, load first, so exactly two entries
        // appear.
        RalneTroJniSupport.loadSharedLibrary();
        RalneTroJniSupport.initStaticLibrary();
        List<LogItem> logs = ShadowLog.getLogsForTag("RalneTro");
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("Failed to load the shared library of the SDK.", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals("Failed to initialize the static library of the SDK.", logs.get(1).msg);
    }

    @Test
    public void activateSetsListenerThatForwardsToNativeCode() throws Exception {
        // The listener is cleared first so that a non-null one afterwards can only have come from
        // activate.
        RalneTro.setListener(null);
        // activate is private, so it is reached by reflection.
        Method activate = RalneTroJniSupport.class.getDeclaredMethod("activate");
        activate.setAccessible(true);
        activate.invoke(null);
        RalneTroListener listener = RalneTro.getListener();
        assertNotNull(listener);
        // No native code is bound, so reaching a native method shows up as UnsatisfiedLinkError.
        assertThrows(UnsatisfiedLinkError.class,
            () -> listener.onPlacementContentClick("p", new PurchaseRequest("c", "prod")));
        // A reward request takes the other branch and reaches native code as well.
        assertThrows(UnsatisfiedLinkError.class,
            () -> listener.onPlacementContentClick("p", new RewardRequest("i", "n", 5, "t")));
        // A null request takes neither branch and must still reach native code.
        assertThrows(UnsatisfiedLinkError.class,
            () -> listener.onPlacementContentDismiss("p", null));
    }
}
