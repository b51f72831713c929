/*
 * Accumulates visible time, visible count and click counts for an ad, and keeps a snapshot of
 * those totals for reporting. setReportStatistics copies the current totals into the report
 * fields, and reset later subtracts that snapshot, so events counted after the snapshot survive
 * the reset. If no snapshot was taken, the report fields are zero and reset leaves the totals
 * unchanged.
 */
package com.norlelor.asset.advertising.data;

public class Statistic {
	
	private long mVisibleStart;
	private long mVisibleTime;
	private int mVisibleCount;
	private int mClickCount;
	private int mReportVisibleTime;
	private int mReportVisibleCount;
	private int mReportClickCount;
	private int mLandingPageClickCount;
	
	public Statistic()
	{
		mVisibleStart = 0;
		mVisibleTime = 0;
		mVisibleCount = 0;
		mClickCount = 0;
		mReportVisibleTime = 0;
		mReportVisibleCount = 0;
		mReportClickCount = 0;
		mLandingPageClickCount = 0;
	}

	public void setVisibleStart(long visibleStart)
	{
		mVisibleStart = visibleStart;
	}
	
	public long getVisibleStart()
	{
		return mVisibleStart;
	}
	
	public void addVisibleTime(long time)
	{
		mVisibleTime+=time;
	}
	
	public long getVisibleTime()
	{
		return mVisibleTime;
	}	
	
	public void addVisibleCount(int count)
	{
		mVisibleCount+=count;
	}
	
	public int getVisibleCount()
	{
		return mVisibleCount;
	}	
	
	public void addClickCount(int clickCount)
	{
		mClickCount += clickCount;
	}
	
	public int getClickCount()
	{
		return mClickCount;
	}
	
	public void addLandingPageClickCount(int clickCount)
	{
		mLandingPageClickCount+=clickCount;
	}
	
	/**
	 * Unlike reset, this clears the totals outright and leaves the report snapshot untouched.
	 */
	public void resetVisibleStatistics()
	{
		mVisibleTime = 0;
		mVisibleCount = 0;
	}
	
	public void resetClickStatistics()
	{
		mClickCount = 0;
	}
	
	public void reset()
	{
		// Example: a 5000 ms snapshot with 1200 ms accrued since gives 6200 - 5000 = 1200; the
		// clamp covers totals cleared after the snapshot.
		mVisibleTime -= mReportVisibleTime;
		if(mVisibleTime < 0)
			mVisibleTime = 0;
		
		mVisibleCount -= mReportVisibleCount;
		if(mVisibleCount < 0)
			mVisibleCount = 0;
			
		mClickCount -= mReportClickCount;
		if(mClickCount < 0)
			mClickCount = 0;
	}
	
	public void setReportStatistics(boolean clickOnLandingPage)
	{
		mReportVisibleTime = (int)mVisibleTime;
		mReportVisibleCount = mVisibleCount;
		// In landing-page mode the landing-page count is reported, yet reset still subtracts that
		// value from mClickCount.
		if(clickOnLandingPage)
			mReportClickCount = mLandingPageClickCount;
		else
			mReportClickCount = mClickCount;
	}
	
	public int getReportVisibleTime()
	{
		return mReportVisibleTime;
	}
	
	public int getReportVisibleCount()
	{
		return mReportVisibleCount;
	}
	
	public int getReportClickCount()
	{
		return mReportClickCount;
	}
}
