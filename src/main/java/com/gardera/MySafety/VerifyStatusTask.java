/*
 * Asks the vendor site's verify_status endpoint for the registration state of the activity user's
 * email, on a worker thread. It then posts the result to VerifyStatusHandler. On HTTP 200 the body
 * is prefixed with "Ok", so the handler can tell a server reply from the "sem resposta" and "Erro
 * http" failure strings.
 */
package com.gardera.MySafety;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class VerifyStatusTask implements Runnable {
    final CadastroActivity activity;
    /**
     * The handler is built with the task, so it binds to the Looper of the thread that constructs
     * VerifyStatusTask; that thread must have one.
     */
    private final Handler handler = new VerifyStatusHandler(this);

    VerifyStatusTask(CadastroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String resposta;
        HttpClient httpClient = new DefaultHttpClient();
        // The base address comes from the "VENDOR_SITE" preference, falling back to the built-in
        // default.
        HttpPost httpPost = new HttpPost(PreferenceManager.getDefaultSharedPreferences(activity).getString("VENDOR_SITE", "https://vendor.example") + "/ecommerce/mysafety/verify_status");
        List<NameValuePair> atributos = new ArrayList();
        atributos.add(new BasicNameValuePair("email", VerifyStatusTask.this.activity.user.getEmail()));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(atributos));
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                String status = EntityUtils.toString(entity, "UTF-8");
                Log.d("MySafety_UI", "***********Estado de cadastro do usuario:" + status);
                // Example: a body "12" becomes "Ok12", which the handler reads as status 2.
                resposta = "Ok" + status;
            } else {
                resposta = "sem resposta";
            }
        } catch (Exception e) {
            resposta = "Erro http";
            e.printStackTrace();
        }
        // The dialog is dismissed before posting, so it is gone by the time the handler shows its
        // next dialog or request.
        VerifyStatusTask.this.activity.progressDialog.dismiss();
        Message mensagem = this.handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("result", resposta);
        mensagem.setData(bundle);
        this.handler.sendMessage(mensagem);
    }
}
