/*
 * Shows one product's details read from the Catalog products provider, looked up by database ID
 * or, when that is empty, by the EAN code from the launching intent. onCreate calls fillInfo with
 * network sync on, which registers a content observer on the product URI. When the provider
 * signals a change, the observer reruns fillInfo against local data only, updates the activity
 * result, finishes if the product is still missing and hides the loader. The result, RESULT_OK or
 * RESULT_NOT_FOUND, tells the launching screen whether the lookup succeeded. Two buttons open the
 * inventory screen and the shopping list for the current product ID and title.
 */
package com.norlelor.asset.retailapp.catalog;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.products.Catalog;
import com.norlelor.asset.retailapp.shopping.ShoppingListAct;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.ui.CircleGallery;
import com.norlelor.asset.retailapp.ui.ExpandableTextView;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

/**
 * Activity that shows information of a product, so that user can add the products to his or her
 * shopping list
 *
 */
public class ProductAct extends BaseActivity
{

    /**
     * Carries the provider's change notice back into the UI, reusing the mId and mCode that the
     * syncing fillInfo call stored.
     */
    private class ProductContentObserver extends ContentObserver
    {
        /**
         * Constructor
         * 
         * @param handler The handler to run {@link #onChange} on
         */
        public ProductContentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            Log.d(TAG, "onChange");
            // Rereads with sync off, so this pass neither asks for another sync nor registers the
            // observer again. After a successful first pass, mId holds the row's _id, so the
            // reread matches on _id instead of ean.
            int code = fillInfo(mId, mCode, false);
            // Updates the result so a later finish or back press reports the outcome of the synced
            // data.
            setResult(code);
            // A product still missing after the sync closes the screen, handing RESULT_NOT_FOUND
            // to the caller.
            if (code == RESULT_NOT_FOUND) {
                Log.d(TAG, "Product not found");
                finish();
            }
            // The loader is hidden only here, so it stays visible until the provider reports a
            // change.
            hideLoader();
        }
    }

    /** EAN code parameter for launching the activity */
    public static final String CODE = "code";

    /** Disable add to shopping cart parameter */
    public static final String DISABLE_ADD_TO_CART = "disable_cart";

    /** Database ID parameter for launching the activity */
    public static final String ID = "id";

    /** Request code for shopping list activity */
    protected static final int REQUEST_CODE_ADD_TO_CART = 0;

    /** Title string parameter for launching the activity */
    protected static final String TITLE = "title";

    /** Result code when product is not found */
    public static final int RESULT_NOT_FOUND = RESULT_FIRST_USER;

    /** Tag for logging */
    private static final String TAG = "ProductAct";
    
    /** Gallery image size in scaled pixels */
    private static final int GALLERY_IMAGE_SIZE_IN_DP = 130;
    
    /** Current loader view */
    protected View mLoader = null;

    /** Current ID */
    protected String mId = null;

    /** Current title */
    protected String mTitle = null;

    /** Current code */
    protected String mCode = null;

    /** Observer for content resolver */
    private ProductContentObserver mProductObserver = new ProductContentObserver(new Handler());

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.product);
        ActivityManagerUtil.addCurrentActivity(this);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        mActionBar.setTitleImage(R.drawable.image_logo);

        // Either ID or CODE may be missing; fillInfo prefers ID and falls back to CODE.
        mId = getIntent().getStringExtra(ID);
        mTitle = getIntent().getStringExtra(TITLE);
        TextView titleView = (TextView)findViewById(R.id.product_title);
        // The intent's title and code show at once and may be replaced by fillInfo when a matching
        // row holds a title or an EAN.
        titleView.setText(mTitle);

        mCode = getIntent().getStringExtra(CODE);
        TextView codeView = (TextView)findViewById(R.id.code);
        codeView.setText(mCode);

        Button inventoryButton = (Button)findViewById(R.id.inventory_button);
        inventoryButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Passes mId as it is at click time, which by then may be the row's _id from
                // fillInfo rather than the launch extra.
                Intent intent = new Intent(ProductAct.this, ProductInventoryAct.class);
                intent.putExtra(ID, mId);
                intent.putExtra("name", mTitle);
                startActivity(intent);
            }
        });
        mLoader = findViewById(R.id.loader);

        Button addToCartButton = (Button)findViewById(R.id.add_to_cart_button);
        // Enabled unless the caller passes DISABLE_ADD_TO_CART as true; a missing extra counts as
        // false.
        addToCartButton.setEnabled(!getIntent().getBooleanExtra(DISABLE_ADD_TO_CART, false));
        addToCartButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(ProductAct.this, ShoppingListAct.class);
                intent.putExtra(ID, mId);
                intent.putExtra(TITLE, mTitle);
                startActivityForResult(intent,
                                       REQUEST_CODE_ADD_TO_CART);
            }
        });

        // Setting the result right away means a back press before any change notice still reports
        // whether local data already held the product.
        int resultCode = fillInfo(mId, mCode, true);
        setResult(resultCode);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ContentResolver resolver = getContentResolver();
        // The observer stays registered until the screen is gone, so a sync that ends while the
        // screen is paused is still shown.
        resolver.unregisterContentObserver(mProductObserver);
        ActivityManagerUtil.removeCurrentActivity(this);
    }

    /**
     * Results from the shopping list screen are ignored, leaving this screen's own result as
     * fillInfo set it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * Shows information of a product
     * 
     * @param id Database ID of a product
     * @param code Other EAN code of a product
     * @param synchronizeFromNetwork True if synchronize product info, or false if just shows the
     *            information in the database
     * @return Result code (RESULT_OK or RESULT_NOT_FOUND)
     */
    protected int fillInfo(String id, String code, boolean synchronizeFromNetwork)
    {
        String packageName = getPackageName();
        // Starts as not found and becomes RESULT_OK only when the query returns exactly one row.
        int resultCode = RESULT_NOT_FOUND;

        Log.d(TAG, "Product: " + id + " " + code);
        String title = null;
        String imageLinks = null;
        String price = null;
        String currency = null;
        String brandName = null;
        String descriptionText = null;
        String descriptionHtml = null;
        String rating = null;
        String ean = null;
        // With both id and code empty, no query runs, all fields stay null, and the views keep
        // their earlier text apart from the sections reset below.
        if (!TextUtils.isEmpty(id) || !TextUtils.isEmpty(code)) {
            String selection;
            String uriId;
            // A non-empty id wins: the selection matches _id and the id also goes into the content
            // URI; otherwise the code is matched against the ean column.
            if (!TextUtils.isEmpty(id)) {
                selection = "_id" + "=?";
                uriId = id;
            } else {
                selection = "ean" + "=?";
                uriId = code;
            }
            String[] selectionArgs = new String[] { uriId };
            String[] projection = new String[] { "_id",
                                                "title",
                                                "image_url",
                                                "price",
                                                "sale_price",
                                                "currency",
                                                "description",
                                                "html_content",
                                                "brand_name",
                                                "rating",
                                                "ean",
                                                "image_urls" };

            ContentResolver resolver = getContentResolver();
            Uri uri = Catalog.Products.getProductContentUri(packageName,
                                                                 uriId,
                                                                 synchronizeFromNetwork);

            // Only the syncing call stores the lookup keys for the observer and registers it; the
            // observer's own rereads pass false and skip this.
            if (synchronizeFromNetwork) {
                mId = id;
                mCode = code;
                resolver.registerContentObserver(uri, false, mProductObserver);
            }
            Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
            // Zero rows, or more than one, leave resultCode as RESULT_NOT_FOUND and every field
            // null.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();

                title = cursor.getString(cursor.getColumnIndex("title"));
                cursor.getString(cursor.getColumnIndex("image_url"));
                imageLinks = cursor.getString(cursor.getColumnIndex("image_urls"));
                price = cursor.getString(cursor.getColumnIndex("price"));

                cursor.getString(cursor.getColumnIndex("sale_price"));
                currency = cursor.getString(cursor.getColumnIndex("currency"));
                brandName = cursor.getString(cursor.getColumnIndex("brand_name"));
                descriptionText = cursor.getString(cursor
                    .getColumnIndex("description"));
                descriptionHtml = cursor.getString(cursor
                    .getColumnIndex("html_content"));
                rating = cursor.getString(cursor.getColumnIndex("rating"));
                ean = cursor.getString(cursor.getColumnIndex("ean"));
                // mId is replaced by the row's _id, so later reads and both buttons use the
                // database ID even when the lookup was by EAN.
                mId = cursor.getString(cursor.getColumnIndex("_id"));
                mTitle = title;
                resultCode = RESULT_OK;
                Log.d(TAG, "Product found");
            }
            cursor.close();
        }

        // set title
        if (title != null) {
            TextView titleView = (TextView)findViewById(R.id.product_title);      
            // For example, title Milk with ean 123 shows as two lines, Milk and EAN: 123.
            if (ean != null) {
                StringBuilder builder = new StringBuilder();
                builder.append(title);
                builder.append("\n");
                builder.append("EAN: ");
                builder.append(ean);
                titleView.setText(builder.toString());
            } else {
            	titleView.setText(title);
            }
        }

        // set price
        if (price != null) {
            TextView priceView = (TextView)findViewById(R.id.price);
            // Price and currency are joined with no separator, so 2.50 and EUR give 2.50EUR.
            StringBuilder builder = new StringBuilder();
            builder.append(price);
            if (currency != null) {
                builder.append(currency);
            }
            priceView.setText(builder.toString());
        }

        // set description
        String description = "";
        // The pieces are joined with newlines; with no brand name, the text starts with a newline
        // before the description.
        if (brandName != null) {
            description = brandName;
        }
        if (descriptionText != null) {
            description = description + '\n' + descriptionText;
        }
        if (descriptionHtml != null) {
            // Html.fromHtml turns the markup into styled text, and joining it into a String keeps
            // only its characters.
            description = description + '\n' + Html.fromHtml(descriptionHtml);
        }

        ExpandableTextView descriptionView = (ExpandableTextView)findViewById(R.id.description);
        descriptionView.setText(description);

        // set image
        ImageView saleView = (ImageView)findViewById(R.id.sale_image);
        // The sale badge and original price are hidden on every call, whatever the row holds.
        saleView.setVisibility(View.GONE);
        TextView originalPriceView = (TextView)findViewById(R.id.original_price);
        originalPriceView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(imageLinks)) {
            // image_urls holds a semicolon-separated list, so a;b gives two gallery images; an
            // empty value leaves the gallery as it was.
            String[] imageUrls = TextUtils.split(imageLinks, ";");
            CircleGallery images = (CircleGallery)findViewById(R.id.images);
            images.setMaximumImageSize(GALLERY_IMAGE_SIZE_IN_DP);
            images.setCache(mCache);
            images.setImages(imageUrls);
        }

        // set code
        TextView codeTitleView = (TextView)findViewById(R.id.code_title);
        // The code label shows only with a non-empty EAN; otherwise the code text from the intent
        // stays.
        if (!TextUtils.isEmpty(ean)) {
            TextView codeView = (TextView)findViewById(R.id.code);
            codeView.setText(ean);
            codeTitleView.setVisibility(View.VISIBLE);
        } else {
            codeTitleView.setVisibility(View.GONE);
        }

        // set rating
        if (!TextUtils.isEmpty(rating)) {
            RatingBar ratingBar = (RatingBar)findViewById(R.id.rating_bar);
            // The rating column must hold a numeric string, since Float.valueOf parses it.
            ratingBar.setRating(Float.valueOf(rating));
        }
        return resultCode;
    }

    /**
     * Hides loader view
     */
    protected void hideLoader()
    {
        // Called only from the observer, once fresh data has been read.
        mLoader.setVisibility(View.GONE);
    }
}
