package com.norlelor.asset.advertising;

import com.norlelor.asset.advertising.data.Banner;

import java.util.Comparator;

/**
 * Orders by ascending expiration date; equal dates compare as equal.
 */
class ExpirationDateComparator implements Comparator<Banner>
{
    @Override
    public int compare(Banner banner1, Banner banner2)
    {
        // A null expiration date on either banner throws here.
        return ((banner1).getExpirationDate()).compareTo(banner2.getExpirationDate());
    }
}
