/*
 * Receives a web request's outcome: the response text, or error text with its exception.
 */
package com.gardera.ineltec.conn;

public interface CompleteAsyncTaskCallBack {

    void resultCallback(String result);

    void onErrorCallback(String error, Exception ex);

    void onDismisDialog(boolean sucesso);


}
