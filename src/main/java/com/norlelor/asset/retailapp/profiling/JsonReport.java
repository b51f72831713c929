/*
 * Builds the JSON body posted as profile statistics. It is an object holding the cid plus "add"
 * and "remove" arrays, and each entry pairs a profile id with its parent id, matched by index from
 * the parallel lists passed in.
 */
package com.norlelor.asset.retailapp.profiling;

import com.norlelor.asset.advertising.shard.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReport {
    private static final String LOG_TAG = "JsonReport";

    public static final String ADD = "add";
    public static final String REMOVE = "remove";
    public static final String CID = "cid";

    public static final String PARENT_ID = "parentId";
    public static final String PROFILE_ID = "profileId";

    /**
     * Each parent list needs at least as many items as its id list, or get throws. For example,
     * add ["7"] with addParent ["3"] puts {"parentId":"3","profileId":"7"} into the add array.
     * Empty lists give empty arrays.
     */
    public static String create(String cid, ArrayList<String> add, ArrayList<String> addParent,
            ArrayList<String> remove, ArrayList<String> removeParent) {
        JSONObject jsonReportObj = new JSONObject();
        JSONArray jsonArrayAdd = new JSONArray();
        JSONArray jsonArrayRemove = new JSONArray();

        JSONObject jsonObj;
        try {
            for (int i = 0; i < add.size(); i++) {
                jsonObj = new JSONObject();
                jsonObj.put(PARENT_ID, addParent.get(i));
                jsonObj.put(PROFILE_ID, add.get(i));
                jsonArrayAdd.put(jsonObj);
            }
            for (int i = 0; i < remove.size(); i++) {
                jsonObj = new JSONObject();
                jsonObj.put(PARENT_ID, removeParent.get(i));
                jsonObj.put(PROFILE_ID, remove.get(i));
                jsonArrayRemove.put(jsonObj);
            }

            jsonReportObj.put(CID, cid);
            jsonReportObj.put(ADD, jsonArrayAdd);
            jsonReportObj.put(REMOVE, jsonArrayRemove);
        } catch (JSONException e) {
            LogUtil.e(LOG_TAG, "createJsonReport JSONException  e=" + e.toString());
        }

        return jsonReportObj.toString();
    }
}
