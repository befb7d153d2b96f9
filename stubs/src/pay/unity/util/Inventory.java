/*
 * Stand-in for Google Play billing's inventory (see IabHelper.java): the purchases owned and not
 * yet consumed.
 */
package pay.unity.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<Purchase>(purchases);
    }

    /**
     * Returns this stub's own list; Google's sample returns a new copy.
     */
    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
