package com.norlelor.asset.retailapp.catalog;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.ui.HttpImageView;
import com.norlelor.asset.retailapp.utils.Cache;

/**
 * Provides items for the search list.
 */
public class ProductSearchAdapter extends CursorAdapter { 

	protected Context mContext = null;
	protected LayoutInflater mInflater = null;
	protected Cache mCache = null;
	

    /**
     * Constructor. 
     */
	public ProductSearchAdapter (Context context, Cursor cursor, Cache cache) {
		super (context, cursor);
		this.mContext = context;
		this.mInflater = LayoutInflater.from (context);
		this.mCache = cache;
	}

	
	/**
	 * Replaces content of the view with new content.
	 */
	@Override
	public void bindView (View view, Context context, Cursor cursor) {
		String id    = cursor.getString (cursor.getColumnIndex ("_id"));
		String name  = cursor.getString (cursor.getColumnIndex ("title"));
		String image = cursor.getString (cursor.getColumnIndex ("image_url"));
		String price = cursor.getString (cursor.getColumnIndex ("price"));
		String sale  = cursor.getString (cursor.getColumnIndex ("sale_price"));
		String currency  = cursor.getString (cursor.getColumnIndex ("currency"));
		String category  = cursor.getString (cursor.getColumnIndex ("category_name"));
		String rating  = cursor.getString (cursor.getColumnIndex ("rating"));
		
		boolean displayCategory = false;

		// This looks at the row above to decide whether a category header is needed. The cursor
		// has to end up back on the current row.
		if (cursor.moveToPrevious()) {
			// prepare category name for checking
			String previousCategory  = cursor.getString (cursor.getColumnIndex ("category_name"));
			
			if ((!TextUtils.isEmpty (category)) &&
				(!TextUtils.isEmpty (previousCategory)) &&
				(!category.equals (previousCategory))) {
				displayCategory = true;
			}
			cursor.moveToNext();
		} else {
			// when moving to previous is not possible, it means that we get first category
			displayCategory = true;
		}

		view.setTag (id);
		
		// Name.
		TextView nameView = (TextView)view.findViewById (R.id.product_name);
		nameView.setText (name);

		// Price.
		TextView priceView = (TextView)view.findViewById (R.id.product_price);
		if (!TextUtils.isEmpty (price)) {
			String text = price + " " + currency;
			priceView.setText (text);
		} else {
			priceView.setText ("");
		}

		// Save.
		TextView saveView = (TextView)view.findViewById (R.id.product_save);
		if (!TextUtils.isEmpty (price) && !TextUtils.isEmpty (sale)) {
			String pretext = mContext.getString (R.string.product_save);
			// Both prices must be numbers such as "12.00", or valueOf throws.
			float priceValue = Float.valueOf (price);
			float saleValue = Float.valueOf (sale);
			// Rounds down: price 199 and sale 149 give 5000/199 = 25%.
			int savePercent = (int) ((priceValue - saleValue) * 100 / priceValue);
			String text = pretext + String.valueOf (savePercent) + "%";
			saveView.setText (text);
		} else {
			saveView.setText ("");
		}

		// Image.
		HttpImageView imageView = (HttpImageView)view.findViewById (R.id.product_image);
		// The URI is cleared and the placeholder set first, because recycled rows would otherwise
		// keep showing the previous product's image.
		imageView.setImageHttpUri (null);
		imageView.setImageResource (R.drawable.image_item_placeholder);
		if (!TextUtils.isEmpty (image)) {
			imageView.setCache (mCache);
			imageView.setImageHttpUri (Uri.parse (image));
		}
		
		// Category name.
		TextView categoryView = (TextView)view.findViewById (R.id.category_header);
		if (displayCategory && !TextUtils.isEmpty (category)) {
			categoryView.setText (category);
			categoryView.setVisibility (View.VISIBLE);
		} else {
			categoryView.setVisibility (View.GONE);
		}
		// Rating.
		RatingBar ratingBar = (RatingBar)view.findViewById (R.id.rating_bar);
		// The rating column must be numeric or empty, or parsing throws.
		ratingBar.setRating (TextUtils.isEmpty (rating) ? 0 : Float.valueOf (rating));
	}
	
	
	/**
     * Makes a new view to hold the data pointed to by cursor.
	 */
	@Override 
	public View newView (Context context, Cursor cursor, ViewGroup parent) { 
		return mInflater.inflate (R.layout.product_search_item, parent, false); 
	}
}
