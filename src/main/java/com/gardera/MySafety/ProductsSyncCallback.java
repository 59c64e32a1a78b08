/*
 * Refreshes the products list after a MySafety sync. Only success clears the pending sync flag,
 * while an error refreshes the list and leaves the flag set. Dismissing does nothing.
 */
package com.gardera.MySafety;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;

class ProductsSyncCallback implements CompleteAsyncTaskCallBack {
    final MyProductsFragment fragment;

    ProductsSyncCallback(MyProductsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void resultCallback(String result) {
        fragment.utils.clearPendingSyncMySafety();
        fragment.productsAdapter.changeData(fragment.getActivity());
    }

    @Override
    public void onErrorCallback(String error, Exception e) {
        fragment.productsAdapter.changeData(fragment.getActivity());
    }

    @Override
    public void onDismisDialog(boolean messageDismissed) {

    }
}
