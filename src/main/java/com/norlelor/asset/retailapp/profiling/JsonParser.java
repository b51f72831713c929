/*
 * Turns the profiles JSON reply into a tree of Profiles and reads the cid field from the same
 * reply. The string entry point builds a root node at level 0 with id "root" and name "Profiles".
 * It then parses each object of the top-level "profiles" array recursively, placing every child
 * one level below its parent. Parse errors are logged, and whatever was built up to that point is
 * returned.
 */
package com.norlelor.asset.retailapp.profiling;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	public static final String PROFILES = "profiles";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String ID = "id";
	public static final String CHILDREN = "children";

	public static final String CID = "cid";

	private static String PROFILING = "Profiles";
	private static final String ROOT = "root";

	/**
	 * Top-level profiles get level 1. If content is not valid JSON, the catch skips setId and
	 * setName, so the root keeps its default id and name and has no children.
	 */
	public static Profiles parseProfiles(String content) {
		Profiles parentProfile = new Profiles();
		JSONArray sJsonArray = null;
		JSONObject sJsonObj;
		try {
			sJsonObj = new JSONObject(content);
			if (sJsonObj.has(PROFILES)) {
				sJsonArray = sJsonObj.getJSONArray(PROFILES);
			}
			if (sJsonArray != null) {
				for (int i = 0; i < sJsonArray.length(); i++) {
					parentProfile.add(parseProfiles(sJsonArray.getJSONObject(i),
							parentProfile.getLevel() + 1));
				}
			}
			parentProfile.setId(ROOT);
			parentProfile.setName(PROFILING);

		} catch (JSONException e) {
			Log.e("", "ParseBanners JSONException " + e.toString());
		}

		return parentProfile;
	}

	/**
	 * A numeric id is stored as its decimal string, so 42 becomes "42". If one child fails partway
	 * through the array, the catch skips setChildrenProfiles, and none of that node's children are
	 * kept.
	 */
	public static Profiles parseProfiles(JSONObject sJsonObj, int level) {
		Profiles p = new Profiles(level);
		try {
			if (sJsonObj.has(ID)) {
				p.setId(String.valueOf(sJsonObj.getLong(ID)));
			}
			if (sJsonObj.has(NAME)) {
				p.setName(sJsonObj.getString(NAME));
			}
			if (sJsonObj.has(CHILDREN)) {
				ArrayList<Profiles> profiles = new ArrayList<Profiles>();
				JSONArray sJsonArray = sJsonObj.getJSONArray(CHILDREN);
				for (int i = 0; i < sJsonArray.length(); i++) {
					profiles.add(parseProfiles(sJsonArray.getJSONObject(i),
							p.getLevel() + 1));
				}
				p.setChildrenProfiles(profiles);
			}

		} catch (JSONException e) {
			Log.e("", "ParseBanners JSONException " + e.toString());
		}
		return p;

	}

	/**
	 * Gives an empty string when the key is missing or the content is not valid JSON.
	 */
	public static String parseCid(String content) {
		String cid = "";
		try {
			JSONObject obj = new JSONObject(content);
			if (obj.has(CID)) {
				cid = obj.getString(CID);
			}

		} catch (JSONException e) {
			Log.e("", "parseCid JSONException " + e.toString());
		}
		return cid;
	}
}
