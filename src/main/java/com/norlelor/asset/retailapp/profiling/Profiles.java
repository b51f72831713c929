/*
 * A node of the profile tree, holding a string id, a name, a depth level, a child list and the
 * expanded flag that ProfileTreeAdapter reads and sets. A node counts as a leaf exactly when its
 * child list is empty, and new nodes start out expanded.
 */
package com.norlelor.asset.retailapp.profiling;

import java.util.ArrayList;

public class Profiles {

    private String mId = "";
    private String mPid = "";

    private int mLevel = 0;
    private String mName = "";
    private ArrayList<Profiles> mChildrenProfiles = new ArrayList<Profiles>();
    /**
     * Boxed, so it stays null until setChecked is called.
     */
    private Boolean mChecked;
    private boolean isExpanded = true;

    public Profiles() {
    }

    public Profiles(int level) {
        this.mLevel = level;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Boolean getChecked() {
        return mChecked;
    }

    public void setChecked(Boolean checked) {
        mChecked = checked;
    }

    public ArrayList<Profiles> getChildrenProfiles() {
        return mChildrenProfiles;
    }

    /**
     * Stores the given list itself, so later add, remove and clear calls edit the caller's list.
     */
    public void setChildrenProfiles(ArrayList<Profiles> childrenProfiles) {
        mChildrenProfiles = childrenProfiles;
    }

    public boolean isLeaf() {
        if (mChildrenProfiles.size() < 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public void clear() {
        mChildrenProfiles.clear();
    }

    public void remove(Profiles profile) {
        if (mChildrenProfiles.contains(profile)) {
            mChildrenProfiles.remove(profile);
        }
    }

    public void remove(int location) {
        mChildrenProfiles.remove(location);
    }

    /**
     * The duplicate check uses equals, which is not overridden here, so only the same instance is
     * skipped. Two nodes with equal ids can both be added.
     */
    public void add(Profiles profile) {
        if (!mChildrenProfiles.contains(profile)) {
            mChildrenProfiles.add(profile);
        }
    }

    /**
     * Level is not derived from the tree; JsonParser sets each node to its parent's level plus
     * one.
     */
    public void setLevel(int level) {
        this.mLevel = level;
    }

    public int getLevel() {
        return mLevel;
    }

    public String getPid() {
        return mPid;
    }

    public void setPid(String pid) {
        mPid = pid;
    }

}
