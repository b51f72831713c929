/*
 * Shows the grid home-screen layout with the logo as its title image; location, sync, menu and
 * launcher behaviour all come from the base activity.
 */
package com.norlelor.asset.retailapp;

import android.os.Bundle;

/**
 * Main activity.
 * 
 */
public class GridMainAct extends BaseMainAct {
    private static final String TAG = "GridMainAct";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mActionBar.setTitleImage(R.drawable.image_logo);
    }

}
