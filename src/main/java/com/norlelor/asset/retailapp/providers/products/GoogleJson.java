/*
 * Holds the field names read from Google Shopping search JSON: "items" is the result array, each
 * entry has a "product" object, and inventories and images are arrays inside it.
 */
package com.norlelor.asset.retailapp.providers.products;

class GoogleJson {
    public static final class Products {
        /**
         * Product id field of a search result, copied into the local "_id" column.
         */
        public static final String ID = "googleId";
        public static final String TITLE = "title";
        public static final String PRODUCT = "product";
        public static final String ITEMS = "items";
        public static final String BRAND = "brand";
        public static final String LINK = "link";
        public static final String DESCRIPTION = "description";
        public static final String IMAGES = "images";
        /**
         * Same key as LINK, but read inside each entry of the images array rather than from the
         * product itself.
         */
        public static final String IMAGE_LINK = "link";
        public static final String CHANNEL           = "channel";
        public static final String AVAILABILITY      = "availability";
        public static final String PRICE             = "price";
        public static final String CURRENCY          = "currency";
        public static final String INVENTORIES       = "inventories";
    }
}
