/*
 * Performs a single HTTP GET or POST against the web service and returns the reply body as a
 * string, either synchronously through executeSynchronously or on its own thread through
 * executeBackground. Each request first finds a reachable server address with resolveBaseUrl,
 * which probes the last known IP and may switch to the address a fixed host name resolves to. It
 * then builds a client for http or https, attaches the user's email and password as HTTP
 * credentials, and maps 401 and 403 replies to a JSON error object. postData and getData rethrow
 * any failure unchecked, and fetchResponse turns I/O failures into a bare IOException.
 */
package com.gardera.ineltec.conn;

import android.content.Context;
import android.util.Log;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebServicesClientThread extends Thread {

	public enum HttpMethod {
		POST, GET
	};
	/**
	 * Body for the next request; executeSynchronously or executeBackground sets it before
	 * fetchResponse reads it.
	 */
	private String requestData = "";
	private HttpMethod method;
	/**
	 * Only executeBackground sets this, and run dereferences it, so the thread must be started
	 * through that method.
	 */
	private CompleteAsyncTaskCallBack callback;
	private Context context;
	private String email;
	private String password;
	private String path;

	public WebServicesClientThread(String path, String email, String password,
			Context context, HttpMethod method) {
		this.path = path;
		this.email = email;
		this.password = password;
		this.method = method;
		this.context = context;

	}

	/**
	 * Leaves email null, so updateCredentials loads the stored user's email and password.
	 */
	public WebServicesClientThread(String path, Context context,
			HttpMethod method) {
		this(path, null, null, context, method);
		updateCredentials(context);
	}

	public void updateCredentials(Context context) {
		DBFacade dbFacade = new DBFacade(context);
		Utils utils = new Utils(context);
		// If credentials were already given, or there is no logged-in user (-1), the fields stay
		// unchanged.
		if (utils.getUserId() != -1 && this.email == null) {
			User user = dbFacade.getUser(utils.getUserId());
			if (user != null) {
				this.email = user.getEmail();
				this.password = user.getPassword();
			}
		}

	}

	/**
	 * Executa de forma sincrona um request para o endpoint
	 */
	public String executeSynchronously(String dataRequest) throws IOException {
		requestData = dataRequest;
		return fetchResponse();
	}

	/**
	 * The callback runs on this new thread, not the UI thread. A Thread can only be started once,
	 * so each instance serves a single background request.
	 */
	public void executeBackground(String dataRequest,
			CompleteAsyncTaskCallBack completeCallback) {
		this.callback = completeCallback;
		requestData = dataRequest;
		start();
	}

	
	@Override
	public void run() {
		try {
			// Any failure goes to onErrorCallback with an empty message, including the unchecked
			// rethrows from postData and getData.
			callback.resultCallback(fetchResponse());
		} catch (Exception e) {
			callback.onErrorCallback("", e);
		}
		
	}

	private String fetchResponse() throws IOException {
		// start stays 0 unless debug logging is on; the elapsed time is only logged under the same
		// check.
		long start = 0;
		if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
			start = System.currentTimeMillis();
		}

		String retorno = "";

		try {
			if (HttpMethod.POST.equals(method)) {
				retorno = postData(requestData);
			} else {
				retorno = getData();
			}

			if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
				Log.d("MySafety_WS",
						"Tempo para comunicação com servidor  "
								+ (System.currentTimeMillis() - start) + "ms");

			}
		} catch (Exception error) {
			// postData/getData rethrow checked exceptions undeclared; only
			// IOException is translated here
			if (!(error instanceof IOException)) {
				throw WebServicesClientThread.<RuntimeException>sneakyThrow(error);
			}
			Log.e("MySafety_WS",
					"Falha de acesso ao servidor Mysafety:" + error.toString());
			// The original exception is logged but not chained, so callers only see an empty
			// IOException.
			throw new IOException();
		}

		return retorno;

	}

	public String postData(String requestData) {

		String retorno = "";

		try {
			// path is appended to the base URL as is, so it supplies its own leading separator
			// after the service root.
			URI url = new URI(resolveBaseUrl() + path);

			DefaultHttpClient client = null;

			// The base URL is built from Constants.HTTP, so which branch runs depends on that
			// constant.
			if (url.toURL().getProtocol().equals("https")) {
				client = new SSLHttpClient(context);
			} else {
				client = new DefaultHttpClient();
			}

			if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
				Log.d("MySafety_WS", "URL: " + path);
				Log.d("MySafety_WS", "Enviando: " + requestData);
			}
			HttpPost httppost = new HttpPost(url);

			// Both the read timeout and the connect timeout are 30000 ms.
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					30000);
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			client.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET,
					"UTF-8");
			// The credentials apply to the request's host and port, which is 8080 from the base
			// URL, under any auth scheme, so the client can answer the server's challenge.
			client.getCredentialsProvider().setCredentials(
					new AuthScope(url.getHost(), url.getPort(),
							AuthScope.ANY_SCHEME),
					new UsernamePasswordCredentials(this.email, this.password));

			// The body is sent as UTF-8 with a JSON content type.
			StringEntity se = new StringEntity(requestData, "UTF-8");
			
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
			httppost.setEntity(se);

			// Execute HTTP Post Request
			HttpResponse response = client.execute(httppost);

			// 401 and 403 become a JSON error body rather than an exception, so the caller sees
			// INVALID_USER_OR_PASSWORD. Every other status, 500 included, returns the server's
			// body unchanged.
			switch (response.getStatusLine().getStatusCode()) {
			case 401:
			case 403:
				JSONObject error = new JSONObject();
				error.put("error",
						Constants.ErrorCodes.INVALID_USER_OR_PASSWORD.name());
				retorno = error.toString();
				break;
			default:
				retorno = EntityUtils.toString(response.getEntity());
				if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
					Log.d("MySafety_WS", "Recebendo: " + retorno);
				}
				break;
			}

		} catch (Throwable e) {
			// Any Throwable, checked or not, leaves the method with its real type even though the
			// signature declares none.
			throw WebServicesClientThread.<RuntimeException>sneakyThrow(e);
		}

		return retorno;

	}

	public String getData() {
		String retorno = "";
		try {
			URI url = new URI(resolveBaseUrl() + path);

			if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
				Log.d("MySafety_WS", "URL: " + path);
				Log.d("MySafety_WS", "Enviando: -");
			}

			DefaultHttpClient client = null;

			if (url.toURL().getProtocol().equals("https")) {
				client = new SSLHttpClient(context);
			} else {
				client = new DefaultHttpClient();
			}
			client.getCredentialsProvider().setCredentials(
					new AuthScope(url.getHost(), url.getPort(),
							AuthScope.ANY_SCHEME),
					new UsernamePasswordCredentials(this.email, this.password));

			HttpGet httpGet = new HttpGet(url);

			// Only the read timeout is set for GET; the connection timeout is left at the client
			// default.
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					30000);

			HttpResponse response = client.execute(httpGet);
			switch (response.getStatusLine().getStatusCode()) {
			case 401:
			case 403:
				JSONObject error = new JSONObject();
				error.put("error",
						Constants.ErrorCodes.INVALID_USER_OR_PASSWORD.name());
				retorno = error.toString();
				break;
			default:

				// The body is read line by line, so every line, the last included, ends with a
				// newline.
				InputStream is = response.getEntity().getContent();

				retorno = readStreamToString(is);
				if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
					Log.d("MySafety_WS", "Recebendo: " + retorno);
				}
				break;
			}

		} catch (Throwable e) {
			throw WebServicesClientThread.<RuntimeException>sneakyThrow(e);
		}

		return retorno;

	}

	/**
	 * Probes the last known IP, waiting up to 20 s. If it is unreachable, resolves the fixed host
	 * name and adopts its address when it differs, then tests the chosen address again. In the
	 * worst case, two 20-second probes plus a DNS lookup pass before it throws.
	 */
	private String resolveBaseUrl() throws IOException {
		String ipAdress = Utils.getLastIpAddress();
		String urlBase = Constants.HTTP + Utils.getLastIpAddress() + ":8080/mysafety";
		try {
			InetAddress addr = InetAddress.getByName(Utils.getLastIpAddress());

			if (addr.isReachable(20000)) {
				Log.i("MySafety_WS",
						"Usando IpAddress  WebMySafety testado: " + urlBase);
				return urlBase;
			} else {
				Log.e("MySafety_WS",
						"Erro tentando acessar WebMySafety no IP"
								+ Utils.getLastIpAddress());
				InetAddress novoAddr = InetAddress
						.getByName("service-host.example");
				String novoIp = novoAddr.getHostAddress();

				// If the host name still resolves to the same IP, ipAdress and urlBase keep the
				// old address, and the retest below probes it a second time.
				if (!novoIp.equalsIgnoreCase(Utils.getLastIpAddress())) {

					ipAdress = novoIp;
					urlBase = Constants.HTTP + ipAdress + ":8080/mysafety";
					Log.i("MySafety_WS", "Novo IP para WebMySafety:"
							+ ipAdress);

				}

			}

		} catch (UnknownHostException e1) {
			// Lookup and probe failures are only logged; control falls through to the retest with
			// whatever address was chosen.
			Log.e("MySafety_WS",
					"UnknownHostException, ao tentar achar novo IP para IP WebMySafety");
		} catch (IOException error) {
			Log.e("MySafety_WS", "Erro tentando resolver IP WebMySafety"
					+ error);
		}

		// Tenta novamente a conexão com novo IP

		InetAddress addr = InetAddress.getByName(ipAdress);

		// Only a successful retest records the address as the last IP for later calls.
		if (addr.isReachable(20000)) {
			Utils.setLastIpAddress(ipAdress);
			Log.i("MySafety_WS", "...Usando IpAddress WebMySafety retestado: "
							+ urlBase);
			return urlBase;
		}

		Log.e("MySafety_WS", "WebMySafety inacessivel........");
		// fetchResponse catches this IOException and throws a new empty one, which
		// WebServicesClient reports as ConnectivityError.
		throw new IOException();
	}

	/**
	 * Closes the stream in every case. A failure while closing is only printed, while a read
	 * failure is printed and rethrown.
	 */
	private static String readStreamToString(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder builder = new StringBuilder();
		String line;

		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return builder.toString();
	}

	/**
	 * Rethrows any throwable, checked or not, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so the original throwable is thrown
		// unchanged. Callers fix T as RuntimeException so no throws clause is needed, and the
		// declared return type lets them write throw so the compiler sees the path end.
		throw (T) thrown;
	}
}
