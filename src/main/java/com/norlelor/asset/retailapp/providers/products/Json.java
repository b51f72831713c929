/*
 * Holds JSON field names for a second product and category format, with camelCase keys such as
 * itemName, brandName and numberOfProducts. Its products group covers prices, codes, categories,
 * images, comments and inventory; its categories group covers names, counts, image and parent ids.
 * The top-level keys name the envelope fields: size, total size, timestamp, query and the product
 * or category lists. Most keys differ from Catalog's column names, so a mapping step is needed
 * between this format and the provider tables.
 */
package com.norlelor.asset.retailapp.providers.products;

class Json {
  
    public static final String SIZE = "size";
    public static final String TIMESTAMP = "timestamp";
    public static final String PRODUCTS = "products";
    public static final String TOTAL_SIZE = "TotalSize";
    public static final String QUERY = "query";
    public static final String CATEGORIES = "categories";
    public static final String PRODUCT = "product";
    public static final class Products {
        /**
         * Key "$oid", kept apart from the plain "_id" key below.
         */
        public static final String OID = "$oid";
        public static final String ID = "_id";
        public static final String NAME = "itemName";
        public static final String TIMESTAMP = "timestamp";
        public static final String PRICES = "prices";
        public static final String TITLE = "title";
        public static final String TYPE = "type";
        public static final String IMAGE_URL = "thumbImageURL";
        public static final String LOCALE = "locale";
        public static final String TEXT = "text";
        public static final String BRAND_NAME = "brandName";
        public static final String VALUE = "value";
        public static final String CATEGORY_IDS = "categoryIds";
        public static final String CODES = "codes";
        public static final String CATEGORY_ID = "categoryId";
        public static final String CATEGORIES = "categories";
        public static final String RATING = "rating";
        public static final String EAN = "ean";
        public static final String SALE_PRICE = "salePrice";
        public static final String CURRENCY  = "currency";
        public static final String PRICE     = "price";
        public static final String DESCRIPTION = "description";
        public static final String HTML_CONTENT = "htmlContent";
        public static final String IMAGE_URLS = "imageURLs";
        public static final String COMMENTS = "comments";
        public static final String INVENTORY = "inventory";
    }
    
    public static final class Categories {
        /**
         * Category id field is "foreignId", while Catalog.Categories uses "_id" for the column.
         */
        public static final String ID = "foreignId";
        public static final String NAME = "name";
        public static final String LOCALE = "locale";
        public static final String TEXT = "text";
        public static final String NUMBER_OF_PRODUCTS = "numberOfProducts";
        public static final String NUMBER_OF_CHILDREN = "numberOfChildren";
        public static final String IMAGE_URL = "imageURL";
        /**
         * Plural list of parent ids, the counterpart of the Catalog.Categories.ParentIds table.
         */
        public static final String PARENT_IDS = "parentIds";
    }
}
