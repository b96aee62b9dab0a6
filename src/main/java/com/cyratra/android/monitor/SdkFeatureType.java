/*
 * Source-retained IntDef listing the allowed feature type codes, so lint flags other ints passed
 * as a feature type.
 */
package com.cyratra.android.monitor;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({SdkFeatureType.MOBILE_LOADER, SdkFeatureType.CHANGE_WIDGET})
public @interface SdkFeatureType{

    int MOBILE_LOADER = 1;
    int CHANGE_WIDGET = 2;

}
