package com.norlelor.asset.advertising;

import com.norlelor.asset.advertising.data.Banner;

import java.util.Comparator;

/**
 * Orders by ascending expiration date; equal dates compare as equal.
 */
class ExpirationDateCompartaror implements Comparator<Object>
{
    @Override
    public int compare(Object object1, Object object2)
    {
        Banner banner1 = (Banner) object1;
        Banner banner2 = (Banner) object2;

        // A null expiration date on either banner throws here.
        return ((banner1).getExpirationDate()).compareTo(banner2.getExpirationDate());
    }
}
