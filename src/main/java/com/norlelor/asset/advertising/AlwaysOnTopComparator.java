/*
 * Puts always-on-top banners before the others and treats equal flags as equal, so a stable sort
 * keeps their earlier order.
 */
package com.norlelor.asset.advertising;

import com.norlelor.asset.advertising.data.Banner;

import java.util.Comparator;

class AlwaysOnTopComparator implements Comparator<Banner>
{

    @Override
    public int compare(Banner banner1, Banner banner2)
    {
        if(banner1.isAlwaysOnTop() == banner2.isAlwaysOnTop())
        {
            return 0;        
        }
        else
        {
            return (banner1).isAlwaysOnTop() ? -1 : 1;
        }
    }
}
