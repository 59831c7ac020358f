/*
 * Sends requests to the VMH API and returns either a success flag or the parsed JSON body.
 * getConnection sorts and URL-encodes the parameters and has Auth sign the resulting string. It
 * puts the parameters in the query string or in a multipart body, and throws VMHException on any
 * status of 300 or above. requestSuccess and requestObject call it and disconnect afterwards,
 * whether it succeeded or threw. The static subscribed flag is shared state that API.register
 * sets.
 */
package helpers;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

import vmh.models.FileItem;

public class VMHHTTP {

	/**
	 * API.register sets this to true after a successful registration.
	 */
	public static boolean subscribed;

	private static HttpURLConnection getConnection(String method, String route, HashMap<String, String> params
			, HashMap<String, ArrayList<FileItem>> files) throws Exception {
		// Keys are sorted so the signed parameter string has a fixed order regardless of HashMap
		// iteration. For example {b=2, a=1} is signed as "a=1&b=2".
		ArrayList<String> authParams = new ArrayList<String>();
		if (params != null)
			for (String key : new TreeSet<String>(params.keySet()))
				authParams.add(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key) == null ? "" : params.get(key), "UTF-8"));
		String query = TextUtils.join("&", authParams);
		// GET and DELETE carry their params in the query string, the others in a multipart body.
		boolean inUrl = method.equals("GET") || method.equals("DELETE");

		HttpURLConnection con = (HttpURLConnection) new URL(Utils.constants.api_vmh.getApi() + route
				+ (inUrl && query.length() > 0 ? "?" + query : "")).openConnection();
		try {
			// Uploads get 30 s to read. Everything else gets 10 s.
			con.setReadTimeout(files != null ? 30000 : 10000);
			con.setConnectTimeout(10000);
			con.setRequestMethod(method);
			con.addRequestProperty("Accept", "application/json; charset=utf-8");
			con.addRequestProperty("User-Agent", "Android");
			// The signature covers the encoded query string even when the parameters travel in the
			// multipart body below.
			Auth.getAuth().compute(con, query);

			// A body is written only when a POST or PUT has params or files; with neither, as in
			// refuseCookies, the request goes out with no body and no Content-Type.
			if (inUrl || (params == null && files == null)) {
				con.connect();
			} else {
				String Boundary = "---------------------------------------------vmh5k2s8d4f7g1h";
				String interBoundary = "--" + Boundary;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (params != null)
					for (String key : new TreeSet<String>(params.keySet()))
						out.write((interBoundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
								+ (params.get(key) == null ? "" : params.get(key)) + "\r\n").getBytes("UTF-8"));
				// Each file of a field goes as its own part under the field's name.
				if (files != null)
					for (Map.Entry<String, ArrayList<FileItem>> file : files.entrySet())
						for (FileItem fileItem : file.getValue()) {
							// The part header carries the field name, the file name and the file's
							// type; the raw bytes follow it, then a CRLF that ends the part.
							out.write((interBoundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
									+ fileItem.getFilename() + "\"\r\nContent-Type: " + fileItem.getFileType() + "\r\n\r\n").getBytes("UTF-8"));
							out.write(fileItem.getData());
							out.write("\r\n".getBytes());
						}
				// The final delimiter is the boundary followed by "--", which closes the multipart
				// body.
				out.write((interBoundary + "--").getBytes());
				byte[] bytes = out.toByteArray();
				out.close();

				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Boundary);
				// The whole body is built in memory first, so its exact length is known and the
				// request is sent with a fixed length rather than chunked.
				con.setFixedLengthStreamingMode(bytes.length);
				OutputStream outdata = con.getOutputStream();
				outdata.write(bytes);
				outdata.flush();
				outdata.close();
			}
			Log.i("VMH", "request " + method + ":" + route + " > " + con.getResponseCode() + " : " + con.getResponseMessage());
			// The exception carries the connection; API.zenCall reads the error code from its
			// body.
			if (con.getResponseCode() >= 300)
				throw new VMHException(con);
			return con;
		} catch (IOException e) {
			// On an IOException, any error body is printed for debugging and the exception is
			// rethrown unchanged.
			InputStream stream = con.getErrorStream();
			if (stream != null)
				System.out.println("\n\n " + con.getURL().toString() + " : " + new String(readStream(stream)));
			throw e;
		}
	}

	/**
	 * Reads in 16 KiB chunks until read returns -1, so an empty stream gives an empty array; the
	 * stream is not closed here.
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
	public static boolean requestSuccess(String method, String route, HashMap<String, String> params
			, HashMap<String, ArrayList<FileItem>> files) throws Exception {
		HttpURLConnection con = null;
		try {
			con = getConnection(method, route, params, files);
			return con.getResponseCode() < 300;
		} finally {
			try {
				// con is still null if getConnection threw; the empty catch swallows that
				// NullPointerException so the original exception propagates.
				con.disconnect();
			} catch (Exception e) { }
		}
	}

	public static JSONObject requestObject(String method, String route, HashMap<String, String> params
			, HashMap<String, ArrayList<FileItem>> files) throws Exception {
		HttpURLConnection con = null;
		try {
			con = getConnection(method, route, params, files);
			// The body is decoded as UTF-8 and must be a JSON object; an empty body or a JSON
			// array makes the constructor throw.
			return new JSONObject(new String(readStream(con.getInputStream()), "UTF-8"));
		} finally {
			try {
				con.disconnect();
			} catch (Exception e) { }
		}
	}

}
