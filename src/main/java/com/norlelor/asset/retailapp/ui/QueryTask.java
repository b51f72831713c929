/*
 * Runs a content provider query on a background thread and hands the resulting cursor to a
 * CursorAdapter on the UI thread. execute packs the five query arguments into one Params object,
 * doInBackground unpacks it and calls query, and onPostExecute delivers the cursor. The
 * constructor used decides the route: with an activity the query goes through managedQuery,
 * otherwise through the resolver. Without an adapter the cursor is closed once it arrives.
 */
package com.norlelor.asset.retailapp.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.CursorAdapter;

/**
 * Creates a cursor from content provider and sends the cursor to a CursorAdapter.
 */
public class QueryTask extends AsyncTask<QueryTask.Params, Void, Cursor> {

    /**
     * Null when the activity constructor is used, so query must take the activity branch in that
     * case.
     */
    protected ContentResolver mResolver = null;
    protected CursorAdapter mAdapter = null;
    protected Activity mActivity = null;
    
    /**
     * Wrapper for query parameters.
     */
    protected class Params {
        private Uri mUri;
        private String[] mProjection;
        private String mSelection;
        private String[] mSelectionArgs;
        private String mSortOrder;
        
        public Params(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            mUri = uri;
            mProjection = projection;
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            mSortOrder = sortOrder;
        }
    };
    
    /**
     * Constructor. Cursor returned from content provider is managed by the calling activity.
     * 
     * @param activity
     * @param adapter
     */
    public QueryTask(Activity activity, CursorAdapter adapter) {
        mActivity = activity;
        mAdapter = adapter;
    }
    
    /**
     * Constructor.
     * 
     * @param resolver
     */
    public QueryTask(ContentResolver resolver) {
        mResolver = resolver;
    }
    
    /**
     * Constructor.
     * 
     * @param resolver
     * @param adapter
     */
    public QueryTask(ContentResolver resolver, CursorAdapter adapter) {
        mResolver = resolver;
        mAdapter = adapter;
    }
    
    /**
     * Fires off a query to given content provider.
     * 
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder 
     */
    public void execute(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        Params params = new Params(uri, projection, selection, selectionArgs, sortOrder);
        // Goes through AsyncTask.execute, so a task instance can run only one query; calling it a
        // second time throws IllegalStateException.
        execute(new Params[] { params });
    }

    @Override
    protected Cursor doInBackground(Params... params) {
        Cursor cursor = null;
        // Only the first element is read; a null element skips the query and the adapter receives
        // a null cursor.
        if (params[0] != null) {
            cursor = query(params[0].mUri, params[0].mProjection, params[0].mSelection, params[0].mSelectionArgs, params[0].mSortOrder);
        }
        return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        if (mAdapter != null) {
            // changeCursor closes the adapter's previous cursor, and a null cursor is passed on as
            // well.
            mAdapter.changeCursor(cursor);            
        } else if (cursor != null) {
            cursor.close();
        }
    }

    protected Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        Cursor cursor;
        // The constructors never set both fields, so exactly one of the two routes applies for a
        // given task.
        if (mActivity != null) {
            cursor = mActivity.managedQuery(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            cursor = mResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        return cursor;
    }
    
}
