// Stand-in for the ad SDK's main class; the ad SDK is not available here.
package io.ralnetro.android;

/**
 * Keeps the one listener that receives the placement events; there is no ad service behind it, so
 * events reach the listener only when something fires them through getListener.
 */
public final class RalneTro {

    private static RalneTroListener listener;

    private RalneTro() {
    }

    /**
     * Replaces the listener set before; null removes it.
     */
    public static void setListener(final RalneTroListener listener) {
        RalneTro.listener = listener;
    }

    public static RalneTroListener getListener() {
        return listener;
    }

}
