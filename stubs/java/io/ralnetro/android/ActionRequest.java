// Stand-in for the ad SDK's action request base class; the ad SDK is not available here.
package io.ralnetro.android;

/**
 * An action a placement asks the app to carry out.
 */
public class ActionRequest {

}
