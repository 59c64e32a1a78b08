/*
 * Posts the registration form to the vendor site's user/create endpoint on a worker thread. It
 * then reports a short result string through CreateUserHandler. The form fields come from the
 * activity's user and its password field. On HTTP 200 the response body is treated as a link and,
 * if openLink is set, opened with an ACTION_VIEW intent.
 */
package com.gardera.MySafety;

import android.content.Intent;
import android.net.Uri;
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

class CreateUserTask implements Runnable {
    final CadastroActivity activity;
    /**
     * The handler is created in the constructor, so it binds to the Looper of the constructing
     * thread. That thread must have a Looper, and handleMessage runs there rather than on the
     * thread running run().
     */
    private final Handler handler;
    private final boolean openLink;

    CreateUserTask(CadastroActivity context, boolean openLink) {
        this.handler = new CreateUserHandler(this);
        this.activity = context;
        this.openLink = openLink;
    }

    @Override
    public void run() {
        String resposta;
        HttpClient httpClient = new DefaultHttpClient();
        List<NameValuePair> atributos = new ArrayList();
        atributos.add(new BasicNameValuePair("email", CreateUserTask.this.activity.user.getEmail()));
        atributos.add(new BasicNameValuePair("ativar", "1"));
        atributos.add(new BasicNameValuePair("nome", CreateUserTask.this.activity.user.getName()));
        atributos.add(new BasicNameValuePair("cpf", CreateUserTask.this.activity.user.getCpf()));
        atributos.add(new BasicNameValuePair("senha", CreateUserTask.this.activity.passwordField.getText().toString()));
        atributos.add(new BasicNameValuePair("is_mysafety", "1"));
        try {
            // The base address is read from the "VENDOR_SITE" preference on each run, falling back
            // to the built-in default.
            HttpPost httpPost = new HttpPost(PreferenceManager.getDefaultSharedPreferences(activity).getString("VENDOR_SITE", "https://vendor.example") + "/ecommerce/interbases/user/create");
            httpPost.setEntity(new UrlEncodedFormEntity(atributos));
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                // resposta is set before the body is read. An exception later in this block, while
                // reading, parsing or starting the viewer, replaces it with "Erro http".
                resposta = "Ok";
                String link = EntityUtils.toString(entity, "UTF-8");
                Log.d("MySafety_UI", link);
                if (this.openLink) {
                    Uri uri = Uri.parse(link);
                    this.activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                }
            } else {
                // Any status other than exactly 200, including other 2xx codes, is reported as
                // "sem resposta".
                resposta = "sem resposta";
            }
        } catch (Exception e) {
            resposta = "Erro http";
            e.printStackTrace();
        }
        // The progress dialog is dismissed on every path before the result is posted.
        this.activity.progressDialog.dismiss();
        Message mensagem = this.handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("result", resposta);
        mensagem.setData(bundle);
        this.handler.sendMessage(mensagem);
    }
}
