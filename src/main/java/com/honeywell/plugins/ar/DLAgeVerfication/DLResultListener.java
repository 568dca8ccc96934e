/*
 * Callback that receives the license data parsed from a touched PDF417 result.
 */
package com.honeywell.plugins.ar.DLAgeVerfication;

import com.honeywell.parser.LicenseData;

public interface DLResultListener {
    public void onDLResult(LicenseData licenseData);
}
