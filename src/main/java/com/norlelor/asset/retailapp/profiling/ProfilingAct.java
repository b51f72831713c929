/*
 * Shows the profile tree in a list and, on closing, works out which checked profiles were added or
 * removed since the last save. onCreate starts ProfilingAsyncTask, whose result reaches renderUI
 * on the UI thread. renderUI keeps the tree in mProfiles and builds the adapter from the saved
 * ids. finish compares the adapter's ids with the saved ones and maps each changed id to its
 * parent. It then saves the new set and hands all four lists to ProfilesService.
 */
package com.norlelor.asset.retailapp.profiling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ProfilingAct is the general activity class which will handle the actions in
 * the UI section. When the list of checked profiles changes, it is here that
 * the added and removed profiles are worked out and handed to the profiles
 * service.
 * 
 */
public class ProfilingAct extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Preference key holding the checked profile ids joined by '*'.
	 */
	public static final String PROFILES_ID = "PROFILES_ID";
	ListView listView;
	/**
	 * Null until a loaded tree with at least one child is rendered; until then finish skips the
	 * comparison and the service call.
	 */
	private ProfileTreeAdapter mAdapter;
	private Context mContext;
		/**
		 * Root of the loaded tree; set together with mAdapter, so it is present whenever finish
		 * walks it for parents.
		 */
		private Profiles mProfiles;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profiling);
		ActivityManagerUtil.addCurrentActivity(this);
		listView = (ListView) findViewById(R.id.listviewId);
		mContext = getApplicationContext();

		// Loading runs off the UI thread; the list stays empty until onPostExecute calls renderUI.
		new ProfilingAsyncTask().execute();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManagerUtil.removeCurrentActivity(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		ProfileTreeAdapter adapter = (ProfileTreeAdapter) parent.getAdapter();
		adapter.expandOrCollapse(position);

	}

	@Override
	public void finish() {

		List<String> add = new ArrayList<String>();
		List<String> addParents = new ArrayList<String>();
		List<String> remove = new ArrayList<String>();
		List<String> removeParents = new ArrayList<String>();

		if (mAdapter != null) {

			// add ends as adapter ids minus saved ids, and remove as saved ids minus adapter ids;
			// e.g. saved "a*b" and adapter [b, c] give add [c] and remove [a].
			add = compareAddProfiles(new ArrayList<String>(mAdapter.getCheckedIds()), getCheckedIds());
			remove = compareRemoveProfiles(mAdapter.getCheckedIds(),
					getCheckedIds());

			addParents = getParentIds(add);
			removeParents = getParentIds(remove);

			// Saved only after both comparisons, since they need the old set.
			setCheckedIds(mAdapter.getCheckedIds());

			// Call service here
			Intent intent = new Intent(this, ProfilesService.class);
			intent.putStringArrayListExtra(ProfilesService.ADD, (ArrayList<String>) add);
			intent.putStringArrayListExtra(ProfilesService.ADD_PARENT, (ArrayList<String>) addParents);
			intent.putStringArrayListExtra(ProfilesService.REMOVE, (ArrayList<String>) remove);
			intent.putStringArrayListExtra(ProfilesService.REMOVE_PARENT,
					(ArrayList<String>) removeParents);
			startService(intent);
		}

		super.finish();
	}

	private List<String> compareAddProfiles(List<String> add,
			List<String> checkedIds) {
		// Removes from, and returns, the list passed as add; finish passes a copy.
		for (String s : checkedIds) {
			if (add.contains(s))
				add.remove(s);
		}
		return add;
	}

	/**
	 * checkedIds is a fresh list from getCheckedIds, so removing from it changes no stored state.
	 */
	private List<String> compareRemoveProfiles(List<String> adapterIds,
			List<String> checkedIds) {
		for (String s : adapterIds)
			if (checkedIds.contains(s))
				checkedIds.remove(s);
		return checkedIds;
	}

	private List<String> getParentIds(List<String> idlist) {
		ArrayList<String> returnList = new ArrayList<String>();
		for (String id : idlist) {
			// Each id maps to its parent's id, or to "" when no leaf matches, so each parent list
			// has the same length and order as its id list.
			returnList.add(getParentId(mProfiles, id));
		}
		return returnList;
	}

	private String getParentId(Profiles profiles, String id) {
		String parentId = "";
		// Depth-first: only leaves are compared with id, and the first non-empty subtree result
		// ends the search, so a repeated leaf id yields its first parent in child order.
		for (Profiles p : profiles.getChildrenProfiles()) {
			if (!p.isLeaf()) {
				String found = getParentId(p, id);
				if (!found.equals("")) {
					parentId = found;
					break;
				}
			} else if (p.getId().equals(id)) {
				parentId = profiles.getId();
				break;
			}
		}
		return parentId;
	}

	public void renderUI(Profiles profiles) {
		mProfiles = profiles;

		mAdapter = new ProfileTreeAdapter(this, profiles, getCheckedIds());
		mAdapter.expandToLevel(1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	public List<String> getCheckedIds() {
		String output = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(PROFILES_ID, "");
		// The '*' is escaped because split takes a regex. Wrapping Arrays.asList gives a resizable
		// list that callers may remove from, and an empty string gives an empty list rather than
		// [""].
		return output.equals("") ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(output.split("\\*")));
	}

	public void setCheckedIds(List<String> checkedIds) {
		StringBuffer profilesId = new StringBuffer();
		for (int i = 0; i < checkedIds.size(); i++) {
			// No separator after the last id: [a, b, c] becomes "a*b*c", and an empty list becomes
			// "", which getCheckedIds reads back as empty.
			if (!(checkedIds.size() - 1 == i))
				profilesId.append(checkedIds.get(i) + "*");
			else
				profilesId.append(checkedIds.get(i));
		}
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
		e.putString(PROFILES_ID, profilesId.toString());
		e.commit();
	}

	public class ProfilingAsyncTask extends
			AsyncTask<Void, Integer, Profiles> {
		@Override
		protected Profiles doInBackground(Void... params) {
			return Operations.getInstance().getProfiles(mContext);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Profiles result) {
			// A tree without children leaves the list empty and mAdapter null.
			if (result.getChildrenProfiles().size() > 0)
				renderUI(result);
		}
	}
}
