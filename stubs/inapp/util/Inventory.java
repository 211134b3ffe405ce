package inapp.util;

/**
 * Stand-in for the in-app billing service (not served): the owned items. It holds no purchase.
 */
public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
