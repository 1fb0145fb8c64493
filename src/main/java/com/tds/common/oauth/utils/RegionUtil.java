package com.tds.common.oauth.utils;

import com.tds.common.oauth.RegionType;

public class RegionUtil {
    /**
     * 0 is CN; every other value is the international region.
     */
    public static RegionType getRegionType(int regionType) {
        return regionType == 0 ? RegionType.CN : RegionType.IO;
    }
}
