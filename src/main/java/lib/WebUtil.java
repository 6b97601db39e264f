/*
 * Static HTTP helpers. Connect opens an HTTP or HTTPS connection using the shared TimeOut for both
 * connect and read. getConnection sends a body whose handling depends on the data's type.
 * getBuffer reads a response stream back into one string. getConnection issues a GET when data is
 * null and a POST otherwise, choosing the Content-type from whether a SOAP action is given and
 * from the payload's shape.
 */
package lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public abstract class WebUtil {
	/**
	 * The value is in milliseconds, so 600000 is ten minutes; it is mutable and read by every
	 * later Connect call.
	 */
	public static int TimeOut = 600000;

	public static String getBuffer(InputStream stream) throws IOException {
		// Decodes with the platform default charset, and readLine drops line terminators, so
		// multi-line responses are joined without newlines.
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		String result = "";
		while (true) {
			String line = br.readLine();
			if (line == null)
				break;
			result += line;
		}
		return result;
	}

	public static String getJSONString(String json, String key) throws Exception {
		JSONObject obj = new JSONObject(json);
		return obj.getString(key);
	}

	public static HttpURLConnection Connect(String url) throws IOException {
		URL jsonURL = new URL(url);
		HttpURLConnection conn;
		// SSL ?
		if (jsonURL.getProtocol().toLowerCase().equals("https")) {
			HttpsURLConnection https = (HttpsURLConnection) jsonURL.openConnection();
			conn = https;
		} else {
			conn = (HttpURLConnection) jsonURL.openConnection();
		}
		// Configura tempo de espera
		conn.setConnectTimeout(TimeOut);
		conn.setReadTimeout(TimeOut);
		return conn;
	}

	public static HttpURLConnection getConnection(String url, Object data, String soapAction) throws Exception {
		HttpURLConnection conn = Connect(url);
		conn.setDoInput(true);
		String JSON = null;
		byte[] BUFFER = null;
		// The String case is matched by class-name suffix. Any array is cast to byte[], so another
		// array type would throw ClassCastException here.
		if (data != null && data.getClass().getName().endsWith("String")) {
			JSON = (String) data;
			BUFFER = JSON.getBytes("UTF-8");
		} else if (data != null && data.getClass().isArray()) {
			BUFFER = (byte[]) data;
		} else if (data != null) {
			throw new Exception("Tipo de dado n\ufffdo suportado");
		}
		// Se buffer null então é um GET
		if (JSON == null && BUFFER == null) {
			conn.setRequestMethod("GET");
		} else {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// A SOAP action takes priority over content checks. Otherwise a String starting with
			// "{" is sent as JSON and any other String as form-encoded.
			if (soapAction != null) {
				conn.setRequestProperty("Content-type", "text/xml; charset=utf-8");
				conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			} else if (JSON == null && BUFFER != null) {
				conn.setRequestProperty("Content-type", "application/octet-stream");
			} else if (JSON.startsWith("{")) {
				conn.setRequestProperty("Content-type", "application/json");
			} else {
				conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			}
			conn.setRequestMethod("POST");
			// The length is the UTF-8 byte count, not the character count; for example "ç" counts
			// as 2.
			conn.setRequestProperty("Content-length", Integer.toString(BUFFER.length));
			// Envia
			OutputStream os = conn.getOutputStream();
			try {
				os.write(BUFFER);
				os.close();
			} catch (IOException e) {
				// Closes the connection on a write failure, then rethrows so the caller sees the
				// original error.
				conn.disconnect();
				throw e;
			}
		}
		return conn;
	}
}
