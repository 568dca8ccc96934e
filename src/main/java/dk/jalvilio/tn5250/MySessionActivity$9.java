package dk.jalvilio.tn5250;

import android.util.Log;

import com.intermec.aidc.AidcManager;
import com.intermec.aidc.BarcodeReader;
import com.intermec.aidc.BarcodeReaderException;
import com.intermec.aidc.VirtualWedge;
import com.intermec.aidc.VirtualWedgeException;

/**
 * Listener that creates the barcode reader and virtual wedge once the Intermec AIDC service
 * connects.
 */
class MySessionActivity$9 implements AidcManager.IServiceListener
{

    final MySessionActivity owner;

    MySessionActivity$9(final MySessionActivity activity) {
        owner = activity;
    }
    @Override
    public void onConnect() {
        try {
            MySessionActivity.bcr = new BarcodeReader();
            MySessionActivity.wedge = new VirtualWedge();
            // The wedge is turned off so scans reach the activity's reader instead of arriving as
            // typed keys.
            MySessionActivity.wedge.setEnable(false);
            // Called only when both objects were created; any exception skips reader setup.
            owner.init_bcr(MySessionActivity.bcr);

        } catch (BarcodeReaderException e) {
            // Errors are only logged; the static fields may be left partly set.
            Log.e("bar","aid onconnect bug");
            e.printStackTrace();

        } catch (VirtualWedgeException e) {
            Log.e("bar","aid onconnect bug2");
            e.printStackTrace();

        }


    }

    @Override
    public void onDisconnect() {
    }
}
