package com.norlelor.asset.advertising;

import com.norlelor.asset.advertising.data.Banner;

import java.util.Comparator;

/**
 * Orders by descending start date, newest first; equal dates give 1 and are never treated as
 * equal.
 */
class StartDateCompartaror implements Comparator<Object>
{

    @Override
    public int compare(Object object1, Object object2)
    {
        Banner banner1 = (Banner) object1;
        Banner banner2 = (Banner) object2;
        return ((banner1).getStartDate()).after(banner2.getStartDate()) ? -1 : 1;
    }
}
