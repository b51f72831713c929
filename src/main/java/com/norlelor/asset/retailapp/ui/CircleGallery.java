package com.norlelor.asset.retailapp.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.utils.Cache;
import com.norlelor.asset.retailapp.utils.Launcher;

/**
 * Shows images in a forever running gallery.
 */
public class CircleGallery extends Gallery {
    
    private static final int CIRCLE_GALLERY_DEFAULT_BACKGROUND_SIZE = 50; // dips
    private static final int CIRCLE_GALLERY_DEFAULT_COVER_SIZE = 100; // dips
	
	private View mLastSelectedView = null;
	private int mBackgroundSize = 0;
	private int mCoverSize = 0;
	private CircleGalleryAdapter mAdapter = null;
	private Cache mCache = null;
	
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CircleGallery(final Context context) {
		super(context);
		init(context);
	}

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
	public CircleGallery(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
	public CircleGallery(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Sets the cache where the galleries images are stored. 
	 * 
	 * @param cache
	 */
	public void setCache(Cache cache) {
		mCache = cache;
		mAdapter.setCache(cache);
	}
	
	/**
	 * Sets the maximum size for gallery image selection cover.
	 * 
	 * @param sizeInDp gallery image selection cover's edge size in dips
	 */
	public void setMaximumImageSize(final int sizeInDp) {
	    // The unselected size is half the cover size. For example, 100 dp gives a 50 dp
	    // background, which matches the default constants.
	    mBackgroundSize = getPixels(sizeInDp / 2);
	    mCoverSize = getPixels(sizeInDp);
	}
	
	/**
	 * Sets images to gallery. Forces re-initialization of gallery when the images change.
	 * 
	 * @param imageUrls
	 */
	public void setImages(final String[] imageUrls) {
		// Images are compared by joining their URLs with no separator, so arrays such as
		// {"ab","c"} and {"a","bc"} count as equal and do not trigger a reset. A null imageUrls
		// array fails here once images are already set.
		if (mAdapter.getImages() == null || !TextUtils.join("", imageUrls).equals(TextUtils.join("", mAdapter.getImages()))) {
			// Reinitializing replaces the adapter and listeners, so selection state from the old
			// image set is not carried over.
			init(getContext());
			mAdapter.setImages(imageUrls);
			// This runs after setImages so that getImageCount is already nonzero; before that,
			// setSelection does nothing.
			setSelection(0);
		}
	}
	
	/**
	 * Initializes component layout and sets the default adapter.
	 * 
	 * @param context
	 */
	private void init(final Context context) {
        // Sizes set earlier through setMaximumImageSize survive the reinitialization done by
        // setImages; the defaults apply only while a size is still zero.
        if (mBackgroundSize == 0 || mCoverSize == 0) {
            mBackgroundSize = getPixels(CIRCLE_GALLERY_DEFAULT_BACKGROUND_SIZE);
            mCoverSize = getPixels(CIRCLE_GALLERY_DEFAULT_COVER_SIZE);
        }
        
		setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				if (mLastSelectedView != null) {
					// The previous cover shrinks back to background size before the new one grows,
					// so only one item is ever enlarged.
					mLastSelectedView.setLayoutParams(new Gallery.LayoutParams(mBackgroundSize, mBackgroundSize));
				}
				view.setLayoutParams(new Gallery.LayoutParams(mCoverSize, mCoverSize));
				mLastSelectedView = view;
			}
			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});
		
		// launch image viewer on click
		setOnItemClickListener(new Gallery.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			    // only the selected image cover is handled here
				if (getSelectedView() == view) {
					// The tag holds the URL that getView stored for this item.
					String url = (String) view.getTag();
					Launcher.showImage(getContext(), url);
				}
			}
		});
		
		// disable moving gallery via single finger touch
		setOnTouchListener(new Gallery.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swallowing ACTION_MOVE stops drag scrolling, but down, up and fling events still
				// reach the gallery.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});
		
		mAdapter = new CircleGalleryAdapter(context);
		setAdapter(mAdapter);
		// The cache is passed again because init creates a new adapter that starts with no cache.
		mAdapter.setCache(mCache);
	}
	
    /**
     * Overridden to support always running gallery when image count is > 0.
     * 
     * @param position 
     */
	@Override
    public void setSelection(int position) {
	    if (mAdapter.getImageCount() > 0) {
	        // Starting near the middle of the Integer.MAX_VALUE range lets the gallery scroll a
	        // very long way in both directions. The start is aligned down to a multiple of the
	        // image count, so position 0 shows the first image.
	        super.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % mAdapter.getImageCount() + position);
	    }
	}
	
    /**
     * Converts given dips to pixels
     * 
     * @param dips
     * @return pixels
     */
	private int getPixels(int dips) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
	}
	
	/**
	 * Adapter for component.
	 */
	private class CircleGalleryAdapter extends BaseAdapter {
		
		private Context mContext = null;
		private Cache mCache = null;
		private String[] mImageUrls = null;
		
		/**
		 * Constructor.
		 * 
		 * @param context
		 */
		public CircleGalleryAdapter(final Context context) {
			mContext = context;
		}
		
		/**
		 * Sets cache.
		 * 
		 * @param cache
		 */
		public void setCache(final Cache cache) {
			mCache = cache;
		}
		
		/**
		 * Sets images.
		 * 
		 * @param imageUrls
		 */
		public void setImages(final String[] imageUrls) {
			mImageUrls = imageUrls;
			notifyDataSetChanged();
		}
		
		/**
		 * Returns images.
		 * 
		 * @return images
		 */
		public String[] getImages() {
			return mImageUrls;
		}
		
		/**
		 * Returns image count.
		 * 
		 * @return image count
		 */
		public int getImageCount() {
		    return mImageUrls != null ? mImageUrls.length : 0;
		}
    
		/**
		 * Returns item count.
		 * 
		 * @return 0 if no images are set, otherwise Integer.MAX_VALUE
		 */
		@Override
		public int getCount() {
			// Any non-empty array reports Integer.MAX_VALUE items, which lets the gallery appear
			// to repeat forever.
			return getImageCount() > 0 ? Integer.MAX_VALUE : 0;
		}
		
		/**
		 * Returns item position within image count.
		 */
		@Override
		public Object getItem(int position) {
			return getPosition(position);
		}
		
		/**
		 * Returns item position within image count as id.
		 */
		@Override
		public long getItemId(int position) {
			return getPosition(position);
		}
		
		/**
		 * Returns item view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HttpImageView imageView = (HttpImageView) convertView;  

			if (imageView == null) {  
				imageView = new HttpImageView(mContext);  
			}  
			
			// placeholder drawable is shown until the image is loaded
			imageView.setImageResource(R.drawable.image_item_placeholder);
			
			// image loading is handled by HttpImageView
			position = getPosition(position);
			imageView.setCache(mCache);
			// getPosition wraps the huge gallery position into the range of the URL array.
			imageView.setImageHttpUri(Uri.parse(mImageUrls[position]));
			// New and recycled views start at background size; only the selection listener
			// enlarges the current item.
			imageView.setLayoutParams(new Gallery.LayoutParams(mBackgroundSize, mBackgroundSize));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// image url is stored inside the view tag
			imageView.setTag(mImageUrls[position]);
			
			return imageView;
		}
		
		/**
		 * Returns given position modulated by image count.
		 * 
		 * @param position
		 * @return position within image count
		 */
		int getPosition(int position) {
		    // Gives 0 when no images are set; positions already below the array length are
		    // returned unchanged.
		    return mImageUrls != null ? position >= mImageUrls.length ? position % mImageUrls.length : position : 0;
		}
	}
	
}
