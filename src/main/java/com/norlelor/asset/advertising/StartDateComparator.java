package com.norlelor.asset.advertising;

import com.norlelor.asset.advertising.data.Banner;

import java.util.Comparator;

/**
 * Orders by descending start date, newest first; equal dates compare as equal.
 */
class StartDateComparator implements Comparator<Banner>
{

    @Override
    public int compare(Banner banner1, Banner banner2)
    {
        return (banner2.getStartDate()).compareTo(banner1.getStartDate());
    }
}
