/*
 * Bridges the SDK's listener callbacks to native code through JNI. The static initializer tries
 * once to load the native library and records whether that worked. It also builds a single
 * listener that forwards each placement event to a matching native method, turning an
 * ActionRequest into an int type code and a String array. loadSharedLibrary and initStaticLibrary
 * only log outcomes, with the latter first running nativeInit. Native code then calls activate to
 * install the listener on RalneTro.
 */
package io.ralnetro.android.jni;

import io.ralnetro.android.ActionRequest;
import io.ralnetro.android.RalneTro;
import io.ralnetro.android.RalneTroListener;
import io.ralnetro.android.PurchaseRequest;
import io.ralnetro.android.RewardRequest;
import io.ralnetro.android.internal.Logger;

public final class RalneTroJniSupport
{
    private RalneTroJniSupport()
    {
    }

    /**
     * Reports the outcome of the load the static initializer already tried when the class was
     * first initialized; calling this method only triggers that initialization if needed and logs
     * the stored result.
     */
    public static void loadSharedLibrary()
    {
        if (loaded)
            Logger.info("Loaded the shared library of the SDK.");
        else
            Logger.warn("Failed to load the shared library of the SDK.");
    }

    public static void initStaticLibrary()
    {
        boolean succeeded;
        // An UnsatisfiedLinkError from nativeInit means no native implementation is bound, for
        // example when the library failed to load; catching it lets startup continue with a
        // warning.
        try
        {
            nativeInit();
            succeeded = true;
        }
        catch (final UnsatisfiedLinkError ex)
        {
            succeeded = false;
        }

        if (succeeded)
            Logger.info("Initialized the static library of the SDK.");
        else
            Logger.warn("Failed to initialize the static library of the SDK.");
    }

    // Invoked from native code.
    private static void activate()
    {
        // Until this runs, events raised by RalneTro do not reach the native callbacks declared
        // below.
        RalneTro.setListener(listener);
        Logger.info("JNI support has been activated.");
    }

    static native void nativeInit();

    static native void onPlacementContentNone(
        final String placementId);

    static native void onPlacementContentReady(
        final String placementId);

    static native void onPlacementContentShow(
        final String placementId);

    static native void onPlacementContentClose(
        final String placementId);

    /**
     * actionType and actionParams come from getActionType and getActionParams, so native code must
     * read the two together to know how many strings to expect and what they mean.
     */
    static native void onPlacementContentClick(
        final String placementId,
        final int    actionType,
        final String[] actionParams);

    static native void onPlacementContentDismiss(
        final String placementId,
        final int    actionType,
        final String[] actionParams);

    /**
     * Single shared instance built in the static initializer; its callbacks pass placement ids
     * through unchanged.
     */
    private static final RalneTroListener listener;

    static
    {
        boolean loaded_ = false;
        // Catching the link error keeps class initialization from failing, so Java callers can
        // still use the class and get the failure logged.
        try
        {
            System.loadLibrary("ralnetro");
            loaded_ = true;
        }
        catch (final UnsatisfiedLinkError le)
        {
            loaded_ = false;
        }
        // Assigned through a local so the final field is set exactly once whichever branch ran.
        loaded = loaded_;

        listener = new RalneTroListener() {
            @Override
            public final void onPlacementContentNone(final String placement)
            {
                RalneTroJniSupport.onPlacementContentNone(placement);
            }

            @Override
            public final void onPlacementContentReady(final String placement)
            {
                RalneTroJniSupport.onPlacementContentReady(placement);
            }

            @Override
            public final void onPlacementContentShow(final String placement)
            {
                RalneTroJniSupport.onPlacementContentShow(placement);
            }

            @Override
            public final void onPlacementContentClose(final String placement)
            {
                RalneTroJniSupport.onPlacementContentClose(placement);
            }

            @Override
            public final void onPlacementContentClick(
                final String        placement,
                final ActionRequest request)
            {
                RalneTroJniSupport.onPlacementContentClick(
                    placement,
                    getActionType(request),
                    getActionParams(request));
            }

            @Override
            public final void onPlacementContentDismiss(
                final String        placement,
                final ActionRequest request)
            {
                RalneTroJniSupport.onPlacementContentDismiss(
                    placement,
                    getActionType(request),
                    getActionParams(request));
            }

            // A null request or any type other than the two checked yields 0; for example, a
            // RewardRequest yields 3.
            private int getActionType(final ActionRequest request)
            {
                int actionType = 0 /* none */;
                if (request != null)
                {
                    if (request instanceof PurchaseRequest)
                        actionType = 2 /* PURCHASE */;
                    else if (request instanceof RewardRequest)
                        actionType = 3 /* REWARD */;
                }
                return actionType;
            }

            // A null request fails both instanceof checks and gets an empty array, never null. A
            // purchase gives two strings, campaign id then product id. A reward gives four: id,
            // name, quantity as decimal text and token, so a quantity of 5 is sent as "5".
            private String[] getActionParams(final ActionRequest request)
            {
                String[] params;

                if (request instanceof PurchaseRequest)
                {
                    final PurchaseRequest req = (PurchaseRequest)request;
                    params = new String[]{ req.getCampaignId(), req.getProductId() };
                }
                else if (request instanceof RewardRequest)
                {
                    final RewardRequest req = (RewardRequest)request;
                    params = new String[]{ req.getId(), req.getName(), Integer.toString(req.getQuantity()), req.getToken() };
                }
                else
                {
                    params = new String[]{ };
                }

                return params;
            }
        };
    }

    /**
     * Declared after the static block but assigned inside it; Java allows assigning a blank final
     * before its textual declaration.
     */
    private static final boolean loaded;
}
