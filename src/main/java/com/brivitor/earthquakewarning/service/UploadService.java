/*
 * Shrinks a set of pictures into JPEG cache files and uploads them in one multipart POST while
 * showing foreground notification 3. onHandleIntent prepares the files and then calls upload.
 * Whenever upload returns 0 instead of a status, it asks getProgress which file index and byte
 * offset the server already holds and calls upload again from there. Each upload attempt records
 * its outcome in the survey row named by the id extra.
 */
package com.brivitor.earthquakewarning.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.SurveyHistoryActivity;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;

public class UploadService extends IntentService {

    public static final String UPLOAD_BASE_URL = "http://203.0.113.1:4000/";

    /**
     * Used both for the written body and for the precomputed Content-Length, so the two stay in
     * step only while they share this value.
     */
    private final String boundary;

    private NotificationCompat.Builder builder;

    public UploadService() {
        super("com.brivitor.earthquakewarning.service.UploadService");
        boundary = "---------------------------148986647114100676071428651376";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true).setAutoCancel(true)
                .setProgress(0, 0, true)
                .setContentText(getString(R.string.uploading))
                .setContentIntent(
                        PendingIntent.getActivity(this, 0,
                                new Intent(this, SurveyHistoryActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on a worker thread. onDestroy clears this
        // notification once the queue is empty.
        startForeground(3, builder.build());

        String cookie = intent.getStringExtra("cookie");

        String[] fileStrings = intent.getStringArrayExtra("files");

        File[] files = new File[fileStrings.length];

        int width = 480;
        int height = 800;

        // Picture i becomes i.dat in external cache and keeps its index even though the loop runs
        // from last to first. It is decoded with a 480×800 target and compressed at JPEG quality
        // 50. Any exception, such as a picture that fails to decode, leaves files[i] null.
        for (int i = fileStrings.length - 1; i > -1; i--) {
            Bitmap b = Util.decodeSampledBitmapFromFile(fileStrings[i], width, height);
            File sdFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), i + ".jpeg");
            File cacheFile = new File(getExternalCacheDir(), i + ".dat");

            try {
                if (cacheFile.exists()) {
                    cacheFile.delete();
                } else {
                    cacheFile.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(cacheFile);
                try {
                    b.compress(Bitmap.CompressFormat.JPEG, 50,
                            fos);
                } finally {
                    fos.close();
                }

                files[i] = cacheFile;
            } catch (Exception e) {
                continue;
            }
        }
        // a picture that could not be prepared is left out
        int ready = 0;
        // Compaction keeps the original order: [a, null, c] becomes [a, c] with ready = 2.
        for (File f : files) {
            if (f != null) {
                files[ready++] = f;
            }
        }
        files = Arrays.copyOf(files, ready);

        // Defaults to -1 when the extra is absent. It selects the survey row whose uploaded column
        // upload sets.
        long id = intent.getLongExtra("id", -1);

        try {
            int[] progress = {0, 0};
            int code;
            URL url = new URL(intent.getStringExtra("url"));
            // a failed upload is resumed from the position the server reports
            while ((code = upload((HttpURLConnection) url.openConnection(), files, progress[0],
                    progress[1], id, cookie)) == 0) {
                progress = getProgress((HttpURLConnection) url.openConnection(), cookie);
            }
        } catch (Exception e) {
            // Any exception, including one thrown while reading the server's progress reply, ends
            // the job.
            return;
        }
    }

    private int upload(HttpURLConnection conn, File[] files, int fileStart,
                       int uploadedByteCount, long id, String cookie) {
        int responseCode = 0;
        OutputStream os = null;
        InputStream is = null;

        try {
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Fixed-length streaming needs the exact body size before anything is written. It is
            // built from the remaining files' bytes and names, each part's header and trailing
            // CRLF, and the closing boundary, minus the bytes the server already has.
            int length = 0;
            for (int i = fileStart; i < files.length; i++) {
                // The header template below writes the name as "fileX", five characters, the same
                // length as "file" followed by a one-digit index.
                length += files[i].length();
                length += files[i].getName().getBytes().length;
            }
            // multipart overhead per file plus the closing boundary
            length += ("--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"fileX\"; filename=\"\"\r\nContent-Type: image/jpeg\r\n\r\n"
                    + "\r\n").length()
                    * (files.length - fileStart);
            length += ("--" + boundary + "--\r\n").length();
            // Example: resuming at fileStart 1 after 500 bytes takes 500 off the total, matching
            // the 500 bytes skipped from that file below.
            length -= uploadedByteCount;

            conn.setFixedLengthStreamingMode(length);

            if (cookie != null) {
                conn.addRequestProperty("Cookie", cookie);
            }
            conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            os = conn.getOutputStream();
            for (int i = fileStart; i < files.length; i++) {
                os.write(("--" + boundary
                        + "\r\n" + "Content-Disposition: form-data; name=\"file" + i
                        + "\"; filename=\"" + files[i].getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n")
                        .getBytes("UTF-8"));

                byte[] buf = new byte[4096];
                is = new FileInputStream(files[i]);
                // Only the first part written in a resumed attempt skips the bytes the server
                // already reported.
                if (i == fileStart) {
                    int n = uploadedByteCount;
                    while (n > 0) {
                        n -= is.skip(n);
                    }
                }
                int l;
                while ((l = is.read(buf)) != -1) {
                    os.write(buf, 0, l);
                }
                is.close();
                is = null;
                os.write("\r\n".getBytes());
            }

            os.write(("--" + boundary + "--\r\n")
                    .getBytes());
            // Reading the status sends the request, and responseCode keeps it for the finally
            // block.
            responseCode = conn.getResponseCode();
            os.close();

            // A completed request returns the server's code, which ends the loop in
            // onHandleIntent. After an exception the method falls through to return 0, which
            // starts another attempt.
            return conn.getResponseCode();
        } catch (Exception e) {
        } finally {
            // Runs on every attempt. After HTTP 200 the row is set to 2 and a success broadcast is
            // sent. Otherwise it is set to 0, including when no status came back.
            DatabaseManager manager = DatabaseManager.getInstance(this);
            SQLiteDatabase db = manager.openDatabase();
            ContentValues values = new ContentValues();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                values.put("uploaded", 2);
                sendBroadcast(new Intent(
                        "com.brivitor.ACTION_UPLOAD_SUCCESS"));
            } else {
                values.put("uploaded", 0);
            }
            db.update("survey", values, "_id = ?",
                    new String[]{String.valueOf(id)});
            manager.closeDatabase();
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return 0;
    }

    private int[] getProgress(HttpURLConnection conn, String cookie) {
        // The reply body is read as two whitespace-separated integers: the file index to restart
        // at and the bytes already received from that file.
        conn.setDoOutput(false);
        conn.addRequestProperty("Cookie", cookie);
        Scanner scanner = null;
        try {
            scanner = new Scanner(conn.getInputStream());
            return new int[]{scanner.nextInt(), scanner.nextInt()};
        } catch (IOException e) {
            // Only I/O errors return null. A body that is not two integers makes Scanner throw,
            // and onHandleIntent's catch then ends the job.
            return null;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            conn.disconnect();
        }
    }
}
