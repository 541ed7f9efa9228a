// Stand-in for the ad SDK's purchase request; the ad SDK is not available here.
package io.ralnetro.android;

/**
 * Asks the app to sell a product promoted by a campaign.
 */
public class PurchaseRequest extends ActionRequest {

    private final String campaignId;
    private final String productId;

    public PurchaseRequest(final String campaignId, final String productId) {
        this.campaignId = campaignId;
        this.productId = productId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getProductId() {
        return productId;
    }

}
