/*
 * Fetches catalog categories and products from a remote server and stores them in the app's
 * content provider, driven by intents whose data URI names the kind of sync. onHandleIntent
 * matches the URI, refreshes the shared Communication settings, builds a request URL with
 * buildQuery, and calls one of the query methods. Each query method parses the JSON reply and
 * passes it to the add methods, which turn each JSON object into ContentValues and write rows
 * through the ContentResolver. Parent and category link rows are written while each object is
 * converted, before its main row is inserted. Every matched request ends with a SEARCH_DONE
 * broadcast carrying a success flag and, on failure, the last error text.
 */
package com.norlelor.asset.retailapp.providers.products;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.ServerConfig;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.communication.module.Communication;
import com.norlelor.communication.module.Global;
import com.norlelor.communication.module.ICommunication;
import com.norlelor.communication.module.Response;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsService extends IntentService {

    private static final String TAG = "ProductsService";

    /**
     * Path appended to the base URL in setupCommunication(), or to an intent-supplied address in
     * setupCommunication(Intent).
     */
    private static final String SERVER_PATH = "/product-mobile-services/secure";

    /**
     * Static, so one Communication object is shared by every instance of this service and keeps
     * its settings between service lifetimes.
     */
    private static Communication mCommunication = null;

    /**
     * Holds the message of the most recent failure; the add and query methods set it and
     * onHandleIntent copies it into the broadcast when the result is false.
     */
    private String mLastError = null;

    public ProductsService() {
        super("ProductsService");
    }

    /**
     * Path segments of the three server endpoints that buildQuery appends.
     */
    private static final String GET_PRODUCTS = "products";

    private static final String GET_PRODUCT = "product";

    private static final String GET_CATEGORIES = "categories";

    /**
     * Match codes returned by sURIMatcher; buildQuery also takes them as its template ids, so one
     * constant selects both the handler and the URL shape.
     */
    private static final int CATEGORIES = 1;

    private static final int PRODUCTS = 2;

    private static final int PRODUCT = 3;

    /**
     * Static matcher with no root match; unknown URIs return NO_MATCH, which sends onHandleIntent
     * to its default branch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public void onCreate() {
        super.onCreate();
        // Authority is the package name plus ".productsprovider", and '*' accepts any single
        // segment, so for example "products/42/sync" matches PRODUCTS.
        sURIMatcher.addURI(getPackageName() + ".productsprovider", "categories/*/sync", CATEGORIES);
        sURIMatcher.addURI(getPackageName() + ".productsprovider", "products/*/sync", PRODUCTS);
        sURIMatcher.addURI(getPackageName() + ".productsprovider", "product/*/sync", PRODUCT);
        
        // init communication
        if(mCommunication == null) {
        	mCommunication = new Communication();
        }
        mCommunication.setAuthenticationMode(ICommunication.AuthenticationMode.BASIC);
        mCommunication.setUDID(Global.getUdid(this));
    }

    public void onDestroy() {
        super.onDestroy();

    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the shared fields
     * mTimeElapsed and mLastError see no concurrent use from this service.
     */
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Action: " + intent.getAction() + " on " + intent.getData());
        boolean result = true;
        // Server settings are reloaded from resources for every intent before any request is
        // built.
        setupCommunication();
        Uri uri = intent.getData();
        // The same URI is later passed to the add methods as the insert target, so the provider
        // must accept the sync URI for writes.
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case CATEGORIES:
                String categoryId = intent.getStringExtra("category_id");
                // A missing "nbr_of_levels" extra gives 0, which makes buildQuery omit the levels
                // parameter.
                int nbrOfLevels = intent.getIntExtra("nbr_of_levels", 0);
                result = queryCategories(categoryId, nbrOfLevels, uri);
                Intent finishIntent = new Intent(Catalog.Service.SEARCH_DONE);
                finishIntent.putExtra("result", result);
                if(!result)
                	finishIntent.putExtra("error", mLastError);
                sendBroadcast(finishIntent);
                break;

            case PRODUCTS:
            case PRODUCT:
                categoryId = intent.getStringExtra("category_id");
                String searchQuery = intent.getStringExtra("search_query");
                String productId = intent.getStringExtra("product_id");
                int offset = intent.getIntExtra("offset", 0);
                int limit = intent.getIntExtra("limit", 0);

                // A non-empty product_id wins over search extras; with no product_id and a limit
                // of 0 or less nothing is fetched and result stays true, so success is still
                // broadcast.
                if (TextUtils.isEmpty(productId)) {
                    if (limit > 0) {                        
                        result = searchProducts(categoryId, offset, limit, searchQuery, uri);
                    } 
                } else {
                    result = searchProduct(productId, uri);
                }
                finishIntent = new Intent(Catalog.Service.SEARCH_DONE);
                finishIntent.putExtra("result", result);
                
                if(!result)
                	finishIntent.putExtra("error", mLastError);
                
                sendBroadcast(finishIntent);
                break;
            default:
                // An unmatched URI throws on the worker thread and no SEARCH_DONE broadcast is
                // sent.
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }
    }

    /**
     * Reads server, client id and credentials from app resources; Integer.valueOf throws
     * NumberFormatException if cfg_cid is not a whole number.
     */
    protected void setupCommunication() {
        String client_app_name = getString(R.string.app_name);
        int cid = Integer.valueOf(getString(R.string.cfg_cid));                
        String address = BaseActivity.BASE_URL + SERVER_PATH;

        
        String username = ServerConfig.getUsername(getString(R.string.cfg_username)); 
        String password = ServerConfig.getPassword(getString(R.string.cfg_password));

        mCommunication.setCID(cid);
        mCommunication.setServerAddress(address);
        mCommunication.setUserAgentInformation(Global.getUserAgent(this, client_app_name));
        mCommunication.setCredentials(username, password);
    }

    /**
     * Applies only the settings the intent carries: a cid of -1 (the default when absent) and null
     * strings leave the current values in place, and credentials change only when both username
     * and password are present.
     */
    protected void setupCommunication(Intent intent) {
        // setup communication
        int cid = intent.getIntExtra("cid", -1);
        if (cid != -1) {
        	mCommunication.setCID(cid);
        }
        
        String address = intent.getStringExtra("address");        
        if (address != null) {
        	mCommunication.setServerAddress(address + SERVER_PATH);
        }
        
        String name = intent.getStringExtra("app_name");
        if (name != null) {
        	mCommunication.setUserAgentInformation(Global.getUserAgent(this, name));
        }              
        
        String username = intent.getStringExtra("username");
        String password = intent.getStringExtra("password");
        if (username != null && password != null) {
        	mCommunication.setCredentials(username, password);
        }
       
    }

    /**
     * limitOrLevels means the number of levels for CATEGORIES and the page size for PRODUCTS; ean
     * is read only for PRODUCT.
     */
    protected String buildQuery(int templateID, String id, int offset, int limitOrLevels, String queryString, String ean) {
        Uri.Builder builder = new Uri.Builder();       
        switch (templateID) {                        
            case CATEGORIES:
            	
                builder.appendPath(GET_CATEGORIES);
                // The literal "null" is the dummy parent id stored by categoryToContentValues for
                // root categories, so asking for parent "null" requests top-level categories
                // without a parentId filter.
                if (!TextUtils.isEmpty(id) && !id.equals("null")) {
                    builder.appendQueryParameter(PARAMETER_PARENT_ID, id);
                }
                if (limitOrLevels > 0) {
                    builder.appendQueryParameter(PARAMETER_NUMBER_OF_LEVELS, String.valueOf(limitOrLevels));
                }
                break;

            case PRODUCTS:
                {
                    builder.appendPath(GET_PRODUCTS);
                    if (!TextUtils.isEmpty(id)) {
                        builder.appendQueryParameter(PARAMETER_CATEGORY, id);
                    }
                    // Offset defaults to 0 in onHandleIntent, so a PRODUCTS query normally carries
                    // offset=0 unless a negative value is passed.
                    if (offset >= 0) {
                        builder.appendQueryParameter(PARAMETER_OFFSET, String.valueOf(offset));
                    }
                    if (limitOrLevels > 0) {
                        builder.appendQueryParameter(PARAMETER_LIMIT, String.valueOf(limitOrLevels));
                    }
                    if (!TextUtils.isEmpty(queryString)) {
                        // Both '%' and spaces become the pattern ".*"; for example "red %shoe"
                        // becomes "red.*.*shoe", searched against itemName.text.
                        builder.appendQueryParameter(PARAMETER_QUERY, queryString.replace("%", ".*").replace(" ", ".*"));
                        builder.appendQueryParameter(PARAMETER_QUERY_TARGET, "itemName.text");
                    }
                    builder.appendQueryParameter(PARAMETER_ORDERBY, "itemName");
                    builder.appendQueryParameter(PARAMETER_ORDER, "asc");
                    break;

                }
            case PRODUCT:
            {
                builder.appendPath(GET_PRODUCT);

                if (!TextUtils.isEmpty(id)) {
                    builder.appendQueryParameter(PARAMETER_ID, id);
                }
                                
                if (!TextUtils.isEmpty(ean)) {
                    builder.appendQueryParameter(PARAMETER_EAN, ean);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown command " + templateID);
        }
        // Every URL ends with the screen size and the device language, for example display=480x800
        // and locale=en for a 480 by 800 screen with an English locale.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
        builder.appendQueryParameter(PARAMETER_RESOLUTION, String.format(VALUE_RESOLUTION_FORMAT, w, h));
        builder.appendQueryParameter(PARAMETER_LOCALE, Locale.getDefault().getLanguage());

        return builder.build().toString();
    }

    /**
     * Succeeds only when the reply is non-null, has content and status 200, and its JSON has the
     * keys query, timestamp, size and categories; getString and getInt throw when any of them is
     * missing, which sets result false.
     */
    protected boolean queryCategories(String categoryId, int nbr_of_levels, Uri uri) {
        Log.d(TAG, "query categories ...");
        boolean result = false;
        markTime();
        String query = buildQuery(CATEGORIES, categoryId, 0, nbr_of_levels, null, null);
        String appPackage = getPackageName();
        Response response = mCommunication.get(query);
        JSONArray categories = null;
        JSONObject json = null;
        int nbrOfCategories = 0;
        logUsedTime("response: ");
        if (response != null && response.content != null
                && response.status == HttpStatus.SC_OK) {
            try {
                json = new JSONObject(response.toString());
                logUsedTime("json parsed: ");

                String q = json.getString("query");
                String timestamp = json.getString("timestamp");
                int size = json.getInt("size");
                nbrOfCategories = size;                   
                Log.d(TAG, "size: " + size);
                categories = json.getJSONArray("categories");
                result = true;
            } catch (JSONException e) {
                result = false;
                e.printStackTrace();
                mLastError = e.getLocalizedMessage();
            }

            if (categories != null) {
                // Once the array is found, the result becomes whatever addCategories reports, so a
                // single bad category makes the whole call report failure even though the good
                // ones are stored.
                result = addCategories(categories, uri);
            }

        } else {
            Log.d(TAG, "error: " + response);
        }
        // When the reply failed or reported size 0, nothing was inserted, so observers of the
        // categories URI are notified directly so that they still learn the request finished.
        if (nbrOfCategories == 0) {
            getApplicationContext().getContentResolver().notifyChange(Catalog.Service.getCategoriesUri(appPackage), null);
        }
        logUsedTime("done: ");
        return result;
    }

    /**
     * Start time shared by markTime and logUsedTime; each query method calls markTime first so
     * that later log lines show milliseconds since the request began.
     */
    private long mTimeElapsed;

    private void markTime() {
        mTimeElapsed = SystemClock.elapsedRealtime();
    }

    private void logUsedTime(String log) {
        long t = SystemClock.elapsedRealtime();
        Log.d(TAG, log + (t - mTimeElapsed));
    }

    /**
     * Follows the same steps as queryCategories but also requires a "TotalSize" key and writes to
     * the products tables.
     */
    protected boolean searchProducts(String categoryId, int offset, int limit, String queryString, Uri uri) {
        Log.d(TAG, "searching products ...");
        boolean result = false;
        markTime();
        String query = buildQuery(PRODUCTS, categoryId, offset, limit, queryString, null);
        String appPackage = getPackageName();
        Response response = mCommunication.get(query);
        JSONArray products = null;
        JSONObject json = null;
        int nbrOfProducts = 0;
        logUsedTime("response: ");
        if (response != null && response.content != null
                && response.status == HttpStatus.SC_OK) {
            try {
                json = new JSONObject(response.toString());
                logUsedTime("json parsed: ");
                String q = json.getString("query");
                String timestamp = json.getString("timestamp");
                int size = json.getInt("size");
                int totalSize = json.getInt("TotalSize");
                nbrOfProducts = size;
                Log.d(TAG, "size: " + size);
                products = json.getJSONArray("products");
                result = true;
            } catch (JSONException e) {
                result = false;
                mLastError = e.getLocalizedMessage();
                e.printStackTrace();
            }

            if (products != null) {
                result = addProducts(products, categoryId, uri);
            }

        } else {
            Log.d(TAG, "error: " + response);
        }
        // Size 0 or a failed reply triggers a notify on the products URI, so a list waiting for
        // results is refreshed even when no rows were inserted.
        if (nbrOfProducts == 0) {
            getApplicationContext().getContentResolver().notifyChange(Catalog.Service.getProductsUri(appPackage), null);
        }
        logUsedTime("done: ");
        return result;

    }

    /**
     * For a single product the whole reply body is the product object, with no wrapper keys.
     */
    protected boolean searchProduct(String productID, Uri uri) {
        Log.d(TAG, "searching product ...");
        boolean result = false;
        markTime();
        String query = buildQuery(PRODUCT, productID, 0, 0, null, null);
        String appPackage = getPackageName();
        Response response = mCommunication.get(query);
        JSONObject product = null;
        logUsedTime("response: ");
        if (response != null) {
            if (response.content != null
                    && response.status == HttpStatus.SC_OK) {
                try {
                    product = new JSONObject(response.toString());
                    logUsedTime("json parsed: ");
                    result = true;
                } catch (JSONException e) {
                    result = false;
                    mLastError = e.getLocalizedMessage();
                    e.printStackTrace();

                }

                if (product != null) {
                    result = addProduct(product, uri);
                }

            }
        } 
        // Here the notification goes to the request URI itself and is sent on any failure,
        // including a null response.
        if (!result) {
            getApplicationContext().getContentResolver().notifyChange(uri, null);
        }
        logUsedTime("done: ");
                
        return result;
    }

    /**
     * Conversion errors are handled per element, so one malformed category sets result false while
     * the rest are still collected and bulk-inserted together in one call.
     */
    protected boolean addCategories(JSONArray categories, Uri uri) {
        boolean result = true;

        ContentResolver cr = getContentResolver();
        ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
        try {
            for (int i = 0; i < categories.length(); i++) {
                // The cast throws ClassCastException if an element is not a JSON object; the
                // surrounding catch blocks handle only JSONException.
                JSONObject o = (JSONObject) categories.get(i);
                try {
                    // The conversion also writes parent link rows, so those rows exist before the
                    // category row itself is bulk-inserted.
                    ContentValues cv = categoryToContentValues(o);
                    if (cv != null) {
                        cvs.add(cv);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "exp" + e.getMessage() + " " + e.getLocalizedMessage());
                    mLastError = e.getLocalizedMessage();
                    result = false;
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            mLastError = e.getLocalizedMessage();
            result = false;
            e.printStackTrace();
        }
        // An empty list skips the provider call entirely.
        if (cvs.size() != 0) {
            Log.d(TAG, "add categories " + cvs.size());
            cr.bulkInsert(uri, cvs.toArray(new ContentValues[cvs.size()]));
        }
        return result;

    }

    /**
     * categoryId is not used for storage here; each product's category links come from its own
     * JSON inside productToContentValues.
     */
    protected boolean addProducts(JSONArray products, String categoryId, Uri uri) {
        boolean result = true;
        ContentResolver cr = getContentResolver();
        ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
        try {
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = (JSONObject) products.get(i);
                try {
                    // A product whose price text is not a number fails here too, since formatPrice
                    // reports it as a JSONException.
                    cvs.add(productToContentValues(product));
                } catch (JSONException e) {
                    mLastError = e.getLocalizedMessage();
                    result = false;
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            mLastError = e.getLocalizedMessage();
            result = false;
            e.printStackTrace();

        }
        if (cvs.size() != 0) {
            Log.d(TAG, "add products " + cvs.size());
            cr.bulkInsert(uri, cvs.toArray(new ContentValues[cvs.size()]));
        }
        return result;
    }

    /**
     * Upsert by _id: the row is updated first and inserted only when no row matched, so storing
     * the same product twice leaves one row.
     */
    protected boolean addProduct(JSONObject product, Uri uri) {
        boolean result = true;
        ContentResolver cr = getContentResolver();
        ContentValues cv = null;
        try {
            cv = productToContentValues(product);
        } catch (JSONException e) {
            mLastError = e.getLocalizedMessage();
            result = false;
            e.printStackTrace();
        }
        if (cv != null) {
            Log.d(TAG, "add product");
            String productID = cv.getAsString("_id");
            int rowUpdated = cr.update(uri, cv, "_id= ?", new String[] { productID });
            if (rowUpdated == 0) {
                cr.insert(uri, cv);
            }
        }
        return result;

    }

    /**
     * Each element needs a string "_id"; elements without one are skipped and their error is
     * recorded while the others are still deleted.
     */
    protected void deleteProducts(JSONArray products) {
        String appPackage = getPackageName();
        ContentResolver cr = getContentResolver();
        try {
            for (int i = 0; i < products.length(); i++) {
                JSONObject o = (JSONObject) products.get(i);
                try {
                    String productId = o.getString("_id");
                    Log.d(TAG, "delete product: " + productId);
                    cr.delete(Catalog.Products.getProductContentUri(appPackage, null, false), "_id= ?", new String[] { productId });
                } catch (JSONException e) {
                    mLastError = e.getLocalizedMessage();
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            mLastError = e.getLocalizedMessage();
            e.printStackTrace();
        }
    }

    /**
     * Upsert on the pair (category, parent): an existing pair is rewritten with the same values
     * and returns a count above 0, so the insert runs only for a new pair.
     */
    protected void addCategoryParent(String categoryId, String parentId) {
        String appPackage = getPackageName();
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("_id", categoryId);
        cv.put("parent_id", parentId);
        Uri uri = Catalog.Categories.ParentIds.getContentUri(appPackage);
        String clause = "_id= ? AND parent_id= ?";
        String[] args = new String[] {
                categoryId, parentId
        };
        int rowUpdated = cr.update(uri, cv, clause, args);
        if (rowUpdated == 0) {
            cr.insert(uri, cv);
        }
    }

    /**
     * Same upsert pattern as addCategoryParent, keyed on the pair (product, category).
     */
    protected void addProductParent(String productId, String categoryId) {
        String appPackage = getPackageName();
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("_id", productId);
        cv.put("category_id", categoryId);
        Uri uri = Catalog.Products.CategoryIds.getContentUri(appPackage);
        String clause = "_id= ? AND category_id= ?";
        String[] args = new String[] {
                productId, categoryId
        };
        int rowUpdated = cr.update(uri, cv, clause, args);
        if (rowUpdated == 0) {
            cr.insert(uri, cv);
        }
    }

    /**
     * The "foreignId" and "name" keys are required and throw when absent; of the optional fields
     * only those present are put, so absent keys leave the columns out of the values.
     */
    protected ContentValues categoryToContentValues(JSONObject category) throws JSONException {
        ContentValues cv = new ContentValues();
        String categoryID = category.getString("foreignId");
        cv.put("_id", categoryID);
        JSONArray names = category.getJSONArray("name");
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                JSONObject o = (JSONObject) names.get(i);
                // The first entry with non-empty text is used and locale is not compared, but
                // getString still throws if an earlier entry lacks "locale".
                String name = o.getString("text");
                String locale = o.getString("locale");
                if (!TextUtils.isEmpty(name)) {
                    cv.put("name", name);
                    break;
                }
            }
        }
        if (category.has("parentIds")) {
            JSONArray parentIds = category.getJSONArray("parentIds");
            if (parentIds != null) {
                for (int i = 0; i < parentIds.length(); i++) {
                    // Each parent id must be a JSON string; other element types throw
                    // ClassCastException.
                    String parentId = (String) parentIds.get(i);
                    if (!TextUtils.isEmpty(parentId)) {
                        addCategoryParent(categoryID, parentId);
                    }
                }
            }
        } else {
            // no parentIds, put dummy 'null' as parent
            addCategoryParent(categoryID, "null");
        }
        if (category.has("numberOfChildren")) {
            cv.put("nbr_of_children", category.getInt("numberOfChildren"));
        }
        if (category.has("numberOfProducts")) {
            cv.put("nbr_of_products", category.getInt("numberOfProducts"));
        }
        if (category.has("imageURL")) {
            cv.put("image_url", category.getString("imageURL"));
        }
        return cv;
    }

    protected ContentValues productToContentValues(JSONObject product) throws JSONException {
        ContentValues cv = new ContentValues();
        // The id is the "$oid" field nested under "_id", for example {"_id":{"$oid":"abc"}} gives
        // _id "abc".
        JSONObject oid = product.getJSONObject("_id");
        String productId = oid.getString("$oid");
        cv.put("_id", productId);

        if (product.has("categoryId")) {
            cv.put("category_id", product.getString("categoryId"));
        }

        if (product.has("categoryIds")) {
            JSONArray categoryIds = product.getJSONArray("categoryIds");
            if (categoryIds != null) {
                for (int i = 0; i < categoryIds.length(); i++) {
                    String categoryID = (String) categoryIds.get(i);
                    if (!TextUtils.isEmpty(categoryID)) {
                        addProductParent(productId, categoryID);
                    }
                }
            }
        }

        // Unlike the other arrays this key is read without a has() check, so a product with no
        // "categories" array throws and is not stored.
        JSONArray categories = product.getJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject o = (JSONObject) categories.get(i);
                String categoryID = o.getString("foreignId");
                if (!TextUtils.isEmpty(categoryID)) {
                    addProductParent(productId, categoryID);
                }
            }
        }
        if (product.has("codes")) {
            JSONArray codes = product.getJSONArray("codes");
            if (codes != null) {
                for (int i = 0; i < codes.length(); i++) {
                    JSONObject o = (JSONObject) codes.get(i);
                    String type = o.getString("type");
                    String value = o.getString("value");
                    // Only the first code of type "ean" is kept; the comparison is case-sensitive.
                    if (type.equals("ean")) {
                        cv.put("ean", value);
                        break;
                    }
                }
            }
        }
        if (product.has("itemName")) {
            JSONArray names = product.getJSONArray("itemName");
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    JSONObject o = (JSONObject) names.get(i);
                    String title = o.getString("text");
                    String locale = o.getString("locale");
                    if (!TextUtils.isEmpty(title)) {
                        cv.put("title", title);
                        break;
                    }
                }
            }
        }
        if (product.has("prices")) {
            JSONArray prices = product.getJSONArray("prices");
            if (prices != null) {
                for (int i = 0; i < prices.length(); i++) {
                    JSONObject o = (JSONObject) prices.get(i);
                    String price = o.getString("price");
                    String currency = o.getString("currency");
                    if (!TextUtils.isEmpty(price)) {
                        // Takes the first non-empty price in the "prices" array, together with its
                        // currency mapped through convertCurrency.
                        cv.put("price", formatPrice(price));
                        cv.put("currency", convertCurrency(currency));
                        break;
                    }
                }
            }
        }
        if (product.has("brandName")) {

            JSONArray descs = product.getJSONArray("brandName");
            if (descs != null) {
                for (int i = 0; i < descs.length(); i++) {
                    JSONObject o = (JSONObject) descs.get(i);
                    String value = o.getString("text");
                    String locale = o.getString("locale");
                    if (!TextUtils.isEmpty(value)) {
                        cv.put("brand_name", value);
                        break;
                    }
                }
            }
        }
        if (product.has("description")) {

            JSONArray descs = product.getJSONArray("description");
            if (descs != null) {
                for (int i = 0; i < descs.length(); i++) {
                    JSONObject o = (JSONObject) descs.get(i);
                    String value = o.getString("text");
                    String locale = o.getString("locale");
                    if (!TextUtils.isEmpty(value)) {
                        cv.put("description", value);
                        break;
                    }
                }
            }
        }
        if (product.has("htmlContent")) {
            JSONArray htmlContents = product.getJSONArray("htmlContent");
            if (htmlContents != null) {
                for (int i = 0; i < htmlContents.length(); i++) {
                    JSONObject o = (JSONObject) htmlContents.get(i);
                    String value = o.getString("text");
                    if (!TextUtils.isEmpty(value)) {
                        cv.put("html_content", value);
                        break;
                    }
                }
            }
        }
        if (product.has("rating")) {
            int rating = product.getInt("rating");
            // Integer division halves the rating, so 9 becomes "4" and 10 becomes "5".
            cv.put("rating", String.valueOf(rating / 2));
        }
        if (product.has("salePrice")) {
            cv.put("sale_price", formatPrice(product.getString("salePrice")));
        }
        // Runs after the "prices" array, so a top-level price and currency replace the values
        // taken from that array, and a top-level currency is stored without passing through
        // convertCurrency.
        if (product.has("price")) {
            cv.put("price", formatPrice(product.getString("price")));
        }
        if (product.has("currency")) {
            cv.put("currency", product.getString("currency"));
        }
        // A thumbnail URL takes priority; only when it is absent are the image URLs joined,
        // skipping empty ones, so ["a", "", "b"] becomes "a;b".
        if (product.has("thumbImageURL")) {
            cv.put("image_url", product.getString("thumbImageURL"));
        } else if (product.has("imageURLs")) {
            JSONArray imageURLs = product.getJSONArray("imageURLs");
            if (imageURLs != null) {
                ArrayList<String> images = new ArrayList<String>();
                for (int i = 0; i < imageURLs.length(); i++) {
                    String imageUrl = (String) imageURLs.get(i);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        images.add(imageUrl);
                    }
                }
                cv.put("image_urls", TextUtils.join(";", images));
            }
        }
        if (product.has("timestamp")) {
            cv.put("timestamp", product.getString("timestamp"));
        }
        return cv;
    }

    /**
     * Case-insensitive match of "eur" or "euro" to the euro sign; any other code, for example
     * "USD", is returned unchanged.
     */
    private String convertCurrency(String currency) {
        if (currency.toLowerCase().equals(EURO)) {
            return EURO_SYMBOL;
        } else if(currency.toLowerCase().equals(EUR)){
            return EURO_SYMBOL;
        } else {
            return currency;
        }
    }

    /**
     * US symbols fix the decimal separator as '.', whatever the device locale is; "12.5" gives
     * "12.50", "3" gives "3.00" and "0.5" gives ".50".
     */
    private String formatPrice(String price) throws JSONException {
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        // Text that is not a number fails the product as a malformed field does.
        Float result;
        try {
            result = Float.valueOf(price);
        } catch (NumberFormatException e) {
            throw new JSONException("Not a price: " + price);
        }
        // Any zero value, for example "0.00", is stored as "0" instead of ".00", because the
        // pattern has no required integer digit.
        if (result == 0.0f) {
            return "0";
        } else {
            return df.format(result);
        }
    }
    
    private static final String VALUE_ASC = "asc";

    private static final String VALUE_DESC = "desc";

    /**
     * Query parameter names sent to the server by buildQuery.
     */
    private static final String PARAMETER_ID = "id";

    private static final String PARAMETER_ORDER = "order";

    private static final String PARAMETER_CATEGORY = "categoryId";

    private static final String PARAMETER_PARENT_ID = "parentId";

    private static final String PARAMETER_OFFSET = "offset";

    private static final String PARAMETER_LIMIT = "limit";

    private static final String PARAMETER_NUMBER_OF_LEVELS = "numberOfLevels";

    private static final String PARAMETER_QUERY = "searchValue";

    private static final String PARAMETER_EAN = "ean";

    private static final String PARAMETER_QUERY_TARGET = "searchField";

    private static final String PARAMETER_ORDERBY = "orderBy";

    private static final String PARAMETER_LOCALE = "locale";

    private static final String PARAMETER_RESOLUTION = "display";

    /**
     * Filled with width then height, giving for example "480x800".
     */
    private static final String VALUE_RESOLUTION_FORMAT = "%sx%s";
    
    /**
     * Lower-case currency codes compared against the lower-cased input in convertCurrency.
     */
    private static final String EUR = "eur";
    
    private static final String EURO = "euro";
    
    private static final String EURO_SYMBOL = "\u20AC";
   
}
