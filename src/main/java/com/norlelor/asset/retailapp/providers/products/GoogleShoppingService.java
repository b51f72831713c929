/*
 * Handles queued intents on a worker thread, fetching product or category results from the Google
 * Shopping search endpoint; the route is chosen by the intent's data URI. For products, getQuery
 * builds the request from the extras and may trim or drop it when it overlaps the last successful
 * one; searchProducts then fetches it, parses the items and records an update time through
 * ProductsProvider. For categories, queryCategories turns each item's brand into category values.
 * The key, last queries and client are static and outlive single intents; both routes broadcast
 * SEARCH_DONE with a success flag.
 */
package com.norlelor.asset.retailapp.providers.products;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.norlelor.communication.module.Communication;
import com.norlelor.communication.module.Response;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleShoppingService extends IntentService {
    private static final String TAG = "GoogleShoppingService";
    /**
     * Static, so one client is created by the first onCreate and reused by later service instances
     * in the process.
     */
    private static Communication mCommunication = null;

    private static final int CATEGORIES = 1;
    private static final int PRODUCTS = 2;
    /**
     * Routes the intent data URI to CATEGORIES or PRODUCTS; anything else gets NO_MATCH.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    /**
     * Set only in getQuery from the intent extra; queryCategories builds its query with whatever
     * key an earlier products intent stored.
     */
    private static String mApiKey = null;
    private static final String SHOPPING_API = "https://www.googleapis.com/shopping/search/v1/public/products?";
    /**
     * Fills startIndex, maxResults and key in that order; buildQuery appends the brand filter and
     * search text after it.
     */
    private static final String PRODUCTS_QUERY_FORMAT="startIndex=%s&maxResults=%s&alt=json&country=US&key=%s";
    private static final String PRODUCTS_RESTRICT_BY="restrictBy";
    private static final String PRODUCTS_RESTRICT_BY_BRAND="&restrictBy=brand:";
    private static final String PRODUCTS_SEARCH_QUERY="&q=";
    private static final String PRODUCTS_START_INDEX="startIndex";
    private static final String PRODUCTS_MAX_RESULT="maxResults";
    
    /**
     * Last product query that got an HTTP 200 reply, and the last such category query; both are
     * cleared when a new API key arrives.
     */
    private static String mLastQuery = null;
    private static String mLastCategoryQuery = null;
    
    public GoogleShoppingService() {
        super("GoogleShoppingService");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Both routes use this package's provider authority, matching
        // Catalog.Service.getCategoriesUri and getProductsUri.
        sURIMatcher.addURI(getPackageName() + ".productsprovider", "categories", CATEGORIES);
        sURIMatcher.addURI(getPackageName() + ".productsprovider", "products", PRODUCTS);
        if(mCommunication == null) {
            mCommunication = new Communication();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Action: " + intent.getAction() + " on " + intent.getData());
        boolean done = false;
        // Set before every request; the query strings built below hold only the parameters, not
        // the endpoint.
        mCommunication.setServerAddress(SHOPPING_API);

        // Read from the provider before routing; searchProducts receives it but does not read it.
        String lastUpdate = ProductsProvider.getUpdated(getContentResolver(), getPackageName());
        Uri uri = intent.getData();
        int uriType = sURIMatcher.match(uri);
        switch(uriType) {
            case PRODUCTS: {
                // Null means there is nothing to send (no key, no limit, or a range already
                // covered), so done stays false.
                String query = getQuery(intent);
                if(query != null) {
                    done = searchProducts(lastUpdate, query);                    
                }
                // Broadcast even when no request was sent, so a listener always hears back for
                // each products intent.
                Intent doneIntent = new Intent(Catalog.Service.SEARCH_DONE);
                doneIntent.putExtra(Catalog.Service.SEARCH_RESULT, done);
                sendBroadcast(doneIntent);
                break;
            }
            case CATEGORIES: {
                Log.d(TAG, intent.toString());
                String category = intent.getStringExtra(Catalog.Service.CATEGORY_ID);
                // The limit becomes nbr_levels * 32 in queryCategories; a missing extra gives 0
                // and so maxResults=0.
                int nbr_levels = intent.getIntExtra(Catalog.Service.NUMBER_OF_LEVELS, 0);
                Log.d(TAG, "query categories " + category + " " + nbr_levels);
                done = queryCategories(category, nbr_levels);
                Intent doneIntent = new Intent(Catalog.Service.SEARCH_DONE);
                doneIntent.putExtra(Catalog.Service.SEARCH_RESULT, done);
                sendBroadcast(doneIntent);
                break;
            }
            default: {
                // Thrown for any data URI the matcher does not know, including a null or
                // unregistered path.
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
            }
        }
    }
    
    /**
     * Sends a product search and uses each item's brand as a category. An identical query to the
     * last successful one is skipped but still reported as done.
     */
    protected boolean queryCategories(String category, int nbr_levels) {
        Log.d(TAG, "query categories ...");
        markTime();
        // Offset 0 and limit nbr_levels * 2 * 16, so 2 levels request 64 items; no search text is
        // added.
        String query = buildQuery(category, 0, nbr_levels * 2 * 16, null);
        String packageName = getPackageName();
        boolean done = false;
        JSONArray products = null;
        if(mLastCategoryQuery != null && mLastCategoryQuery.equals(query)) {
            Log.d(TAG, "Same query as last one");
            done = true;
        } else {
            Response response = mCommunication.get(query);
            // Only a 200 reply with content is parsed; the query is remembered before parsing, so
            // a JSON error still counts as a repeat next time.
            if(response != null && response.content != null && response.status == HttpStatus.SC_OK) {
                mLastCategoryQuery = query;
                try {
                    JSONObject json = new JSONObject(response.toString());
                    logUsedTime("json parsed: ");
                    products = json.getJSONArray(GoogleJson.Products.ITEMS);
                    done = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(products!=null) { 
                    addCategories(products);
                }
            } else if(response != null && response.status != 200) {
                // Any non-200 reply shows its error text; a null response skips this and falls
                // through to the notify below.
                Toast.makeText(this, response.error, Toast.LENGTH_LONG).show();
            }
            // With nothing parsed, observers of the categories URI are notified anyway, so waiting
            // views can stop.
            if(products == null) {
                getApplicationContext().getContentResolver().notifyChange(Catalog.Service.getCategoriesUri(packageName), null);            
            }
            logUsedTime("done: ");
        }
        return done;
    }
    
    /**
     * Returns the query string to send, or null to skip. A new API key resets both last-query
     * caches. When the last query used the same brand filter and there is no product id or search
     * text, the requested range is compared with the last one: a strictly inner range is dropped,
     * and a partial overlap is cut down to the part not yet fetched.
     */
    protected String getQuery(Intent intent) {
        String packageName = getPackageName();
        int offset = 0;
        int limit = 0;
        boolean doit = true;
        String query = null;
        String apikey = intent.getStringExtra(Catalog.Service.GOOGLE_APIKEY);
        // A key must come from this intent or from an earlier one; otherwise nothing is sent.
        if(apikey == null && mApiKey == null) {
            Log.w(TAG, "No apikey specified");
            doit = false;
        } else {
            if(apikey != null) {
                mApiKey = apikey;
                mLastQuery = null;
                mLastCategoryQuery = null;
            }
            offset = intent.getIntExtra(Catalog.Service.PRODUCT_OFFSET, 0);
            limit = intent.getIntExtra(Catalog.Service.PRODUCT_LIMIT, 0);
            // A missing or zero limit stops the request, since maxResults=0 would ask for nothing.
            if(limit == 0) {
                Log.w(TAG, "No limit specified");
                doit = false;
            }
        }
        if(doit) {
            String category = intent.getStringExtra(Catalog.Service.CATEGORY_ID);
            String search = intent.getStringExtra(Catalog.Service.SEARCH_QUERY);
            String product = intent.getStringExtra(Catalog.Service.PRODUCT_ID);
            
            query = buildQuery(category, offset, limit, search);
            // Both queries are parsed as URIs so the parameters can be read back by name;
            // oldQueryUri is only used when mLastQuery is not empty.
            Uri newQueryUri = Uri.parse(SHOPPING_API + query);
            Uri oldQueryUri = Uri.parse(SHOPPING_API + mLastQuery);
            if(!TextUtils.isEmpty(mLastQuery)) {
                String newRestrictBy = newQueryUri.getQueryParameter(PRODUCTS_RESTRICT_BY);
                String oldRestrictBy = oldQueryUri.getQueryParameter(PRODUCTS_RESTRICT_BY);
                // Uri equality compares the full strings, so any change in offset, limit, key or
                // text counts as a new query.
                if(newQueryUri.equals(oldQueryUri)) {
                    doit = false;
                    Log.d(TAG, "Same query as last one");      
                } else if(product == null && search == null && newRestrictBy != null && newRestrictBy.equals(oldRestrictBy)) {
                    // Only paging within one brand filter is trimmed; product and search queries
                    // are sent as built.
                    int newOffset = offset;
                    int newLimit = limit;
                    // The last query was made by buildQuery, so both parameters are present and
                    // numeric.
                    int oldOffset = Integer.valueOf(oldQueryUri.getQueryParameter(PRODUCTS_START_INDEX));
                    int oldLimit = Integer.valueOf(oldQueryUri.getQueryParameter(PRODUCTS_MAX_RESULT));
                    int oldEnd = oldOffset + oldLimit;
                    int newEnd = newOffset + newLimit;
                    Log.d(TAG, "pre range " + oldOffset + " " + oldEnd);
                    Log.d(TAG, "new range " + newOffset + " " + newEnd);
                    
                    // Ranges are half-open: old 0..20 and new 20..40 do not overlap and the new
                    // one is sent whole.
                    if(!(newOffset < oldEnd && newEnd > oldOffset)) {
                        doit = true;
                    } else {
                        // All bounds are strict: old 0..40 and new 10..20 is dropped, but a new
                        // range that starts exactly at oldOffset misses this branch.
                        if(newOffset > oldOffset && newOffset < oldEnd  && newEnd > oldOffset && newEnd < oldEnd) {
                            // Last query included this query
                            Log.d(TAG, "Last query included this query");
                            doit = false;
                        } else if(newOffset >= oldOffset && newOffset < oldEnd && newEnd > oldEnd) {
                            // Query range started on the end of last query range
                            newOffset = oldEnd;
                            // Tail overlap: old 0..20, new offset 10 limit 20 (10..30) becomes
                            // startIndex=20 maxResults=10.
                            newLimit = newEnd - oldEnd;
                            query = buildQuery(category, newOffset, newLimit, search);
                            offset = newOffset;
                            doit = true;
                        } else if(newEnd > oldOffset && newEnd < oldEnd && newOffset < oldOffset) {
                            // Query range ended on the start of last query range
                            newLimit = newLimit - (newEnd - oldOffset);
                            // Head overlap: old 10..30, new offset 0 limit 20 (0..20) keeps offset
                            // 0 and limit 20 - (20 - 10) = 10.
                            query = buildQuery(category, newOffset, newLimit, search);
                            offset = newOffset;
                            doit = true;
                        } else {
                            // Other overlaps, such as a new range covering the whole old one, are
                            // sent unchanged.
                            doit = true;
                        }
                    }
                }
            }            
        }
        return doit ? query : null;
    }
    
    /**
     * For example, category "Acme Tools", offset 0, limit 20 gives
     * startIndex=0&maxResults=20&alt=json&country=US&key=<key>&restrictBy=brand:Acme+Tools&rankBy=price:ascending.
     */
    private String buildQuery(String category, int offset, int limit, String search) {
        String query = String.format(PRODUCTS_QUERY_FORMAT, offset, limit, mApiKey);
        if(!TextUtils.isEmpty(category)) {
            // The category is used as a brand filter, and results with it are sorted by ascending
            // price.
            query += PRODUCTS_RESTRICT_BY_BRAND + category.replace(" ", "+");
            query += "&rankBy=price:ascending";
        }
        if(!TextUtils.isEmpty(search)) {
            // Text wrapped in percent signs, such as "%shoes%", splits to ["", "shoes"] and keeps
            // "shoes"; text without "%" is used as is.
            String[] splitSearch = search.split("%");
            if(splitSearch.length > 1) {
                search = splitSearch[1];
            }
            // Only spaces become "+"; no other characters are encoded.
            search = search.replace(" ", "+");
            query += PRODUCTS_SEARCH_QUERY + search;
        }
        return query;
    }
    /**
     * Fetches one prepared query, parses its items and, on success, stamps the update time in the
     * provider. Returns true only when the items array was read.
     */
    protected boolean searchProducts(String lastUpdate, String query) {
        Log.d(TAG, "searching products ...");
        markTime();
        String packageName = getPackageName();
        boolean done = false;
        String timestamp = null;
        Response response = mCommunication.get(query);
        JSONArray products = null;
        if(response != null && response.content != null && response.status == HttpStatus.SC_OK) {
            // Recorded before parsing, so getQuery compares later ranges against this request even
            // if its JSON fails.
            mLastQuery = query;
            try {
                JSONObject json = new JSONObject(response.toString());
                logUsedTime("json parsed: ");
                products = json.getJSONArray(GoogleJson.Products.ITEMS);
                Time now = new Time();
                now.setToNow();
                // Wall-clock milliseconds as text, taken only when parsing succeeded.
                timestamp = String.valueOf(now.toMillis(false));
                done = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(products!=null) { 
                addProducts(products);
                // The update time is stored only when items were parsed.
                if(timestamp != null) {
                    ProductsProvider.setUpdated(getContentResolver(), packageName, timestamp);
                }
            }
        }
        if(products == null) {
            // Notified when nothing was parsed, for errors and non-200 replies alike.
            getApplicationContext().getContentResolver().notifyChange(Catalog.Service.getProductsUri(packageName), null);            
        }
        logUsedTime("done: ");
        return done;
    }
    
    /**
     * Converts each result's product into category values, skipping items without a brand, and
     * logs how many were built.
     */
    protected void addCategories(JSONArray products) {
        String packageName = getPackageName();
        ContentResolver cr = getContentResolver();
        ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
        try {
            // An item that is not an object with a "product" field ends the whole loop through the
            // outer catch.
            for(int i=0; i< products.length(); i++) {
                JSONObject json = (JSONObject) products.get(i);
                JSONObject product = json.getJSONObject(GoogleJson.Products.PRODUCT);
                // A conversion error skips only this item.
                try {
                    ContentValues cv = categoryToContentValues(product);
                    if(cv!=null) {
                        cvs.add(cv);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(cvs.size()!=0) {
            Log.d(TAG, "add categories " + cvs.size());
        }
    }
    
    /**
     * Converts each result's product into product values and logs how many were built; as above,
     * an item without "product" stops the loop, while a conversion error skips only that item.
     */
    protected void addProducts(JSONArray products) {
        String packageName = getPackageName();
        ContentResolver cr = getContentResolver();
        ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
        try {
            for(int i=0; i< products.length(); i++) {
                JSONObject json = (JSONObject) products.get(i);
                JSONObject product = json.getJSONObject(GoogleJson.Products.PRODUCT);
                try {
                    ContentValues cv = productToContentValues(product);
                    cvs.add(cv);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // Catches failures in reading the array itself; values built before the failure are
            // kept.
            e.printStackTrace();
        }
        if(cvs.size()!=0) {
            Log.d(TAG, "add products " + cvs.size());
        }
    }

    /**
     * Reads each result's googleId and logs it.
     */
    protected void deleteProducts(JSONArray products) {
        String packageName = getPackageName();
        ContentResolver cr = getContentResolver();
        try {
            for(int i=0; i< products.length(); i++) {
                JSONObject json = (JSONObject) products.get(i);
                JSONObject product = json.getJSONObject(GoogleJson.Products.PRODUCT);
                try {
                    String id = product.getString(GoogleJson.Products.ID);
                    Log.d(TAG, "delete product: " + id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when the product has no brand, so addCategories can skip it; the brand serves
     * as both id and name.
     */
    protected ContentValues categoryToContentValues(JSONObject product) throws JSONException {
        ContentValues cv = null;
        if(product.has(GoogleJson.Products.BRAND)) {
            cv = new ContentValues();
            cv.put(Catalog.Categories.ID, product.getString(GoogleJson.Products.BRAND));
            cv.put(Catalog.Categories.NAME, product.getString(GoogleJson.Products.BRAND));
            if(product.has(GoogleJson.Products.IMAGES)) {
                String link = "";
                JSONArray images = product.getJSONArray(GoogleJson.Products.IMAGES);
                if(images!=null) {
                    for(int k=0; k<images.length(); k++) {
                        // getString returns a string or throws, so the loop stops on the first
                        // image; an empty images array keeps "".
                        link = ((JSONObject)images.get(k)).getString(GoogleJson.Products.IMAGE_LINK);
                        if(link!= null) {
                            break;
                        }
                    }
                    cv.put(Catalog.Products.IMAGE_URL, link);
                } else {
                    cv.put(Catalog.Products.IMAGE_URL, link);
                }
            }
        }
        return cv;
    }
    
    /**
     * googleId, title, link and inventories are required: a missing one throws JSONException and
     * addProducts drops this product. Brand, description and images are optional.
     */
    protected ContentValues productToContentValues(JSONObject product) throws JSONException {
        ContentValues cv = new ContentValues();
        
        cv.put(Catalog.Products.ID, product.getString(GoogleJson.Products.ID));
        
        cv.put(Catalog.Products.TITLE, 
                product.getString(GoogleJson.Products.TITLE));
        
        // The brand fills both category columns, matching the ids that categoryToContentValues
        // gives brand categories.
        if(product.has(GoogleJson.Products.BRAND)) {
            cv.put(Catalog.Products.CATEGORY_NAME,
                    product.getString(GoogleJson.Products.BRAND));
            cv.put(Catalog.Products.CATEGORY_ID, 
                product.getString(GoogleJson.Products.BRAND));
        }
          
        cv.put(Catalog.Products.LINK, product.getString(GoogleJson.Products.LINK));

        if(product.has(GoogleJson.Products.DESCRIPTION)) {
            cv.put(Catalog.Products.DESCRIPTION, product.getString(GoogleJson.Products.DESCRIPTION));
        }
        
        if(product.has(GoogleJson.Products.IMAGES)) {
            String link = "";
            JSONArray images = product.getJSONArray(GoogleJson.Products.IMAGES);
            if(images!=null) {
                for(int k=0; k<images.length(); k++) {
                    link = ((JSONObject)images.get(k)).getString(GoogleJson.Products.IMAGE_LINK);
                    if(link!= null) {
                        break;
                    }
                }
                cv.put(Catalog.Products.IMAGE_URL, link);
            } else {
                cv.put(Catalog.Products.IMAGE_URL, link);
            }
        }
        
        String channel = "";
        String availability = "";
        String price = "";
        String currency = "";
        // Only the first inventory entry is used, since getString never returns null and the loop
        // breaks after one pass.
        JSONArray inventories = product.getJSONArray(GoogleJson.Products.INVENTORIES);
        if(inventories!=null) {
            JSONObject inventory;
            for(int k=0; k<inventories.length(); k++) {
                inventory = (JSONObject)inventories.get(k);
                channel = inventory.getString(GoogleJson.Products.CHANNEL);
                availability = inventory.getString(GoogleJson.Products.AVAILABILITY);
                price = inventory.getString(GoogleJson.Products.PRICE);
                currency = inventory.getString(GoogleJson.Products.CURRENCY);
                if(channel != null) {
                    break;
                }
            }
        }
        // Written even when the inventories array is empty, as empty strings.
        cv.put(Catalog.Products.CHANNEL, channel);
        cv.put(Catalog.Products.AVAILABILITY, availability);
        cv.put(Catalog.Products.PRICE, price);
        cv.put(Catalog.Products.CURRENCY, currency);
        
        return cv;
    }

    /**
     * Start time of the current request; markTime sets it, logUsedTime reports against it.
     */
    private long mTimeElapsed;
    
    private void markTime() {
        mTimeElapsed =  SystemClock.elapsedRealtime();
    }
    
    /**
     * Logs milliseconds since the last markTime, using the elapsed realtime clock, which is
     * unaffected by wall-clock changes.
     */
    private void logUsedTime(String log) {
        long now =  SystemClock.elapsedRealtime();
        Log.d(TAG, log + (now - mTimeElapsed));
    }
}
