package com.honeywell.license;

import android.content.Context;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.misc.HSMLog;

/**
 * Static facade over the DecodeManager singleton; every call passes the application context so no
 * activity is held.
 */
public class ActivationManager {
    /**
     * Use Serial Number for Activation
     *
     * @param context passing context of activity
     * @return SUCCESS if the serial number was fetched, otherwise FAILED_FETCHING_SERIAL_ID
     */
    public static ActivationResult useSerialNumber(Context context) {
        // Uses the existing DecodeManager instance, unlike the activate paths, which recreate it
        // first.
        boolean fetchSerialNumberResult = DecodeManager.getInstance(context.getApplicationContext()).useSerialNumber();

        if (!fetchSerialNumberResult)
            return ActivationResult.FAILED_FETCHING_SERIAL_ID;

        return ActivationResult.SUCCESS;
    }

    /**
     * This is a blocking method and should not be called on User's main thread.
     * This method uses activation id which is generated from products licensing sdk.
     *
     * @param context      passing activity context
     * @param activationId - activation id used for activation
     */
    public static ActivationResult activate(Context context, String activationId) {
        // A null id throws NullPointerException here; only the empty string is mapped to
        // FAILED_BLANK_ID.
        if (activationId.length() == 0)
            return ActivationResult.FAILED_BLANK_ID;

        // The singleton is dropped first so the next getInstance builds a fresh decoder that reads
        // the new license state.
        DecodeManager.destroyInstance();
        int activationResponse = DecodeManager.getInstance(context.getApplicationContext()).activate(activationId);

        HSMLog.d(" activation result " + activationResponse);
        return ActivationResult.fromInt(activationResponse);
    }


    /**
     * Sets the URL on the current instance; any activate call afterwards calls destroyInstance, so
     * whether the setting survives depends on where DecodeManager keeps it.
     */
    public static void setServerURL(Context context, String serverUrl, String prodMode) {
        DecodeManager.getInstance(context.getApplicationContext()).setServerUrl(serverUrl, prodMode);
    }


    /**
     * This is a blocking method and should not be called on User's main thread.
     * This method uses activation id which is generated from products licensing sdk.
     *
     * @param context      passing activity context
     * @param activationId - activation id used for activation
     */
    public static ActivationResult activateEntitlement(Context context, String activationId) {
        if (activationId.length() == 0)
            return ActivationResult.FAILED_BLANK_ID;

        DecodeManager.destroyInstance();
        // Entitlement variant: same checks and reset as activate, but goes through
        // activateRemoteDefault.
        int activationResponse = DecodeManager.getInstance(context.getApplicationContext()).activateRemoteDefault(activationId);

        HSMLog.d(" activation result " + activationResponse);
        return ActivationResult.fromInt(activationResponse);
    }

    /**
     * This method is used for activating the SDK with the activation-Id
     * when providing the proxy url in product preference
     *
     * @param context      passing activity context
     * @param activationId - activation id used for activation
     * @param proxyUrl     proxy URL at customer end
     * @param authCode     Authentication code is required for few user case
     */
    public static ActivationResult activate(Context context, String activationId, String proxyUrl, String authCode) {
        // Both id and proxy URL must be non-empty; the id is checked first, so if both are blank
        // the result is FAILED_BLANK_ID.
        if (activationId.length() == 0)
            return ActivationResult.FAILED_BLANK_ID;

        if (proxyUrl.length() == 0)
            return ActivationResult.FAILED_BLANK_PROXY_URL;

        DecodeManager.destroyInstance();
        // The activation id goes in the second slot with the first left empty; the entitlement
        // variant below swaps them, which is the only difference between the two calls.
        int activationResponse = DecodeManager.getInstance(context.getApplicationContext()).remoteActivateWithProxy("", activationId, proxyUrl, authCode);
        return ActivationResult.fromInt(activationResponse);
    }

