/*
 * Reloads the gate list of an AccessGatesFragment when an asynchronous request ends, swapping in a
 * fresh cursor from getGatesCursor and notifying the adapter after both success and error.
 */
package com.gardera.MySafety;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;

class AccessGatesCallback implements CompleteAsyncTaskCallBack {
	final AccessGatesFragment accessGatesFragment;

	AccessGatesCallback(AccessGatesFragment accessGatesFragment) {
        this.accessGatesFragment = accessGatesFragment;
    }

	@Override
	public void resultCallback(String json) {
		// Cleared only on success; after an error the pending MySafety sync stays set.
		accessGatesFragment.utils.clearPendingSyncMySafety();
		accessGatesFragment.adapter.changeCursor(accessGatesFragment.getGatesCursor());
		accessGatesFragment.adapter.notifyDataSetChanged();
	}

	@Override
	public void onErrorCallback(String ONDA, Exception e) {
		accessGatesFragment.adapter.changeCursor(accessGatesFragment.getGatesCursor());
		accessGatesFragment.adapter.notifyDataSetChanged();
	}

	@Override
	public void onDismisDialog(boolean userCancel) {
	}
}
