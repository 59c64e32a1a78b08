/*
 * Timer-driven check on one in-flight request, identified by its seq number. If that request is
 * still current when the timer fires, no completion callback has cleared it yet. In that case the
 * queue is advanced, and on a first timeout the request is requeued first.
 */
package GalnoRa;

import android.util.Log;

import java.util.TimerTask;

class RetryTask extends TimerTask {
    final GalnoRa manager;
    private final int scheduledSeq;

    RetryTask(GalnoRa manager, int scheduledSeq) {
        this.manager = manager;
        this.scheduledSeq = scheduledSeq;
    }

    @Override
    public void run() {
        // Only retry if this is still our current request
        if (manager.currentRequest != null && scheduledSeq == manager.currentRequest.seq) {
            // A request for a device that is unknown or not "Conectado" is dropped without being
            // requeued.
            BleDevice meuble = manager.meusBLEs.get(manager.currentRequest.deviceAddress);
            if (meuble != null && meuble.state.equalsIgnoreCase("Conectado")) {
                // A first timeout puts the request back at the head of the queue with retry set; a
                // second timeout gives it up.
                if (!manager.currentRequest.retry) {
                    manager.currentRequest.retry = true;
                    // Add back to the front of the queue
                    manager.requestQueue.add(0, manager.currentRequest);
                    Log.e(GalnoRa.TAG, "Retentando:" + manager.currentRequest);
                } else {
                    Log.e(GalnoRa.TAG, "Desistindo" + manager.currentRequest);
                }
            }
            manager.processNextRequest();
        }
    }
}