    /**
     * This method is used for activating the SDK with the file and all the activation-Id(s)
     * when providing the proxy url in product preference
     *
     * @param context        passing activity context
     * @param activationId   - activation Id used for activation
     * @param proxyUrl       proxy URL at customer end
     * @param proxyAuthToken Authentication code is required for few user case
     */
    public static ActivationResult activateEntitlement(Context context, String activationId, String proxyUrl, String proxyAuthToken) {
        if (activationId.length() == 0)
            return ActivationResult.FAILED_BLANK_ID;

        if (proxyUrl.length() == 0)
            return ActivationResult.FAILED_BLANK_PROXY_URL;

        DecodeManager.destroyInstance();
        // Entitlement id in the first slot and an empty second slot, the mirror of the proxy
        // activate above.
        int activationResponse = DecodeManager.getInstance(context.getApplicationContext()).remoteActivateWithProxy(activationId, "", proxyUrl, proxyAuthToken);
        return ActivationResult.fromInt(activationResponse);
    }


    /**
     * This is a blocking method and should not be called on User's main thread.
     * This method uses activation id which is generated via activation key from products licensing sdk.
     *
     * @param context      passing activity context
     * @param activationId - activation id used for activation
     */
    public static ActivationResult activate(Context context, String activationId, byte[] fileContent) {
        // No blank-id check here, unlike the other activate overloads; an empty id goes straight
        // to the local file activation.
        DecodeManager.destroyInstance();
        int activationResponse = DecodeManager.getInstance(context.getApplicationContext()).localFileActivate(activationId, fileContent);
        HSMLog.d(" response of activation with local file " + activationResponse);
        return ActivationResult.fromInt(activationResponse);
    }

    /**
     * This is a blocking method and should not be called on User's main thread.
     * This method uses activation id which is generated via activation key from products licensing sdk.
     *
     * @param context      passing activity context
     * @param activationId - activation id used for activation
     */
    public static ActivationResult activate(Context context, String activationId, String serverKey, byte[] fileContent) {
        // As above, the id is not checked, and the decoder is reset before activating from the
        // file and server key.
        DecodeManager.destroyInstance();
        int activationResponse = DecodeManager.getInstance(context.getApplicationContext()).localServerActivate(activationId, serverKey, fileContent);
        return ActivationResult.fromInt(activationResponse);
    }


