package com.honeywell.plugins.ar.masterlistscan;

import com.honeywell.plugins.PluginResultListener;

import java.util.Map;

/**
 * Callbacks for the master list scan, used by MasterListScanPlugin.
 */
public interface MasterListScanResultListener extends PluginResultListener
{
    /**
     * Callback for showing the scan progress.
     * If the scanning is in progress, the total scanned count is dispatched.
     *
     * @param scanned_count The number of items scanned.
     * @param total_count   The total size of the master list.
     */
    void onMasterListScanProgressStatus(int scanned_count, int total_count);

    /**
     * Callback for showing the final results of the scan.
     *
     * @param result_map Maps of barcode data to quantity, under these keys:
     *                   1. ItemsPresent: items of the master list that were scanned
     *                   2. ItemsNotPresent: items scanned but not in the master list
     *                   3. ItemsMissing: items left from the master list
     * @param count      The count of items in the master list.
     */
    void onMasterListScanResult(Map<String, Map<String, Integer>> result_map, int count);

    /**
     * Callback for showing that the master list has been loaded.
     *
     * @param total_count The total size of the master list.
     */
    void onMasterListDataReceived(int total_count);

    /**
     * Callback for showing if anything goes wrong while loading the master list.
     *
     * @param error_type The error type that occurred when loading the master list.
     */
    void onMasterListDataReceiveError(MasterListScanPlugin.MasterListScanError error_type);
}
