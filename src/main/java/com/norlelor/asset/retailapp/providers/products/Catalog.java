package com.norlelor.asset.retailapp.providers.products;

import android.net.Uri;

public class Catalog {
    /**
     * Shared by several groups; Products.TIMESTAMP points here so the column name is defined once.
     */
    public static final String TIMESTAMP  = "timestamp";
    /**
     * Column names and URIs for the categories table; ID is "_id", the Android cursor convention.
     */
    public static final class Categories {
        public static final String ID        = "_id";
        public static final String NAME      = "name";
        public static final String PARENT_ID = "parent_id";
        public static final String NUMBER_OF_PRODUCTS = "nbr_of_products";
        public static final String NUMBER_OF_CHILDREN = "nbr_of_children";
        public static final String IMAGE_URL = "image_url";
        public static final String SYNC = "sync";
        public static final Uri getContentUri(String application, String category, boolean sync) {
            Uri uri = Uri.parse("content://" + application + ".productsprovider/categories/" + category);
            if (sync) {
                // withAppendedPath adds "sync" as a further path segment after the category.
                uri = Uri.withAppendedPath(uri, "sync");
            }
            return uri;
        }
        
        /**
         * Mapping of category ids to parent ids, served at the parent_ids path.
         */
        public static final class ParentIds {
            public static final String ID        = "_id";
            public static final String PARENT_ID = "parent_id";
            public static final Uri getContentUri(String application) {
                return Uri.parse("content://" + application + ".productsprovider/parent_ids");
            }
        }
    }
    
    /**
     * Column names for the products table; several of them are filled from search result fields in
     * GoogleShoppingService.productToContentValues.
     */
    public static final class Products {
        public static final String ID        = "_id";
        public static final String TITLE     = "title";
        public static final String CATEGORY_ID = "category_id";
        public static final String CATEGORY_NAME = "category_name";
        public static final String BRAND_NAME = "brand_name";
        public static final String PRICE     = "price";
        public static final String CURRENCY  = "currency";
        public static final String RATING    = "rating";
        public static final String DESCRIPTION = "description";
        public static final String SALE_PRICE = "sale_price";
        public static final String LINK = "link";
        public static final String EAN    = "ean";
        public static final String IMAGE_URL = "image_url";
        public static final String IMAGE_URLS = "image_urls";
        public static final String AVAILABILITY    = "availability";
        public static final String CHANNEL  = "channel";
        public static final String HTML_CONTENT     = "html_content";
        public static final String SYNC = "sync";
        /**
         * Alias of the top-level TIMESTAMP, so both resolve to "timestamp".
         */
        public static final String TIMESTAMP = Catalog.TIMESTAMP;
        
        /**
         * Mapping of product ids to category ids, served at the category_ids path.
         */
        public static final class CategoryIds {
            public static final String ID = "_id";
            public static final String CATEGORY_ID = "category_id";
            public static final Uri getContentUri(String application) {
                return Uri.parse("content://" + application + ".productsprovider/category_ids");
            }
        }
        /**
         * Extra image URLs per product, keyed by product_id, under products/images.
         */
        public static final class Images {
            public static final String PRODUCT_ID   = "product_id";
            public static final String URL          = "url";
            public static final Uri getContentUri(String application) {
                return Uri.parse("content://" + application + ".productsprovider/products/images");
            }
        }
        /**
         * Product and location pairs, under products/inventory.
         */
        public static final class Inventory {
            public static final String PRODUCT_ID = "product_id";
            public static final String LOCATION_ID = "location_id";
            public static final Uri getContentUri(String application) {
                return Uri.parse("content://" + application + ".productsprovider/products/inventory");
            }
        }
        /**
         * Uses the plural "products/" path; getProductContentUri below differs only in using the
         * singular "product/".
         */
        public static final Uri getProductsContentUri(String application, String product, boolean sync) {
            Uri uri = Uri.parse("content://" + application + ".productsprovider/products/" + product);
            if (sync) {
                uri = Uri.withAppendedPath(uri, "sync");
            }
            return uri;
        }
        public static final Uri getProductContentUri(String application, String product, boolean sync) {
            Uri uri = Uri.parse("content://" + application + ".productsprovider/product/" + product);
            if (sync) {
                uri = Uri.withAppendedPath(uri, "sync");
            }
            return uri;
        }
    }

    /**
     * Intent extras and the broadcast action that GoogleShoppingService reads and sends. Its
     * categories and products URIs are the exact paths the service's UriMatcher accepts as intent
     * data.
     */
    public static final class Service {
        /**
         * Action of the broadcast sent after each handled intent; SEARCH_RESULT holds its boolean
         * success flag.
         */
        public static final String SEARCH_DONE = "Catalog.Products.SearchService.SEARCH_DONE";
        public static final String SEARCH_RESULT = "result";
        public static final String SEARCH_ERROR = "error";
        public static final String PRODUCT_OFFSET   = "offset";
        public static final String PRODUCT_LIMIT    = "limit";
        public static final String PRODUCT_ID   = "product_id";
        public static final String CATEGORY_ID   = "category_id";
        public static final String NUMBER_OF_LEVELS = "nbr_of_levels";
        public static final String SEARCH_QUERY = "search_query";
        public static final String APPLICATION_NAME = "app_name";
        public static final String SERVICE_ADDRESS = "address";
        public static final String SERVICE_CID = "cid";
        public static final String SERVICE_USERNAME = "username";
        public static final String SERVICE_PASSWORD = "password";
        public static final String GOOGLE_APIKEY = "google_app_key";
        /**
         * Has no id segment, unlike Categories.getContentUri, so it matches the service's
         * "categories" route.
         */
        public static final Uri getCategoriesUri(String application) {
            return Uri.parse("content://" + application + ".productsprovider/categories");
        }
        public static final Uri getProductsUri(String application) {
            return Uri.parse("content://" + application + ".productsprovider/products");
        }
    }
}
