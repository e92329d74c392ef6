/*
 * Timer task that posts onTimerTask on the shared view instance to the parent activity's UI
 * thread, because Timer runs its tasks on a background thread.
 */
package com.sydalia.ovx;

import java.util.TimerTask;

final class UiRefreshTask extends TimerTask {
    @Override
    public final void run() {
        OVXView.parentActivity.runOnUiThread(new Runnable() {
            public final void run() {
                OVXView.ovx_instance.onTimerTask();
            }
        });
    }
}
