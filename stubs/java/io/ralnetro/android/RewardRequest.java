// Stand-in for the ad SDK's reward request; the ad SDK is not available here.
package io.ralnetro.android;

/**
 * Asks the app to grant a quantity of a reward item; token identifies the grant.
 */
public class RewardRequest extends ActionRequest {

    private final String id;
    private final String name;
    private final int quantity;
    private final String token;

    public RewardRequest(final String id, final String name, final int quantity, final String token) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getToken() {
        return token;
    }

}
