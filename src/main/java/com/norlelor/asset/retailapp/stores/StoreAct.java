/*
 * Screen showing one store's details in a StoreFragment, with an action-bar star that toggles the
 * store as a favourite. The store id comes from the launching intent and is passed to the
 * fragment, which loads the row and its favourite flag. The activity registers itself with
 * ActivityManagerUtil while alive.
 */
package com.norlelor.asset.retailapp.stores;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.ui.BaseFragmentActivity;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

public class StoreAct extends BaseFragmentActivity {

	/**
	 * Extra
	 */
	public static final String STORE_ID = "store_id";

	@SuppressWarnings("unused")
	private static final String TAG = "StoreAct";

    private StoreFragment mStore = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String id = intent.getStringExtra(STORE_ID);

		setContentView(R.layout.store);

		ActivityManagerUtil.addCurrentActivity(this);

		mActionBar.setTitleImage(R.drawable.image_logo);

		mStore = ((StoreFragment)getSupportFragmentManager().findFragmentById(R.id.store_fragment));
		// setStoreId ignores null, so a missing extra leaves the fragment with whatever id its
		// arguments gave it.
		mStore.setStoreId(id);
		// Checked after setStoreId, because loading the store row is what sets the fragment's
		// favourite flag.
		if (mStore.isFavourite()) {
		    mActionBar.setAction1(R.drawable.ic_favorite_star);
		} else {
		    mActionBar.setAction1(R.drawable.ic_favorite_star_disable);
		}
		
	}
	
	@Override
	public void onAction1Clicked(View v)
	{
		// The icon is set for the state about to be saved; setFavourite then flips the flag and
		// writes it to the locations provider.
		if (!mStore.isFavourite()) {
			mActionBar.setAction1(R.drawable.ic_favorite_star);
		} else {
			mActionBar.setAction1(R.drawable.ic_favorite_star_disable);
		}
		mStore.setFavourite(!mStore.isFavourite());

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ActivityManagerUtil.removeCurrentActivity(this);
	}
}