    /**
     * This is a non blocking method, which will put in a separate thread of it's own.
     * It can be called on User's main thread.
     * Those who are calling this non-blocking calls should check the activation result properly.
     * This method uses activation id which is generated from products licensing sdk.
     *
     * @param context          passing activity context
     * @param activationId     - activation id used for activation
     * @param callbackResponse - activation response listener for notifies the activation result for non blocking calls
     */
    public static void activateAsync(final Context context, final String activationId, final ActivationResponseListener callbackResponse) {
        try {
            // A new unpooled thread per call; the listener is invoked on that worker thread, not
            // the caller's, so UI work in it must be posted back.
            final Thread activationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null id makes activate throw inside the thread; that escapes run() without
                    // reaching the listener.
                    ActivationResult response = activate(context, activationId);
                    if (callbackResponse != null) {
                        callbackResponse.onActivationComplete(response);
                    }
                }
            });
            activationThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
            if (callbackResponse != null) {
                callbackResponse.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
            }
        }
    }

    /**
     * This is a non blocking method, which will put in a separate thread of it's own.
     * It can be called on User's main thread.
     * Those who are calling this non-blocking calls should check the activation result properly.
     * This method uses activation id which is generated from products licensing sdk.
     *
     * @param context          passing activity context
     * @param activationId     - activation id used for activation
     * @param callbackResponse - activation response listener for notifies the activation result for non blocking calls
     */
    public static void activateEntitlementAsync(final Context context, final String activationId, final ActivationResponseListener callbackResponse) {
        try {
            final Thread activationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Entitlement variant of activateAsync; the same threading and failure rules
                    // apply.
                    ActivationResult response = activateEntitlement(context, activationId);
                    if (callbackResponse != null) {
                        callbackResponse.onActivationComplete(response);
                    }
                }
            });
            activationThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
            if (callbackResponse != null) {
                callbackResponse.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
            }
        }
    }

    /**
     * This is a non blocking method, which will put in a separate thread of it's own.
     * It can be called on User's main thread.
     * Those who are calling this non-blocking calls should check the activation result properly.
     * This method uses activation id which is generated from products licensing sdk.
     *
     * @param context          passing activity context
     * @param activationId     - activation id used for activation
     * @param callbackResponse - activation response listener for notifies the activation result for non blocking calls
     */
    public static void activateAsync(final Context context, final String activationId, final byte[] fileContent, final ActivationResponseListener callbackResponse) {
        try {
            final Thread activationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // File-based async activation; no blank-id check runs, since the sync overload
                    // it calls skips it.
                    ActivationResult response = activate(context, activationId, fileContent);
                    if (callbackResponse != null) {
                        //notify callback with activation response
                        HSMLog.d("activation res " + response);
                        callbackResponse.onActivationComplete(response);
                    }
                }
            });

            activationThread.start();
        } catch (Exception exception) {
            HSMLog.e(exception.getMessage());
            exception.printStackTrace();
            if (callbackResponse != null) {
                callbackResponse.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
            }
        }
    }

    /**
     * This is a non blocking method, which will put in a separate thread of it's own.
     * It can be called on User's main thread.
     * Those who are calling this non-blocking calls should check the activation result properly.
     * This method uses activation id which is generated from products licensing sdk.
     *
     * @param context          passing activity context
     * @param activationKey    - activation getting used for activation
     * @param callbackResponse - activation response listener for notifies the activation result for non blocking calls
     */
    public static void activateAsync(final Context context, final String activationKey, final String serverKey, final byte[] fileContent, final ActivationResponseListener callbackResponse) {
        try {
            final Thread activationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The callback is reached only from run(); if the activation throws, no result
                    // is ever reported.
                    ActivationResult response = activate(context, activationKey, serverKey, fileContent);
                    if (callbackResponse != null) {
                        callbackResponse.onActivationComplete(response);
                    }
                }
            });

            activationThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
            if (callbackResponse != null) {
                callbackResponse.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
            }
        }
    }



    /**
     * Returns activation status flag
     *
     * @param context passing context of activity
     * @return true:product activated successfully, otherwise false
     */
    public static boolean isActivated(Context context) {
        // Reads the current instance; right after an activate call this is the fresh decoder built
        // by getInstance.
        return DecodeManager.getInstance(context.getApplicationContext()).isActivated();
    }

    /**
     * This method triggers the Deactivation call and check with the licensing
     * server to deactivate with activation id.
     *
     * @param context      passing activity context
     * @param activationId - activation id used for activation
     */
    public static ActivationResult deactivate(Context context, String activationId) {
        if (activationId.length() == 0)
            return ActivationResult.FAILED_BLANK_ID;

        // Empty first slot, id in the second, matching the non-entitlement activate;
        // deactivateEntitlement swaps them.
        int deactivationResponse = DecodeManager.getInstance(context.getApplicationContext()).deactivate("", activationId);
        HSMLog.d(" Deactivation result " + deactivationResponse);
        return ActivationResult.fromInt(deactivationResponse);
    }

    /**
     * This method triggers the Deactivation call and check with the licensing
     * server to deactivate with activation id.
     *
     * @param context      passing activity context
     * @param activationId - activation id used for activation
     */
    public static ActivationResult deactivateEntitlement(Context context, String activationId) {
        if (activationId.length() == 0)
            return ActivationResult.FAILED_BLANK_ID;

        int deactivationResponse = DecodeManager.getInstance(context.getApplicationContext()).deactivate(activationId, "");
        HSMLog.d(" Entitlement deactivation result " + deactivationResponse);
        return ActivationResult.fromInt(deactivationResponse);
    }

    /**
     * This method triggers the De-Activation call and check with the licensing
     * server to deactivate with activation id through a proxy
     *
     * @param context      passing activity context
     * @param activationId - activation id used for activation
     * @param proxyUrl     - proxy URL at customer end
     * @param authCode     - Authentication code is required for few user case
     */
    public static ActivationResult deactivateEntitlement(Context context, String activationId, String proxyUrl, String authCode) {
        if (activationId.length() == 0)
            return ActivationResult.FAILED_BLANK_ID;

        if (proxyUrl.length() == 0)
            return ActivationResult.FAILED_BLANK_PROXY_URL;

        // The proxy deactivation does reset the decoder first, unlike the two non-proxy deactivate
        // methods above.
        DecodeManager.destroyInstance();
        int activationResponse = DecodeManager.getInstance(context.getApplicationContext()).deactivateProxy(activationId, "", proxyUrl, authCode);
        return ActivationResult.fromInt(activationResponse);
    }

    /**
     * This is a non blocking method, which will put in a separate thread of it's own.
     * It can be called on User's main thread.
     * Those who are calling this non-blocking calls should check the Deactivation result properly.
     * This method uses activation id which is generated from products licensing sdk.
     *
     * @param context          passing activity context
     * @param activationId     - activation id used for activation
     * @param callbackResponse - Deactivation response listener for notifies the activation result for non blocking calls
     */
    public static void deactivateAsync(final Context context, final String activationId, final ActivationResponseListener callbackResponse) {
        try {
            final Thread deactivationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on a new thread, and the listener is called there; an exception inside
                    // run() is not reported.
                    ActivationResult response = deactivate(context, activationId);
                    if (callbackResponse != null) {
                        callbackResponse.onActivationComplete(response);
                    }
                }
            });
            deactivationThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
            if (callbackResponse != null) {
                callbackResponse.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
            }
        }
    }

    /**
     * This is a non blocking method, which will put in a separate thread of it's own.
     * It can be called on User's main thread.
     * Those who are calling this non-blocking calls should check the Deactivation result properly.
     * This method uses activation id which is generated from products licensing sdk.
     *
     * @param context          passing activity context
     * @param activationId     - activation id used for activation
     * @param callbackResponse - Deactivation response listener for notifies the activation result for non blocking calls
     */
    public static void deactivateEntitlementAsync(final Context context, final String activationId, final ActivationResponseListener callbackResponse) {
        try {
            final Thread deactivationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Same threading as deactivateAsync, but goes through the entitlement path
                    // with the id in the first slot.
                    ActivationResult response = deactivateEntitlement(context, activationId);
                    if (callbackResponse != null) {
                        callbackResponse.onActivationComplete(response);
                    }
                }
            });
            deactivationThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
            if (callbackResponse != null) {
                callbackResponse.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
            }
        }
    }

    /**
     * To get the DeviceId/Serial number if device have
     *
     * @param context      passing context of activity
     * @param activationId passing activation id
     * @return returns Device id/Serial number of device
     */
    public static String getDeviceId(Context context, String activationId) {
        return DecodeManager.getInstance(context.getApplicationContext()).getDeviceId(context, activationId);
    }

    /**
     * Fetches the remaining time for activation.
     *
     * @param context passing context of activity.
     */
    public static LicenseValidity getTimeRemaining(Context context) {
        return DecodeManager.getInstance(context.getApplicationContext()).getLicenseValidity();
    }

    /**
     * Returns the very last Licensing Manager error description. This description
     * may or may not be the part of the current error. this API simply presents
     * the description for very last error that is generated from the Licensing
     * Manager.
     *
     * @param context refers to the context of the activity.
     */
    public static String getLastErrorString(Context context) {
        return DecodeManager.getInstance(context.getApplicationContext()).GetLastLMErrorString();
    }

    /**
     * Return Licensing Manager Revision
     *
     * @param context context of the activity
     */
    public static String getLicenseManagerVersion(Context context) {
        String lmRevisionStr = DecodeManager.getInstance(context.getApplicationContext()).GetLMRevision();
        // Keeps only the text before the first CRLF, e.g. "5.1\r\nbuild" gives "5.1"; with no
        // CRLF, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        lmRevisionStr = lmRevisionStr.substring(0, lmRevisionStr.indexOf("\r\n"));
        return lmRevisionStr;
    }

    /**
     * This method will generate license request for offline activation and returns byte[]
     *
     * @param context refers to context of activity.
     * @return refers to byte[] which is used for generation of license for offline.
     */
    public static byte[] getLicenseRequest(Context context, String activationId) {
        // An empty id yields null with no toast, the same return value as a failed request, so
        // callers cannot tell the two apart.
        if (activationId.length() == 0)
            return null;

        byte[] response = DecodeManager.getInstance(context.getApplicationContext()).getLicenseRequest(context, activationId);
        if (response == null)
            Toast.makeText(context, "UNABLE TO CREATE LICENSE REQUEST", Toast.LENGTH_SHORT).show();

        return response;
    }

    /**
     * Consumes a license response for the given activation id.
     *
     * @param context         refers to context of activity.
     * @param activationId    activation id used for activation
     * @param licenseResponse license response content
     */
    public static ActivationResult consumeLicenseResponse(Context context, String activationId, byte[] licenseResponse) {
        if (activationId.length() == 0)
            return ActivationResult.FAILED_BLANK_ID;

        // The decoder is reset before consuming, like the activate paths, so the new license is
        // picked up.
        DecodeManager.destroyInstance();
        return ActivationResult.fromInt(DecodeManager.getInstance(context.getApplicationContext()).consumeLicenseResponse(context, activationId, licenseResponse));
    }

    /**
     * This method refreshes the license and reloads the decoder when the result is 1
     *
     * @param context refers to context of activity.
     */
    public static ActivationResult refreshLicense(Context context) {
        int refreshResponse = DecodeManager.getInstance(context.getApplicationContext()).refreshLicense(context);
        // Only a result of 1 reloads the decoder; every code, including 1, is then mapped through
        // ActivationResult.fromInt.
        if (refreshResponse == 1)
            DecodeManager.getInstance(context.getApplicationContext()).reloadDecoder();

        return ActivationResult.fromInt(refreshResponse);
    }

    /**
     * Passing product preference Id and return true or false for feature enabled or not
     *
     * @param context   passing activity context
     * @param featureId passing preference id
     * @return True: Feature enabled otherwise disabled
     */
    public static boolean isFeatureAvailable(Context context, String featureId) {
        return DecodeManager.getInstance(context.getApplicationContext()).isFeatureAvailable(featureId);
    }

    /**
     * Passing product preference Id and return true or false for feature enabled or not
     *
     * @param context   passing activity context
     * @param featureId passing preference id
     * @return True: Feature enabled otherwise disabled
     */
    public static boolean isFeatureIdAvailable(Context context, int featureId) {
        return DecodeManager.getInstance(context.getApplicationContext()).GetFeatureIDAvailable(featureId);
    }

    /**
     * This is a public method to know whether the current activated license is
     * allowed to de-activate or not.
     *
     * @param context      passing activity context
     * @param activationId - Activation Id used for activation
     * @return <b>true</b> if the currently activated license is enabled and is
     * able to de-activate; <b>false</b> if otherwise
     */
    public static boolean isDeactivateAllowed(Context context, String activationId) {
        boolean retval;
        // Any nonzero return counts as allowed; the id goes in the second slot, and the
        // entitlement variant below uses the first.
        retval = DecodeManager.getInstance(context.getApplicationContext()).isLicenseReturnAllowed("", activationId) != 0;

        HSMLog.d("Deactivation allowed? " + retval);
        return retval;
    }

    /**
     * This is a public method to know whether the current activated license is
     * allowed to de-activate or not.
     *
     * @param context      passing activity context
     * @param activationId - Activation Id used for activation
     * @return <b>true</b> if the currently activated license is enabled and is
     * able to de-activate; <b>false</b> if otherwise
     */
    public static boolean isDeactivateEntitlementAllowed(Context context, String activationId) {
        boolean retval;
        retval = DecodeManager.getInstance(context.getApplicationContext()).isLicenseReturnAllowed(activationId, "") != 0;

        HSMLog.d("Deactivate entitlement allowed? " + retval);
        return retval;
    }
}
