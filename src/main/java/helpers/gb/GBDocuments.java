/*
 * Caches downloaded documents on disk and opens them. downloadFile fetches a document's bytes
 * through GBHTTP on a worker thread, writes them to the path getFile derives, then calls openFile
 * on the UI thread. openFile hands PDFs to an optional callback and other types to an ACTION_VIEW
 * intent.
 */
package helpers.gb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import helpers.Utils;
import helpers.gb.GBHTTP.GBMethod;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class GBDocuments {

	/**
	 * Builds '<id>_<name>' inside the external cache, falling back to the internal cache; e.g. id
	 * 7 and name 'a.pdf' give '7_a.pdf'. Returns null when no cache directory exists or when the
	 * canonical path leaves the cache directory, as a name containing '../' would.
	 */
	public static File getFile(JSONObject document) {
		String filename = document.optString("id") + "_" + document.optString("name");
		File cacheDir = Utils.app.getExternalCacheDir();
		if (cacheDir == null)
			cacheDir = Utils.app.getCacheDir();
		if (cacheDir == null)
			return null;
		File target = new File(cacheDir, filename);
		try {
			String basePath = cacheDir.getCanonicalPath() + File.separator;
			if (!target.getCanonicalPath().startsWith(basePath))
				return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return target;
	}

	public static boolean isFilePresent(JSONObject document) {
		File file = getFile(document);
		return file != null && file.exists();
	}

	public static void openFile(Activity activity, JSONObject document, Runnable ifPDF) {
		if (!isFilePresent(document))
			Utils.alert(activity, "Erreur", "Le fichier souhaité est introuvable !", null);
		else {
			// A PDF goes to ifPDF when one is given; without ifPDF a PDF is opened by intent like
			// any other type.
			String type = document.optJSONObject("file").optString("type");
			if (type.equals("application/pdf") && ifPDF != null)
				ifPDF.run();
			else {
				File file = getFile(document);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// setType alone would clear the data URI, so both are set together
				intent.setDataAndType(Uri.fromFile(file), type);
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Utils.alert(activity, "Erreur", "Aucune application ne permet d'ouvrir ce fichier !", null);
				}
			}
		}
	}

	public static void downloadFile(final Activity activity, final JSONObject document, final Runnable ifPDF) {
		// file is null when getFile rejects the name; writing to it then throws and the error
		// alert is shown.
		final File file = getFile(document);
		final ProgressDialog progress = ProgressDialog.show(activity, "", "Téléchargement en cours...");
		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					String href = document.optJSONObject("file").optString("href");
					String route = href.split("/")[href.split("/").length - 2];
					route = "user-documents/" + route + "/file";
					String type = document.optJSONObject("file").optString("type");
					byte[] data = GBHTTP.rawData(GBMethod.GET, route, null, type);
					file.deleteOnExit();
					// Any earlier copy is removed so the new bytes fully replace it.
					if (file.exists())
						file.delete();
					FileOutputStream out = new FileOutputStream(file);
					ByteArrayInputStream input = new ByteArrayInputStream(data);
					byte[] buffer = new byte[32768];
					int count = 0;
					try {
						do {
							count = input.read(buffer);
							if (count > 0)
								out.write(buffer, 0, count);
						} while (count > 0);
					} finally {
						out.close();
					}
					input.close();
					// Made readable by all so the external viewer launched by openFile can read
					// it.
					file.setReadable(true, false);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.dismiss();
							System.out.println("Opening file : " + Uri.fromFile(file).getPath());
							openFile(activity, document, ifPDF);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.dismiss();
							Utils.alert(activity, "Erreur", "Impossible de récupérer le fichier !", null);
						}
					});
				}
			}
		};
		// Cancelling the progress dialog interrupts the worker thread.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				thread.interrupt();
			}
		});
		thread.start();
	}

}
