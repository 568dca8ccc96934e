/*
 * Checks a license holder's age by decoding PDF417 barcodes shown in an augmented-reality overlay.
 * onStart turns the PDF417 symbology on and onStop turns it off, and both clear the overlays. For
 * each overlay view passed in, HandleOverlayConfiguration parses the decoded bytes into license
 * data, works out the age from the birth date, and sets the view's verified and symbology flags.
 * Views come from getAROverlayViewInst as DLOverlayView instances with this plugin as touch
 * listener. A touch parses the result again and passes the license data to the optional result
 * listener.
 */
package com.honeywell.plugins.ar.DLAgeVerfication;

import android.content.Context;

import com.honeywell.R;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.Symbology;
import com.honeywell.misc.HSMLog;
import com.honeywell.parser.LicenseData;
import com.honeywell.parser.LicenseParser;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.ar.arbase.AROverlayView;
import com.honeywell.plugins.ar.arbase.BarcodeARBasePlugin;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;

/**
 * Plugin that checks the holder's age from the PDF417 barcode of a driving license.
 */

public class DLAgeVerficationPlugin extends BarcodeARBasePlugin implements DLTouchListener {

    private boolean scanning;
    /**
     * Minimum age in whole years; the test is >=, so a holder exactly at the threshold passes.
     */
    private int ageThreshold;
    private DLResultListener resultListener;
    private Context context;
    private int layoutId;
    private boolean overlayEnabled = true;


    public   DLAgeVerficationPlugin(Context context,int ageForVerfication) {
        super(context);
        setPluginType(SwiftPlugin.PLUGIN_TYPE.DL_AGE_VERIFICATION);
        ageThreshold = ageForVerfication;
        this.context = context;
        layoutId =  R.layout.age_verfication_layout;
    }

    /**
     * Returns the completed years between the yyyyMMdd birth date and today. A string that fails
     * to parse is logged and gives 0, which fails any positive threshold. A holder who turns the
     * threshold age tomorrow gets threshold minus one.
     */
    private int calculateAge(String dlDobStr) {
        int age = 0;
        try {
            LocalDate givenDate = LocalDate.parse(dlDobStr, DateTimeFormatter.ofPattern("yyyyMMdd"));
            // Reformats to ISO so that the yyyy-MM-dd pattern in parseBirthDate can read it; a
            // failure there is caught by the same handler.
            String formattedDate = givenDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")).trim();
            LocalDate birthDate = parseBirthDate(formattedDate);
            LocalDate currentDate = LocalDate.now();
            Period period = Period.between(birthDate, currentDate);
            age = period.getYears();
            return age;
        }
        catch (DateTimeParseException e) {
            HSMLog.e("Error: Unable to parse the date. " + e.getMessage());
        }
        return age;
    }

    private LocalDate parseBirthDate(String dlDobStr) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate birthDate = LocalDate.parse(dlDobStr, formatter);

        return birthDate;
    }

    @Override
    protected void HandleOverlayConfiguration(ArrayList overlayViews) {
        // The casts below assume every overlay is a DLOverlayView, which holds while the views
        // come from getAROverlayViewInst.
        for (Object item:overlayViews)
        {
            AROverlayView overlayView = (AROverlayView) item;
            HSMDecodeResult result = (HSMDecodeResult) overlayView.getARData().decodeResult;
            // A missing, non-PDF417 or unparseable result clears both flags, so the view draws
            // neither a tick nor a cross.
            if(result != null &&  result.getSymbology().equalsIgnoreCase("PDF417"))
            {
                LicenseData licenseData = LicenseParser.parseRawData(result.getBarcodeDataBytes());
                if (licenseData != null) {
                    int age = calculateAge(licenseData.DLBirthDate);
                    // An over-age result only sets the verified flag, which the view checks before
                    // the symbology flag. An under-age result keeps symbologyFound true, so a
                    // cross is drawn.
                    if (age >= ageThreshold) {
                        ((DLOverlayView)overlayView).setAgeVerified(true);
                    } else {
                        ((DLOverlayView)overlayView).setAgeVerified(false);
                        ((DLOverlayView)overlayView).setSymbology(true);
                    }
                }
                else
                {
                    ((DLOverlayView)overlayView).setSymbology(false);
                    ((DLOverlayView)overlayView).setAgeVerified(false);
                }
            }
            else
            {
                ((DLOverlayView)overlayView).setSymbology(false);
                ((DLOverlayView)overlayView).setAgeVerified(false);
            }
        }
    }

    @Override
    protected AROverlayView getAROverlayViewInst() {
            int[] layoutRes = new int[1];
            layoutRes[0] = layoutId;
            return new DLOverlayView(context, null,layoutRes,this,this);
    }

    @Override
    public void onDLResultTouch(HSMDecodeResult result) {
        // The license data may be null when parsing fails and is still passed on; with no listener
        // set, the touch does nothing.
        if(result != null &&  result.getSymbology().equalsIgnoreCase("PDF417"))
        {
            LicenseData licenseData = LicenseParser.parseRawData(result.getBarcodeDataBytes());
            if (resultListener != null) {
                resultListener.onDLResult(licenseData);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearOverlayView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        clearOverlayView();
        HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
        hsmDecoder.enableSymbology(Symbology.PDF417);
        scanning = false;
        iFailures = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        clearOverlayView();
        HSMDecoder hsmDecoder = HSMDecoder.getInstance(context);
        hsmDecoder.disableSymbology(Symbology.PDF417);
        DecodeManager.getInstance(context).SetProperty(1073762308, 0);
    }
    @Override
    protected boolean renderOverlay() {
        return overlayEnabled;
    }

    @Override
    public void setAccentColor(int color) {
        super.setAccentColor(color);
    }

    /**
     * Takes effect on the next overlay configuration pass; views already flagged keep their state
     * until then.
     */
    public void setAgeForVerfication(int iAge){
        ageThreshold = iAge;
    }

    public void setDLResultListener(DLResultListener resultListener)
    {
        this.resultListener = resultListener;
    }

}
