/*
 * Builds, signs and sends requests to the configured API and returns their results. Each public
 * request method goes through getConnection, which encodes params and files as multipart form
 * data, signs the request with the token set by setToken, and throws for status 300 and above. The
 * static token is shared by all calls: isLogged reports it, logOff clears it, and while it is null
 * requests go out without signature headers.
 */
package helpers.gb;

import android.text.TextUtils;
import android.util.Log;

import helpers.Auth;
import helpers.Utils;
import helpers.VMHException;
import helpers.VMHHTTP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vmh.models.FileItem;

public class GBHTTP {

	/**
	 * Signing key derived by setToken; null means not logged in.
	 */
	private static byte[] token;
	private static final String base = Utils.constants.api_gb.getBase();
	private static final String api = Utils.constants.api_gb.getApi();

	/**
	 * Appends the configured auth suffix, reads the result as hex pairs into bytes (e.g. '0aff'
	 * becomes {10, -1}), and hashes them with GBUtils.getId() into the static token. The parameter
	 * shadows the field, hence GBHTTP.token. An odd length or a non-hex pair throws inside the
	 * try, leaving the previous token in place.
	 */
	public static void setToken(String token) {
		try {
			token = token + Utils.constants.api_gb.getAuth();
			byte[] bytes = new byte[token.length() / 2];
			for (int i = 0; i < token.length(); i += 2)
				bytes[i / 2] = (byte) ((Integer.parseInt(token.substring(i, i + 2), 16) + 256) % 256);
            GBHTTP.token = Auth.hashByte(bytes, GBUtils.getId(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isLogged() { return token != null; }

	public static void logOff() {
		token = null;
	}

	private static HttpURLConnection getConnection(GBMethod method, String route, HashMap<String, String> params
			, HashMap<String, FileItem> files, String contentType) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(api + base + route).openConnection();
		try {
			// Uploads and raw downloads, which pass files or a content type, get 30 s to read;
			// other calls get 10 s.
			con.setReadTimeout(files != null || contentType != null ? 30000 : 10000);
			con.setConnectTimeout(10000);
			con.setRequestMethod(method.name());
			con.addRequestProperty("Accept", contentType == null ? "application/vnd.fr.greenbureau.v2+json; charset=utf-8" : contentType);

			ArrayList<String> authParams = new ArrayList<String>();
			String Boundary = "---------------------------------------------rtbdt62h4d6bhte6rt4";
			String interBoundary = "--" + Boundary;
			ByteArrayOutputStream out = null;
			// Requests without params or files send no body; any other request is buffered as
			// multipart into out.
			if (params == null && files == null)
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			else {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Boundary);
				out = new ByteArrayOutputStream();
			}

			if (params != null) {
				// Keys are sorted so the signed parameter string has a fixed order. A value that
				// parses as a JSON array becomes one form field per element: e.g. ids='[1,2]'
				// yields ids=1 and ids=2.
				TreeSet<String> keys = new TreeSet<String>(params.keySet());
				for (String key : keys)
					try {
						JSONArray json = new JSONArray(params.get(key));
						for (int i = 0; i < json.length(); i++)
							addFormItem(out, authParams, interBoundary, key, json.optString(i));
					} catch (JSONException e) {
						addFormItem(out, authParams, interBoundary, key, params.get(key));
					}
			}

			// Signing happens after params are encoded and before files are added, so the
			// signature covers form fields but not file contents.
			addAuth(con, method, route, TextUtils.join("&", authParams));

			if (files != null) {
				for (Map.Entry<String, FileItem> file : files.entrySet()) {
					FileItem fileItem = file.getValue();
					out.write((interBoundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
							+ fileItem.getFilename() + "\"\r\nContent-Type: " + fileItem.getFileType() + "\r\n\r\n").getBytes());
					out.write(fileItem.getData());
					out.write("\r\n".getBytes());
				}
			}

			// The body is fully buffered so an exact Content-Length and fixed-length streaming can
			// be set.
			if (params != null || files != null) {
				out.write((interBoundary + "--").getBytes());
				byte[] bytes = out.toByteArray();
				out.close();

				con.setRequestProperty("Content-Length", "" + bytes.length);
				con.setFixedLengthStreamingMode(bytes.length);
				OutputStream outdata = con.getOutputStream();
				outdata.write(bytes);
				outdata.flush();
				outdata.close();
			}
			con.connect();
			Log.i("VMH", "request " + method + ":" + route + " > " + con.getResponseCode() + " : " + con.getResponseMessage());
			// Statuses 300 and above become VMHException, which the generic catch logs,
			// disconnects and rethrows.
			if (con.getResponseCode() >= 300)
				throw new VMHException(con);
			return con;
		} catch (IOException e) {
			// For I/O failures the server's error body, if any, is printed before disconnecting.
			InputStream stream = con.getErrorStream();
			if (stream != null)
				System.out.println("\n\n " + con.getURL().toString() + " : " + new String(VMHHTTP.readStream(stream)));
			con.disconnect();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			con.disconnect();
			throw e;
		}
	}

	/**
	 * Signs 'METHOD:base+route:timestamp:params'; e.g. the rename call signs 'PUT:' + base +
	 * 'user-contracts/u1:' + timestamp + ':action=rename&custom_name=X&identifier=Y', with keys in
	 * sorted order.
	 */
	private static void addAuth(HttpURLConnection con, GBMethod method, String route, String params) {
		con.addRequestProperty("User-Agent", "Android");
		con.addRequestProperty("Gb-App", "BASE");
		if (isLogged()) {
			String timestamp = Utils.getTimestamp(Calendar.getInstance());
			String message = method.name() + ":" + base + route + ":" + timestamp + ":" + params;
            String hash = Auth.hashString(token, message, false);
			con.addRequestProperty("Gb-Identifier", GBUtils.getId());
			con.addRequestProperty("Gb-Timestamp", timestamp);
			con.addRequestProperty("Gb-Hash", hash);
		}
	}

	private static void addFormItem(OutputStream out, ArrayList<String> authParams, String interBoundary, String key, String item)
			throws Exception {
		// Null or empty values are sent and signed as the text 'null', so body and signature
		// agree.
		if (item == null || item.length() == 0)
			item = "null";
		out.write((interBoundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + item + "\r\n").getBytes());
		authParams.add(key + "=" + item);
	}

	/**
	 * If getConnection throws, con stays null and the empty catch absorbs the failed disconnect,
	 * leaving the original exception to propagate.
	 */
	public static byte[] rawData(GBMethod method, String route, HashMap<String, String> params, String contentType) throws Exception {
		HttpURLConnection con = null;
		try {
			con = getConnection(method, route, params, null, contentType);
			return readStream(con.getInputStream());
		} finally {
			try {
				con.disconnect();
			} catch (Exception e) { }
		}
	}

	/**
	 * Reads until read returns -1, copying up to 16 KB at a time.
	 */
	public static byte[] readStream(InputStream stream) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int count;
		do {
			count = stream.read(buffer, 0, buffer.length);
			if (count != -1)
				out.write(buffer, 0, count);
		} while (count != -1);
		out.flush();
		return out.toByteArray();
	}

	/**
	 * getConnection throws on status 300 or above, so this method either returns true or throws.
	 */
	public static boolean requestSuccess(GBMethod method, String route, HashMap<String, String> params) throws Exception {
		HttpURLConnection con = null;
		try {
			con = getConnection(method, route, params, null, null);
			return con.getResponseCode() < 300;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				con.disconnect();
			} catch (Exception e) { }
		}
	}

	/**
	 * Works like requestSuccess but also sends file parts, which follow the signed form fields.
	 */
	public static boolean uploadFiles(GBMethod method, String route, HashMap<String, String> params
			, HashMap<String, FileItem> files) throws Exception {
		HttpURLConnection con = null;
		try {
			con = getConnection(method, route, params, files, null);
			return con.getResponseCode() < 300;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				con.disconnect();
			} catch (Exception e) { }
		}
	}

	/**
	 * Decodes the body with the platform default charset before parsing.
	 */
	public static JSONObject requestObject(GBMethod method, String route, HashMap<String, String> params) throws Exception {
		return new JSONObject(new String(rawData(method, route, params, null)));
	}

	public static JSONArray requestArray(GBMethod method, String route, HashMap<String, String> params) throws Exception {
		return new JSONArray(new String(rawData(method, route, params, null)));
	}

	public enum GBMethod { GET, POST, PUT, DELETE }

}
