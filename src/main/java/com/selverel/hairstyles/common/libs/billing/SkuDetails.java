package com.selverel.hairstyles.common.libs.billing;

/**
 * What the store tells about one product: its id, title, description and price text.
 */
public class SkuDetails {
    String sku;
    String title;
    String description;
    String price;

    public SkuDetails(String sku, String title, String description, String price) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() { return sku; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
}
