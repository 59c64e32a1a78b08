/*
 * Runs after the sync that follows a successful license association or deletion. On success it
 * removes the local association when the activity is in delete mode, then requeries the licenses
 * and swaps the adapter's cursor. On failure it shows a sync error dialog with the message.
 */
package com.gardera.MySafety;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.utils.Utils;

class SyncRefreshCallback implements CompleteAsyncTaskCallBack {
	final AssociateLicenseCallback associateCallback;

	SyncRefreshCallback(AssociateLicenseCallback associateCallback) {
		this.associateCallback = associateCallback;
	}

	@Override
	public void resultCallback(String result) {
		// On success
		if (associateCallback.panel.activity.deleteMode) {
			associateCallback.panel.activity.dbFacade.deletePanicLicenseAssociation(associateCallback.panel.panicLicense);
		}

		// Realiza a atualizacao das informacoes na lista
		associateCallback.panel.activity.adapter.changeCursor(associateCallback.panel.activity.queryPanicLicenses(associateCallback.panel.activity.database));
		associateCallback.panel.activity.adapter.notifyDataSetChanged();
	}

	@Override
	public void onErrorCallback(String errorMessage, Exception exception) {
		Utils.warnDialog(associateCallback.panel.activity, R.string.err_sync, errorMessage);
	}

	@Override
	public void onDismisDialog(boolean response) {
	}

}
