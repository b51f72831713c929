/*
 * Draws cached banners grouped by metadata tag values, as an "others" section of untagged banners,
 * or filtered by profile ids. The public selectors store the group, sort order and mode in fields,
 * then call the inherited addBannerView. addBannerContentByGroup reads those fields, rebuilds the
 * tag-to-banner map from the cache and hands each list to addGroupBannerContent, which adds a
 * label and the banner views. The builders assume the cache in mBanners is keyed "0" to size-1,
 * and each stamps the cache index on every Banner it collects.
 */
package com.norlelor.asset.advertising;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norlelor.asset.advertising.data.Banner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AdvancedAdView extends AdView
{

    private static final String LOG_TAG = "AdvancedAdView";
    private static final String START_DATE = "StartDate";
    private static final String EXPIRATION_DATE = "ExpirationDate";    

    /**
     * Maps each tag value to its banners; replaced by getTags and getAllTags and read by the
     * drawing loop, so it reflects whichever builder ran last.
     */
    private HashMap<String, ArrayList<Banner>> mBannerMaps = null;
    private String mGroupName = null;
    /**
     * Sort key: START_DATE sorts newest start first and EXPIRATION_DATE sorts earliest expiry
     * first. An empty string skips date sorting, and on tag lists the always-on-top pass too. Must
     * not be null.
     */
    private String mOrderName = START_DATE;
    private String[] mTagNames;
    private ArrayList<Banner> mProfilingBanners = null;
    /**
     * True draws every tag of all groups plus the others section; false draws only the tags of
     * mGroupName.
     */
    private boolean mShowAll = true;
    private String mProfilingName = null;
    public String mAdViewId;
    public boolean mGroupEnable = false;
    private List<String> mProfilingIds = null;
    /**
     * One-shot flag: the next draw shows only profiling matches, then addBannerContentByGroup
     * clears it.
     */
    private boolean mFilterByProfiling = false;
    public static final int NO_PREFERRED_AVAILABLE = 407;
    

    private int mBannerLabelColor;
    private ArrayList<Banner> mOtherBannerList;
    private String mOthers;

    public AdvancedAdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void setOthers(String others)
    {
        mOthers = others;
    }
    
    public String[] getGroups()
    {
        return mBanners.getGroups().toArray(new String [0]);
    }
    
    /**
     * Collects, in cache order, the banners whose metadata map is empty, then sorts them by the
     * chosen date; unlike tag lists they get no always-on-top pass. Each banner needs a non-null
     * metadata map.
     */
    public ArrayList<Banner> getOtherBanners()
    {
        mOtherBannerList = new ArrayList<Banner>();
        for(int i = 0 ; i < mBanners.getBannerCacheSize(); i++)
        {
            if(mBanners.getBanner("" + i).getMetaDatas().size() == 0)
            {
                Banner b = mBanners.getBanner("" + i); 
                b.setBannerIndex(i);
                mOtherBannerList.add(b);
            }
        }
        if (mOrderName.equals(START_DATE))
        {
            Collections.sort(mOtherBannerList, new StartDateComparator());
        }
        else if (mOrderName.equals(EXPIRATION_DATE))
        {
            Collections.sort(mOtherBannerList, new ExpirationDateComparator());
        }
        return mOtherBannerList;
    }

    /**
     * For each group key, files every banner that has a value for that key under that value. A
     * banner tagged in two groups lands in two lists, and equal values from different groups share
     * one list.
     */
    public String[] getAllTags()
    {
        mBannerMaps = new HashMap<String, ArrayList<Banner>>();
        for(String st : getGroups())
        {
            for(int i = 0; i < mBanners.getBannerCacheSize(); i++)
            {
                String co = mBanners.getBanner("" + i).getMetaDatas().get(st);
                if(co != null)
                {
                    ArrayList<Banner> bs = mBannerMaps.get(co);
                    if(bs == null)
                    {
                        bs = new ArrayList<Banner>();
                    }
                    Banner b = mBanners.getBanner("" + i); 
                    b.setBannerIndex(i);
                    bs.add(b);
                    // The put is needed because a list created just above is not yet in the map.
                    mBannerMaps.put(co, bs);
                }
            }
        }
        if(!mOrderName.equals(""))
        {
            for(String k : mBannerMaps.keySet())
            {
                ArrayList<Banner> l = mBannerMaps.get(k);
                if(l != null)
                {
                    if (mOrderName.equals(START_DATE))
                    {
                        Collections.sort(l, new StartDateComparator());
                    }
                    else if (mOrderName.equals(EXPIRATION_DATE))
                    {
                        Collections.sort(l, new ExpirationDateComparator());
                    }
                    // Collections.sort is stable, so this pass moves always-on-top banners first
                    // and keeps the date order within each part: tops A (start 5) and B (start 1)
                    // with other C (start 3) sort to A, C, B by start date, then to A, B, C.
                    Collections.sort(l, new AlwaysOnTopComparator());
                    mBannerMaps.put(k, l);
                }
            }
        }
        // Returns the tag values collected above, which the drawing loop looks up in the tag map.
        mTagNames = mBannerMaps.keySet().toArray(new String [0]);
        return  mTagNames;
    }
    /**
     * Get all tags of this group
     * @param groupName the meta data key of the group
     * @return the tags found in the banners
     */

    public String[] getTags(String groupName)
    {
        // Files banners as getAllTags does, but only for the single metadata key groupName; the
        // returned tag values follow HashMap iteration order, which is unspecified.
        mBannerMaps = new HashMap<String, ArrayList<Banner>>();
        for(int i = 0; i < mBanners.getBannerCacheSize(); i++)
        {
            String co = mBanners.getBanner("" + i).getMetaDatas().get(groupName);
            if(co != null)
            {
                ArrayList<Banner> bs = mBannerMaps.get(co);
                if(bs == null)
                {
                    bs = new ArrayList<Banner>();
                }
                Banner b = mBanners.getBanner("" + i); 
                b.setBannerIndex(i);
                bs.add(b);
                mBannerMaps.put(co, bs);
            }
        }
        Set<String> keySet = mBannerMaps.keySet();
        ArrayList<String> list = new ArrayList<String>(keySet);
        if(!mOrderName.equals(""))
        {
            for(String k : list)
            {
                ArrayList<Banner> l = mBannerMaps.get(k);
                if (mOrderName.equals(START_DATE))
                {
                    Collections.sort(l, new StartDateComparator());
                }
                else if (mOrderName.equals(EXPIRATION_DATE))
                {
                    Collections.sort(l, new ExpirationDateComparator());
                }
                Collections.sort(l, new AlwaysOnTopComparator());
                mBannerMaps.put(k, l);
            }
        }
        mTagNames = list.toArray(new String [0]);
        return mTagNames;
    }

    /**
     * Keeps, in cache order, each banner that shares at least one id with mProfilingIds; the break
     * leaves only the inner loop, and hasBreak stays true from then on. mProfilingIds and every
     * banner's profile id list must be non-null.
     */
    public void checkProfilingBanners()
    {
        mProfilingBanners = new ArrayList<Banner>();
        for(int i = 0 ; i < mBanners.getBannerCacheSize(); i++)
        {
            boolean hasBreak = false;
            Banner b = mBanners.getBanner("" + i);
            for(String st : mProfilingIds)
            {
                for(String ph : b.getProfileIds())
                {
                    if(st.equals(ph))
                    {
                        hasBreak = true;
                        break;
                    }
                }
            }
            if(hasBreak)
            {
                b.setBannerIndex(i);
                mProfilingBanners.add(b);
            }
        }
    }
    
    public void filterProfiling()
    {
        mFilterByProfiling = true;
        // Rebuilt from the current feed, so a refreshed feed is filtered anew.
        checkProfilingBanners();
        addBannerView();
    }
    
    public void filterGroup (String[] tagNames)
    {
    	mTagNames = tagNames;
    	addBannerView();
    }
    
    /**
     * Switches to one group with a new sort order; the tags are returned to the caller, and the
     * fields set here drive the redraw.
     */
    public String[] selectGroup(String name, String orderValue)
    {
        mGroupName = name;
        mOrderName = orderValue;
        String[] tags = getTags(mGroupName);
        mShowAll = false;
        addBannerView();
        return tags;
    }
    
    /**
     * Shows every group plus the others section in the given order; the builders run here so the
     * tags can be returned.
     */
    public String[] showAllGroup(String orderValue)
    {
        mOrderName = orderValue;
        String[] tags = getAllTags();
        getOtherBanners();
        mShowAll = true;
        addBannerView();
        return tags;
    }

    /**
     * Like the two-argument form, but keeps the previous sort order.
     */
    public String[] selectGroup(String name)
    {
        mGroupName = name;
        String[] tags = getTags(mGroupName);
        mShowAll = false;
        addBannerView();
        return tags;
    }
    
    @Override
    protected void addBannerContentByGroup()
    {
        if (mFilterByProfiling)
        {
            // Built here when the flag was set through setFilterByProfiling rather than
            // filterProfiling.
            if (mProfilingBanners == null)
            {
                checkProfilingBanners();
            }
            if (mProfilingBanners.size() > 0)
            {
                addGroupBannerContent(mProfilingBanners, mProfilingName);
            }
            else
            {
                // With no matching banners nothing is drawn and listeners are told through a
                // broadcast carrying NO_PREFERRED_AVAILABLE.
                Intent intent = new Intent(BROADCAST_ACTION);
                intent.putExtra("data", NO_PREFERRED_AVAILABLE);
                mContext.sendBroadcast(intent);
            }
            // Cleared after one draw, so the following draw shows groups again.
            mFilterByProfiling = false;
        }
        else
        {
            // Builds the group map and the "others" list of the current selection from the cached
            // banners, so the loops below show the feed as it was last fetched.
            if (mShowAll)
            {
                getAllTags();
                getOtherBanners();
            }
            else
            {
                getTags(mGroupName);
            }
            // NOT_AVAILABLE is sent only for a selected group with no tags; show-all mode may
            // still draw the others section.
            if(mTagNames.length == 0 && mShowAll == false)
            {
                Intent intent = new Intent(BROADCAST_ACTION);
                intent.putExtra("data", NOT_AVAILABLE);
                mContext.sendBroadcast(intent);
            }
            for (String groupName : mTagNames)
            {
                if (mBannerMaps.get(groupName) != null)
                {
                    addGroupBannerContent(mBannerMaps.get(groupName), groupName);
                }
            }
            if (mShowAll && mOtherBannerList.size() > 0)
            {
                // The others label appears only when some banners carry metadata: with 5 cached
                // and 2 untagged the list is labelled with mOthers, while with 5 of 5 untagged it
                // is drawn unlabelled.
                if(mOtherBannerList.size() != mBanners.getBannerCacheSize())
                    addGroupBannerContent(mOtherBannerList, mOthers);
                else
                    addGroupBannerContent(mOtherBannerList, null);
            }
        }
    }
    
    
    /**
     * An empty list draws nothing, not even the label; otherwise the label goes in once, ahead of
     * the first banner view, and each view is placed at its banner's cache index.
     */
    protected void addGroupBannerContent(ArrayList<Banner> bannerList, String labelText)
    {
        // label first, then the banner views of the group
        int bannerSize = bannerList.size();
        for (int i = 0; i < bannerSize; i++)
        {
            Banner banner = bannerList.get(i);
            View bannerView = getBannerView(banner);
            if(i == 0 && labelText != null)
            {
                TextView labelTextView = new TextView(mContext);
                labelTextView.setText(labelText);
                getStaticListView().addLabelView(labelTextView, mBannerLabelColor);
            }
            getStaticListView().addAdView(bannerView, banner.getBannerIndex());
        }
    }
   
    public List<String> getProfilingIds()
    {
        return mProfilingIds;
    }

    /**
     * Must be set before profiling filtering runs, since checkProfilingBanners iterates this list.
     */
    public void setProfilingIds(List<String> mProfilingIds)
    {
        this.mProfilingIds = mProfilingIds;
    }

    public String getProfilingName()
    {
        return mProfilingName;
    }


    public void setProfilingName(String mProfilingName)
    {
        this.mProfilingName = mProfilingName;
    }

    public void setBannerLabelColor(int labelColor)
    {
        this.mBannerLabelColor = labelColor;
    }

    public void setFilterByProfiling(boolean isFilterByProfiling)
    {
        mFilterByProfiling = isFilterByProfiling;
    }
}
