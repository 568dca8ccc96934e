/*
 * Camera scanning screen for the C860 engine. It creates a C860UIHandler bound to this activity
 * through a weak reference, inflates the layout, lets the handler wire up the views and start its
 * engine with the inherited device handle and continuous-mode flag, and then passes start, stop
 * and destroy lifecycle events on to the handler.
 */
package com.belvomex.capture.socketcam.view;

import android.os.Bundle;
import android.view.View;

import com.belvomex.capture.R;

import java.lang.ref.WeakReference;

public class SocketCamC860Activity extends SocketCamBaseActivity {
    private static final String TAG = SocketCamC860Activity.class.getSimpleName();

    C860UIHandler mC860UIHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // creating the C860UIHandler
        mC860UIHandler = new C860UIHandler(new WeakReference<>(this));

        setContentView(R.layout.activity_socketcam_c860);

        // The handler looks up its controls by id under the content root, so the layout must be
        // set before this lookup and before initUI.
        View mainView = findViewById(android.R.id.content);

        // initializing the C860UIHandler
        mC860UIHandler.initUI(mainView);

        // The engine is started only after initUI, so the handler's views exist before any scan
        // feedback can reach them.
        mC860UIHandler.initEngine(deviceHandle, isScanContinuousMode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mC860UIHandler.onViewStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mC860UIHandler.onViewStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mC860UIHandler.onViewDestroy();
    }
}
