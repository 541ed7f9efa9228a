// Stand-in for the ad SDK's placement listener; the ad SDK is not available here.
package io.ralnetro.android;

/**
 * Placement events of the ad SDK; request is the action the user chose, or null.
 */
public interface RalneTroListener {

    void onPlacementContentNone(String placement);

    void onPlacementContentReady(String placement);

    void onPlacementContentShow(String placement);

    void onPlacementContentClose(String placement);

    void onPlacementContentClick(String placement, ActionRequest request);

    void onPlacementContentDismiss(String placement, ActionRequest request);

}
