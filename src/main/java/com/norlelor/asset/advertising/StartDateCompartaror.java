package com.norlelor.asset.advertising;

import com.norlelor.asset.advertising.data.Banner;

import java.util.Comparator;

/**
 * Orders by descending start date, newest first; equal dates compare as equal.
 */
class StartDateCompartaror implements Comparator<Object>
{

    @Override
    public int compare(Object object1, Object object2)
    {
        Banner banner1 = (Banner) object1;
        Banner banner2 = (Banner) object2;
        return (banner2.getStartDate()).compareTo(banner1.getStartDate());
    }
}
