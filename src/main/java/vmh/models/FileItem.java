/*
 * Turns an Intent's data URI into an attachment. The constructor copies the content into memory,
 * records its MIME type and picks a thumbnail. getFileType and getFilename derive missing values
 * lazily and cache them in fields, so later calls reuse the first result. The field initializers
 * at the bottom run before the constructor body, so every field starts as null.
 */
package vmh.models;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.teltaro.core.R;

import helpers.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class FileItem {

    /*
     * Reads the data of the file the intent points to and picks a thumbnail
     */
    public FileItem(Intent intent) {

        // The URI comes from the intent and must be non-null, because each later step reads
        // through it.
        uri       = intent.getData();
        fileType  = Utils.app.getContentResolver().getType(uri);

        final ContentResolver cr = Utils.app.getContentResolver();
        try {
            final InputStream is = cr.openInputStream(uri);
            final ByteArrayOutputStream bioStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int read;
            // Copies the stream in 1024-byte chunks until read returns -1, so the whole file ends
            // up in memory.
            while((read = is.read(buffer)) != -1){
                bioStream.write(buffer, 0, read);
            }
            is.close();

            data = bioStream.toByteArray();

            /*
             * Resolve Intent filters
             */
            final String resolvedType = intent.resolveType(cr);
            /*
             * Try to load the media as thumbnail
             */
            if (resolvedType != null && resolvedType.startsWith("image/")) {

                try {
                    // An OutOfMemoryError while decoding is caught and leaves thumbnail null, so
                    // the default icon below is used.
                    thumbnail = (data == null) ? null : new BitmapDrawable(Utils.app.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
                } catch(OutOfMemoryError e) {
                    e.printStackTrace();
                }

            } else {
                final List<ResolveInfo> attachmentInfos = Utils.app.getPackageManager().queryIntentActivities(
                        intent,
                        0);

                // Each matching activity overwrites the thumbnail, so the icon of the last one
                // listed is kept.
                for (ResolveInfo rInfo : attachmentInfos)
                    thumbnail = rInfo.loadIcon(Utils.app.getPackageManager());

            }

            if (thumbnail == null) {
                thumbnail = Utils.app.getResources().getDrawable(R.drawable.document_default);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * get the filedata as byte array
     */
    public byte[] getData() {
        return data;
    }

    /*
     * get the thumbnail of this file
     */
    public Drawable getThumbnail() {
        return thumbnail;
    }

    /**
     * Guesses the type from the text after the last dot when none is known. For example
     * "report.pdf" looks up "pdf". It falls back to "application/octet-stream".
     */
    public String getFileType() {
        if(fileType == null && fileName != null && fileName.lastIndexOf('.') != -1) {
            fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1));
        }
        return fileType == null ? "application/octet-stream" : fileType;
    }

    public boolean hasFileName() {
        return fileName != null;
    }

    /**
     * A "file" URI gives its last path segment, and a "content" URI gives the TITLE column of the
     * first row. Without a name it uses "file".
     */
    public String getFilename() {
        if(fileName != null) return fileName;
        if(uri == null) return null;

        final String scheme = uri.getScheme();
        final String[] cols = {MediaStore.MediaColumns.TITLE};

        if (scheme.equals("file")) {
            fileName = uri.getLastPathSegment();
        } else  if (scheme.equals("content")) {
            final Cursor c = Utils.app.getContentResolver().query(uri, cols, null, null, null);
            if((c != null) && !(c.getCount() == 0)) {
                final int titleIndex = c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE);
                c.moveToFirst();
                fileName = c.getString(titleIndex);

            }
            if (c != null) c.close();
        }
        if(fileName == null) {
            fileName = "file";
            Log.e("VMH", "Filename not found for "+uri.getPath());
        }
        // A name without a dot gets the extension MimeTypeMap maps to the URI's type. For example
        // a title "photo" with a JPEG type gains that extension.
        if(fileName != null && fileType != null && fileName.indexOf('.') == -1) {
            final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(Utils.app.getContentResolver().getType(uri));
            if(extension != null) {
                fileName += "."+extension;
            }
        }
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private byte[] data = null;
    private Drawable thumbnail = null;
    private Uri uri = null;
    private String fileName = null;
    private String fileType = null;
}
