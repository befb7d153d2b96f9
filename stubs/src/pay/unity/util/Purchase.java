/*
 * Stand-in for Google Play billing's purchase (see IabHelper.java).
 */
package pay.unity.util;

/**
 * Takes the SKU as given rather than parsing it from purchase JSON.
 */
public class Purchase {
    private final String itemType;
    private final String sku;

    public Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String toString() {
        return "PurchaseInfo(type:" + itemType + "): " + sku;
    }
}
