/*
 * Checks scanned barcodes against a master list in two phases. In the fetch phase the list comes
 * from one decoded QR code, one entry per line, or from a CSV file opened through a content URI,
 * with duplicates counted in masterListCounts; startMatching then switches to matching and tells
 * listeners the list size. While matching, decodes feed the base class's overlays, which
 * HandleOverlayConfiguration marks against a per-frame copy of the counts. capturePreviewData
 * freezes the preview, waits on latch for the next decode callback, tallies the captured barcodes
 * and reports progress, or the final result once every listed item is scanned, after which
 * dispatchScanStatus returns to the fetch phase.
 */
package com.honeywell.plugins.ar.masterlistscan;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import camera.CameraFacade;
import com.honeywell.R;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.ar.arbase.AROverlayView;
import com.honeywell.plugins.ar.arbase.BarcodeARBasePlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class MasterListScanPlugin extends BarcodeARBasePlugin
{
    private final Context context;

    private ScanMode scanMode = ScanMode.FETCH_MASTERLIST;

    /**
     * Per-barcode quantities: captured list items, items still missing (rebuilt from the remaining
     * counts when a result is built), and captured barcodes not in the list.
     */
    private Map itemsPresent = new HashMap<String, Integer>();
    private Map itemsMissing = new HashMap<String, Integer>();
    private Map itemsNotPresent = new HashMap<String, Integer>();
    /**
     * Remaining quantity per unmatched entry; an entry is removed at zero, so a present key means
     * at least one is still expected.
     */
    HashMap masterListCounts = new HashMap<String, Integer>();
    int scannedCount = 0;
    /**
     * Total entries including duplicates; "A, A, B" gives 3.
     */
    int masterListSize;

    private boolean overlayRenderEnabled = true;
    private int overlayLayoutId;
    private int undecodedLayoutId;

    /**
     * capturePending and latch link capturePreviewData, which waits, with the decode callbacks,
     * which count the latch down while a capture is pending.
     */
    private boolean capturePending = false;
    CountDownLatch latch;

    public enum ScanMode
    {
        FETCH_MASTERLIST,
        MATCH_MASTERLIST_DATA
    }

    public enum MasterListScanError
    {
        CSV_READ_FAILED,
        CSV_FILE_HDR_MISSING,
        CSV_READ_NO_BARCDOES,
        CSV_FILE_ALREADY_LOADED
    }

    /**
     * Both layout slots use the same layout, and the plugin starts in the fetch phase.
     */
    public MasterListScanPlugin(Context context)
    {
        super(context);
        isPersistenceReq = false;

        setPluginType(SwiftPlugin.PLUGIN_TYPE.AR);
        this.context = context;

        overlayLayoutId = R.layout.masterlistscan_layout;
        undecodedLayoutId = overlayLayoutId;
        setScanMode(MasterListScanPlugin.ScanMode.FETCH_MASTERLIST);
        overlayText = "Scan Master QR or Load CSV";
        masterListSize = 0;
    }

    private void notifyReceiveError(MasterListScanError error)
    {
        final List<PluginResultListener> pluginResultListeners = getResultListeners();
        for (final PluginResultListener listener : pluginResultListeners)
        {
            if (listener instanceof MasterListScanResultListener masterListScanResultListener)
                masterListScanResultListener.onMasterListDataReceiveError(error);
        }
    }

    private Map<String, Map<String, Integer>> buildResultMap()
    {
        Map<String, Map<String, Integer>> result = new HashMap<>();
        // Missing items are recomputed first so they match the counts left now; the result holds
        // the live tally maps, not copies.
        refreshMissingItems();
        result.put("ItemsPresent", itemsPresent);
        result.put("ItemsNotPresent", itemsNotPresent);
        result.put("ItemsMissing", itemsMissing);
        return result;
    }

    private void loadMasterListFromQr(HSMDecodeResult[] decodeResults)
    {
        // Only a frame with exactly one decoded barcode, a QR code, is read as a master list.
        if (decodeResults == null || decodeResults.length != 1)
            return;

        if (!decodeResults[0].getSymbology().equals("QR code"))
            return;

        final String payload = decodeResults[0].getBarcodeData();
        if (payload == null || payload.isEmpty())
            return;

        // Get each line as a single string into ArrayList
        ArrayList<String> split = new ArrayList<>(List.of(payload.split("\n")));
        for (int idx = 0; idx < split.size(); idx++)
        {
            String value = split.get(idx);
            if (value != null)
                split.set(idx, value.trim());
        }

        split.removeIf(String::isEmpty);
        if (split.isEmpty())
            return;
        masterListSize = split.size();
        for (String barcodeData : split)
        {
            if (masterListCounts.containsKey(barcodeData))
            {
                int count = (int) masterListCounts.get(barcodeData);
                masterListCounts.put(barcodeData, count + 1);
            }
            else
                masterListCounts.put(barcodeData, 1);
        }

        // Comes after masterListSize is set because startMatching reports that size to listeners.
        startMatching();

        if (masterListCounts.size() > 0)
        {
            beepIfSoundEnabled();
            vibrateIfEnabled();
        }
    }

    private void reportScanComplete()
    {
        dispatchScanStatus(buildResultMap());
    }

    /**
     * Copies each remaining count, so an item listed twice and matched once shows as missing once.
     */
    private void refreshMissingItems()
    {
        itemsMissing.clear();
        Set<Map.Entry<String, Integer>> set = masterListCounts.entrySet();
        for (Map.Entry<String, Integer> entry : set)
        {
            String key = entry.getKey();
            Integer value = entry.getValue();
            itemsMissing.put(key, value);
        }
    }

    /**
     * A copy is used so marking overlays never consumes the real counts; with A listed once and
     * two A overlays, the first in the list is marked present and the second not.
     */
    @Override
    protected void HandleOverlayConfiguration(ArrayList mOverlayViewList)
    {
        // short lived data for the current frame
        HashMap<String, Integer> barcodeCountMap = new HashMap<>(masterListCounts);

        for (Object obj : mOverlayViewList)
        {
            MasterListOverlayView overlayView = (MasterListOverlayView) obj;

            HSMDecodeResult hsmDecodeResult = overlayView.getHSMDecodeResult();
            String barcodeData = hsmDecodeResult.getBarcodeData();

            if (barcodeCountMap.containsKey(barcodeData))
            {
                // existing item map
                int prevCount = barcodeCountMap.get(barcodeData);

                if (prevCount - 1 == 0)
                    barcodeCountMap.remove(barcodeData);
                else
                    barcodeCountMap.put(barcodeData, prevCount - 1);

                overlayView.setPresentFlag(true);
            }
            else
            {
                // item not left in the master list
                overlayView.setPresentFlag(false);
            }
        }
    }

    /**
     * Acts only while matching. It blocks until a decode callback releases the latch, so calling
     * it on the thread that delivers those callbacks would wait without end.
     */
    public void capturePreviewData()
    {
        if (scanMode != ScanMode.MATCH_MASTERLIST_DATA)
            return;

        // Set before freezing so onDecode and onDecodeFailed count the latch down instead of
        // passing results on.
        capturePending = true;
        DecodeManager.getInstance(this.context).setFreezeEnabled(true);
        DecodeManager.getInstance(this.context).setFreezeFrameOn(true);
        try {
            // Interruption is swallowed and the capture proceeds with the overlays shown.
            latch.await();
        } catch (Exception ignored) {}

        ArrayList<HSMDecodeResult> hsmDecodeResultArrayList = new ArrayList<>();
        // Captured barcodes come from the overlays on screen, not from the decode that released
        // the latch; undecoded overlays are skipped.
        for (AROverlayView overlayViewObj : arOverlayViewList)
        {
            HSMDecodeResult hsmDecodeResult = (HSMDecodeResult) overlayViewObj.getARData().decodeResult;
            if (hsmDecodeResult.isDecodedSymbology())
                hsmDecodeResultArrayList.add(hsmDecodeResult);
        }

        if (capturePending)
        {
            clearOverlayView();
            DecodeManager.getInstance(this.context).setFreezeEnabled(false);
            DecodeManager.getInstance(this.context).setFreezeFrameOn(false);
            CameraFacade.getInstance(this.context).startPreview();
            capturePending = false;
            // A CountDownLatch cannot be reset, so the next capture needs a fresh one.
            latch = new CountDownLatch(1);
        }

        for (HSMDecodeResult hsmDecodeResult : hsmDecodeResultArrayList)
        {
            String barcodeData = hsmDecodeResult.getBarcodeData();
            // With A listed twice and a capture of A, A and C, itemsPresent gets A=2, A leaves
            // masterListCounts, and itemsNotPresent gets C=1.
            if (masterListCounts.containsKey(barcodeData))
            {
                int count = (int) masterListCounts.get(barcodeData);

                // Add new entry or increment value of matched key
                itemsPresent.merge(barcodeData, 1, (a, b) -> (int) a + (int) b);

                // remove the item from the master list
                if (count - 1 == 0)
                    masterListCounts.remove(barcodeData);
                else
                    masterListCounts.put(barcodeData, count - 1);
            }
            else
            {
                itemsNotPresent.merge(barcodeData, 1, (a, b) -> (int) a + (int) b);
            }
        }

        // update the count of the scanned items
        scannedCount = 0;
        Collection<Integer> valuesPresent = itemsPresent.values();
        for (int value : valuesPresent)
            scannedCount += value;

        //notify the progress
        dispatchScanStatus(null);

        //notify when complete the scan
        if (scannedCount == masterListSize)
            reportScanComplete();
    }

    /**
     * One overlay per barcode; undecoded overlays are drawn only when the object detector is
     * ready.
     */
    @Override
    protected AROverlayView getAROverlayViewInst()
    {
        int[] layoutId = {overlayLayoutId, undecodedLayoutId};
        AROverlayView arOverlayViewObj = new MasterListOverlayView(this.context, null, layoutId, this);

        if (DecodeManager.getInstance(this.context).isObjectDetectorReady())
            arOverlayViewObj.setUndecodedOverlayRendering(true);
        return arOverlayViewObj;
    }

    /**
     * Sends the full result even mid-scan, which also triggers feedback and finish(); tallies are
     * cleared only when the scan is complete.
     */
    public void getCurrentMasterListScanResult()
    {
        dispatchScanStatus(buildResultMap());
    }

    public void loadMasterListCSVFile(String uri)
    {
        // A CSV is refused once a list is loaded, until the scan completes or is reset.
        if (scanMode != ScanMode.FETCH_MASTERLIST)
        {
            notifyReceiveError(MasterListScanError.CSV_FILE_ALREADY_LOADED);
            return;
        }

        Uri CSVFileUri = Uri.parse(uri);

        // Get InputStreamReader from the passed file uri
        final ContentResolver contentResolver = this.context.getContentResolver();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(contentResolver.openInputStream(CSVFileUri))))
        {
            // Check the first line for the header
            String header = reader.readLine();
            // The first line must contain "Barcode Data"; an empty file passes, reads no lines and
            // ends with the no-barcodes error.
            if (header != null && !header.trim().contains("Barcode Data"))
            {
                notifyReceiveError(MasterListScanError.CSV_FILE_HDR_MISSING);
                return;
            }

            String line;
            while ((line = reader.readLine()) != null)
            {
                // Blank lines, such as a trailing newline, are skipped and not counted as barcodes.
                String barcodeData = line.trim(); // Get single line and remove surrounding white spaces
                if (barcodeData.isEmpty())
                    continue;
                if (masterListCounts.containsKey(barcodeData))
                {
                    int count = (int) masterListCounts.get(barcodeData);
                    masterListCounts.put(barcodeData, count + 1);
                }
                else
                {
                    masterListCounts.put(barcodeData, 1);
                }
            }
        }
        catch (IOException e)
        {
            // A read failure still falls through to the size check, so with nothing loaded a
            // no-barcodes error follows.
            notifyReceiveError(MasterListScanError.CSV_READ_FAILED);
            e.printStackTrace();
        }

        if (masterListCounts.size() > 0)
        {
            // update the master list size
            Collection<Integer> counts = masterListCounts.values();
            // Adds the total of all counts, so "A, A, B" adds 3.
            for (int count : counts)
                masterListSize += count;

            startMatching();
        }
        else
        {
            // no barcode data found in the opened CSV file
            notifyReceiveError(MasterListScanError.CSV_READ_NO_BARCDOES);
        }
    }

    @Override
    protected void onDecode(HSMDecodeResult[] hsmDecodeResults)
    {
        // While fetching, a decoded QR code may carry the master list;
        // decoded results are matched only after the master list is loaded
        if (scanMode == ScanMode.FETCH_MASTERLIST)
        {
            loadMasterListFromQr(hsmDecodeResults);
            return;
        }

        // While a capture waits, this frame's results are not passed on; capturePreviewData reads
        // the frozen overlays instead.
        if (!capturePending)
            super.onDecode(sortByTopLeft(hsmDecodeResults));
        else
            latch.countDown();
    }

    @Override
    protected void onDecodeFailed()
    {
        super.onDecodeFailed();
        // A failed decode also releases a pending capture, so it need not wait for a successful
        // one.
        if (capturePending)
            latch.countDown();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Discards the loaded list and returns to the fetch phase.
        resetScan();
        clearOverlayView();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Only matching sets the decoder property, so only then is it reset; the tallies survive a
        // stop.
        if (scanMode == ScanMode.MATCH_MASTERLIST_DATA)
        {
            clearOverlayView();
            DecodeManager.getInstance(this.context).SetProperty(1073762308, 0);
        }
    }

    @Override
    protected boolean renderOverlay()
    {
        return this.overlayRenderEnabled;
    }

    /**
     * Discards the list and tallies and returns to fetching; the progress sent afterwards reads 0
     * of 0.
     */
    public void scanAgainMasterList()
    {
        if (scanMode == ScanMode.MATCH_MASTERLIST_DATA)
        {
            resetScan();
            dispatchScanStatus(null);
        }
    }

    public void setScanMode(ScanMode mode)
    {
        this.scanMode = mode;
    }

    /**
     * A null argument sends progress; a map sends feedback, finishes the plugin and sends the
     * result. Unlike notifyReceiveError, every listener is cast here, so each must implement
     * MasterListScanResultListener.
     */
    private void dispatchScanStatus(Map<String, Map<String, Integer>> scanStatusResult)
    {
        if (scanStatusResult == null)
        {
            final List<PluginResultListener> pluginResultListeners = getResultListeners();
            for (final PluginResultListener listener : pluginResultListeners)
            {
                MasterListScanResultListener masterListScanResultListener = (MasterListScanResultListener) listener;
                masterListScanResultListener.onMasterListScanProgressStatus(scannedCount, masterListSize);
            }
        }
        else
        {
            beepIfSoundEnabled();
            vibrateIfEnabled();
            finish();
            final List<PluginResultListener> pluginResultListeners = getResultListeners();
            for (final PluginResultListener listener : pluginResultListeners)
            {
                MasterListScanResultListener masterListScanResultListener = (MasterListScanResultListener) listener;
                masterListScanResultListener.onMasterListScanResult(scanStatusResult, masterListSize);
            }

            // clear the dataset only after the complete result dispatch,
            // and only if all items are scanned
            if (scannedCount == masterListSize)
            {
                // scanning has been finished for complete dataset; the maps are replaced, not
                // cleared, so the listeners keep the result they were given
                itemsPresent = new HashMap<String, Integer>();
                itemsMissing = new HashMap<String, Integer>();
                itemsNotPresent = new HashMap<String, Integer>();
                masterListCounts.clear();
                masterListSize = 0;
                scannedCount = 0;
                clearOverlayView();
                DecodeManager.getInstance(this.context).SetProperty(1073762308, 0);

                setScanMode(MasterListScanPlugin.ScanMode.FETCH_MASTERLIST);
            }
        }
    }

    /**
     * Sorts in place by each barcode's top-left x, leftmost first; Arrays.sort on objects is
     * stable, so equal x keeps input order.
     */
    private HSMDecodeResult[] sortByTopLeft(HSMDecodeResult[] hsmResults)
    {
        Arrays.sort(hsmResults, (r1, r2) ->
                {
                    int x1 = r1.getBarcodeBounds().getTopLeft().x;
                    int x2 = r2.getBarcodeBounds().getTopLeft().x;
                    return Integer.compare(x1, x2);
                }
        );
        return hsmResults;
    }

    private void resetScan()
    {
        itemsPresent = new HashMap<String, Integer>();
        itemsMissing = new HashMap<String, Integer>();
        itemsNotPresent = new HashMap<String, Integer>();

        // clear the previous scan data
        masterListCounts.clear();
        masterListSize = 0;
        scannedCount = 0;
        setScanMode(MasterListScanPlugin.ScanMode.FETCH_MASTERLIST);
        overlayText = "Scan Master QR or Load CSV";
        DecodeManager.getInstance(this.context).SetProperty(1073762308, 0);
    }

    private void startMatching()
    {
        setScanMode(ScanMode.MATCH_MASTERLIST_DATA);
        // A fresh latch is ready before any capture in this phase can wait on it.
        latch = new CountDownLatch(1);
        // decoder property set while matching, reset when matching ends
        DecodeManager.getInstance(this.context).SetProperty(1073762308, 1);

        // intialise all scan result
        itemsPresent = new HashMap<String, Integer>();
        itemsNotPresent = new HashMap<String, Integer>();
        itemsMissing = new HashMap<String, Integer>();

        final List<PluginResultListener> pluginResultListeners = getResultListeners();
        for (final PluginResultListener listener : pluginResultListeners)
        {
            if (listener instanceof MasterListScanResultListener masterListScanResultListener)
                masterListScanResultListener.onMasterListDataReceived(masterListSize);
        }

        overlayText = "Scan Master List Barcodes";
    }
}
