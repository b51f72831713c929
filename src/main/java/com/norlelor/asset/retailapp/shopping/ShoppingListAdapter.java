/*
 * Binds cursor rows from the items table to shopping-list row views. It shows the title, an info
 * icon only for rows with a product id, and a strike-through style for checked rows. The adapter
 * never changes data itself: taps are forwarded to an OnItemListener with the row's cursor
 * position. The listener must persist the change and supply a new cursor for the row to redraw.
 */
package com.norlelor.asset.retailapp.shopping;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;

/**
 * Each bound row captures its cursor position, so positions reported to the listener match the
 * cursor at bind time.
 */
public class ShoppingListAdapter extends CursorAdapter {

    private static final String TAG = "ShoppingListAdapter";
	
	private LayoutInflater mInflater = null;
	
	private Context mContext = null;
	
	private OnItemListener mOnItemListener = null;
	
	public ShoppingListAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.shopping_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		final int position = cursor.getPosition();
		// The row view is tagged with its position as an Integer, the same value given to the info
		// icon and the title listener.
		view.setTag(position);
		
		TextView title = (TextView) view.findViewById(R.id.item_title);
		title.setText(cursor.getString(cursor.getColumnIndex(Shopping.Items.TITLE)));
		title.setLongClickable(true);
        
		String productId = cursor.getString(cursor.getColumnIndex(Shopping.Items.PRODUCT_ID));
		
        ImageView info = (ImageView) view.findViewById(R.id.item_info);
        info.setLongClickable(true);
        
        // A null or empty product_id hides the info icon, so onItemClicked fires only for rows
        // linked to a product.
        if (TextUtils.isEmpty(productId)) {
        	info.setVisibility(View.GONE);
        } else {
        	info.setVisibility(View.VISIBLE);
        }
        
        info.setTag(position);
		info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnItemListener != null) {
					// The position is read back from the icon's tag rather than captured, because
					// recycled views are rebound with a new tag.
					mOnItemListener.onItemClicked((Integer) v.getTag());
				}
			}
		});
        boolean checked = false;
        // Only the exact value 1 counts as checked; 0 or any other integer shows the row
        // unchecked.
        if (cursor.getInt(cursor.getColumnIndex(Shopping.Items.CHECKED)) == 1) {
            checked = true;
        }
        // The tag keeps the state as it was bound, so a tap asks for the opposite state; it stays
        // unchanged until the row is rebound from fresh data.
        title.setTag(checked);
        title.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mOnItemListener != null) {
                    mOnItemListener.onItemChecked(position, !((Boolean)v.getTag()));
                } 
            }
        });
        
        checkItem(title, checked);
	}
	
	public void setOnItemListener(OnItemListener listener) {
		mOnItemListener = listener;
	}
	
	/**
	 * Toggles only the strike-through bit with OR and AND-NOT, keeping the view's other paint
	 * flags; for example, a checked row gets gray_text plus the strike bit.
	 */
	public void checkItem(TextView view, boolean checked) {
        if (checked) {
            view.setTextColor(mContext.getResources().getColor(R.color.gray_text));
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            view.setTextColor(mContext.getResources().getColor(R.color.shoppinglist_item_text));
            view.setPaintFlags(view.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
	}

    /**
     * Receivers of row events; onItemDeleted is declared here but nothing in this adapter calls
     * it.
     */
    public interface OnItemListener {
    	
    	public void onItemChecked(int position, boolean check);
    	
    	public void onItemDeleted(int position);
    	
    	public void onItemClicked(int position);
    	
    }
}
