package app.camera;

import android.os.AsyncTask;

import com.honeywell.misc.HSMLog;

class AutoFocusTask extends AsyncTask<Void, Void, Void> {

    // The camera controller instance
    private CameraController controller = null;

    public AutoFocusTask(CameraController controller) {
        this.controller = controller;
    }

    /**
     * This method is called automatically when AsyncTask.execute gets called.
     *
     * @param params Defined as Void[] by AsyncTask.
     * @return Returns null after method gets executed.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Cancels any focus already running, then waits 10 ms before starting a new one. The
            // null callback means the focus result is not reported back.
            controller.getCamera().cancelAutoFocus();
            Thread.sleep(10);
            controller.getCamera().autoFocus(null);
        } catch (Exception e) {
            HSMLog.e(e);
        }
        return null;
    }
}
