// Stand-in for the in-app billing helper's purchase: the product bought and the payload given.
package com.torvitor.Clevertweeter.inappbilling;

public class Purchase {

    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ", payload '" + developerPayload + "')";
    }
}
