/*
 * Runs the service's updateAllGates on its own thread, reaching the service through the starting
 * receiver.
 */
package com.gardera.ineltec.services;

class ReconfigureGatesThread extends Thread {
	final GateSyncReceiver receiver;

	ReconfigureGatesThread(GateSyncReceiver receiver) {
		this.receiver = receiver;
	}
	@Override
	public void run() {
		receiver.service.updateAllGates();
	}
}
