/*
 * Shows a camera-based barcode scanner for a connected device and chooses one of two scanner
 * views, with a matching UIHandler, based on the device type. The device handle and the
 * continuous-mode flag travel in the fragment arguments: newInstance writes them and onCreate
 * reads them. onCreate then looks up the type through CaptureExtension. onViewCreated builds the
 * handler, gives it the inflated view and starts its engine, and the lifecycle callbacks from
 * onStart to onDestroy pass each event on to it.
 */
package com.belvomex.capture.socketcam.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.honeywell.barcode.HSMDecodeComponent
import com.belvomex.capture.R
import com.belvomex.capture.client.DeviceClient
import com.belvomex.capture.socketcam.client.CaptureExtension
import com.belvomex.capture.types.DeviceType
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

class SocketCamFragment : Fragment() {
    /**
     * Stays null until onViewCreated runs. The lifecycle callbacks from onStart to onDestroy check
     * it for null before forwarding, so any of them that arrive before a view exists do nothing.
     */
    var mUIHandler: UIHandler? = null

    private var mDeviceHandle = 0
    private var mDeviceType = 0

    private var mIsScanContinuousMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments

        // If there are no arguments, the handle and type keep their default of 0 and continuous
        // mode stays false, so onViewCreated picks the scanner view from type 0.
        if (args != null) {
            val captureExtension = CaptureExtension.getInstance()
            mDeviceHandle = args.getInt("EXTRA_DEVICE_HANDLE")
            // The type is looked up from the handle through CaptureExtension, so it reflects what
            // CaptureExtension reports for that handle at creation time.
            mDeviceType = captureExtension.getDeviceType(mDeviceHandle)
            mIsScanContinuousMode = args.getBoolean(
                "EXTRA_DECODE_CONTINUOUS_MODE"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_socketcam, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val barcodeScanner =
            view.findViewById<SocketCamC820View>(R.id.barcode_scanner)
        val barcodeScannerHSM =
            view.findViewById<HSMDecodeComponent>(R.id.barcode_scanner_hsm)
        val ivClose = view.findViewById<ImageView>(R.id.ivClose)
        ivClose.visibility = View.GONE
        // A view recreated from the back stack gets a new handler, so release the old one first.
        mUIHandler?.onViewDestroy()
        // Device type 29 uses the HSM decoder view, everything else the C820 view
        if (mDeviceType == DeviceType.kModelSocketCamC860) {
            barcodeScanner.visibility = View.GONE
            barcodeScannerHSM.visibility = View.VISIBLE
            // The handler holds the hosting activity only through a WeakReference, so the handler
            // does not keep the activity alive.
            mUIHandler = C860UIHandler(WeakReference(activity))
        } else {
            barcodeScanner.visibility = View.VISIBLE
            barcodeScannerHSM.visibility = View.GONE
            mUIHandler = C820UIHandler(WeakReference(activity))
        }
        // The handler receives the inflated view first. Its engine is then started with the handle
        // and the scan mode read in onCreate.
        mUIHandler!!.initUI(view)
        mUIHandler!!.initEngine(mDeviceHandle,mIsScanContinuousMode)
    }

    override fun onStart() {
        super.onStart()
        if (mUIHandler != null) {
            mUIHandler!!.onViewStart()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mUIHandler != null) {
            mUIHandler!!.onViewResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (mUIHandler != null) {
            mUIHandler!!.onViewPause()
        }
    }

    override fun onStop() {
        super.onStop()
        if (mUIHandler != null) {
            mUIHandler!!.onViewStop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mUIHandler != null) {
            // The handler is not cleared here; if the view is recreated, onViewCreated releases and
            // replaces it.
            mUIHandler!!.onViewDestroy()
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @param deviceHandle   Handle to current device connected.
         * @param isScanContinuousMode   True: continuous mode
         * @return A new instance of fragment SocketCamFragment.
         */
        @JvmStatic
        fun newInstance(
            deviceHandle: Int,
            isScanContinuousMode: Boolean
        ): SocketCamFragment {
            val fragment = SocketCamFragment()
            val args = Bundle()
            // These keys must match the strings read in onCreate. If only one side is renamed, the
            // fragment falls back to handle 0 and single-scan mode.
            args.putInt("EXTRA_DEVICE_HANDLE", deviceHandle)
            args.putBoolean(
                "EXTRA_DECODE_CONTINUOUS_MODE",
                isScanContinuousMode
            )
            fragment.arguments = args
            return fragment
        }

        @Deprecated(
            message = "This method is deprecated. Use fun newInstance(deviceHandle, isScanContinuousMode) instead.",
            replaceWith = ReplaceWith("newInstance(deviceHandle, isScanContinuousMode)"),
            level = DeprecationLevel.WARNING
        )
        @JvmStatic
        fun newInstance(
            deviceHandle: Int,
            deviceClient: DeviceClient,
            isScanContinuousMode: Boolean
        ): SocketCamFragment {
            // Builds the same handle and mode arguments as the two-argument factory, and also
            // stores the client's device type under its own key.
            val fragment = SocketCamFragment()
            val args = Bundle()
            args.putInt("EXTRA_DEVICE_HANDLE", deviceHandle)
            args.putInt("EXTRA_DEVICE_TYPE", deviceClient.deviceType)
            args.putBoolean(
                "EXTRA_DECODE_CONTINUOUS_MODE",
                isScanContinuousMode
            )
            fragment.arguments = args
            return fragment
        }

    }
}
