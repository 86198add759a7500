/*
 * Downloads an app update in a foreground service and hands it to the system installer. onCreate
 * builds one notification that onStartCommand posts as foreground notification 2. A single
 * AsyncTask, held in task so that further start requests are ignored while it runs, fetches the
 * URL from EXTRA_KEY_URL with the installed versionCode appended, streams the body into a cache
 * file while publishing progress, and opens the installer only if isSignedLikeThisApp accepts the
 * file. onPostExecute swaps in a failure or no-update message when needed, clears task and stops
 * the service, and onDestroy removes the foreground notification.
 */
package com.brivitor.earthquakewarning.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.MainTabActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

public class UpdateService extends Service {
    /**
     * Shared by onCreate, onProgressUpdate and every startForeground call, so each progress change
     * re-posts the same notification under id 2.
     */
    private NotificationCompat.Builder builder;

    public static final String EXTRA_KEY_URL = "com.brivitor.earthquakewarning.UpdateService.URL";
    public static final String EXTRA_KEY_VERSION = "com.brivitor.earthquakewarning.UpdateService.VERSION";

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification starts as an indeterminate bar with the checking text, and
        // onProgressUpdate changes it once a body arrives. Tapping it opens the main tab activity
        // with the from-notification extra set and CLEAR_TOP, which drops activities stacked above
        // it.
        builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setAutoCancel(true)
                .setProgress(0, 0, true)
                .setContentText(getString(R.string.checking_for_updates))
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainTabActivity.class)
                                .putExtra(
                                        "com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION",
                                        true)
                                .addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT)
                );
    }

    /**
     * Non-null exactly while a check runs. It is set in onStartCommand and cleared in
     * onPostExecute, both on the main thread, which allows at most one download at a time.
     */
    private AsyncTask<String, Integer, Integer> task;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts the service. With no task running there
        // is nothing to resume, so the service stops, and START_NOT_STICKY asks the system not to
        // restart it again.
        if (intent == null) {
            if (task == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        if (task == null) {
            startForeground(2, builder.build());

            task = new AsyncTask<String, Integer, Integer>() {
                // Written on the background thread. totalLength is the server's Content-Length,
                // which is -1 when unknown, and length counts the bytes written so far.
                private int totalLength;
                private int length;
                private File file;

                @Override
                protected Integer doInBackground(String... params) {
                    URL url;
                    HttpURLConnection connection = null;
                    BufferedInputStream bis = null;
                    FileOutputStream fos = null;
                    try {
                        // The installed versionCode goes out as a query parameter, so the server
                        // decides whether a newer build exists. Any status other than 200 is
                        // reported back as "no update".
                        url = new URL(params[0]
                                + "?version="
                                + getPackageManager()
                                .getPackageInfo(getPackageName(), 0).versionCode);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(10 * 1000);
                        connection.setReadTimeout(10 * 1000);
                        switch (connection.getResponseCode()) {
                            case HttpURLConnection.HTTP_OK:
                                totalLength = connection.getContentLength();
                                length = 0;
                                // Reporting 0 bytes first makes onProgressUpdate switch the text
                                // to downloading.
                                publishProgress(totalLength, 0);

                                // The APK goes to external cache when storage is mounted,
                                // otherwise to internal cache. A file left from an earlier run is
                                // deleted, so the new download starts empty.
                                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                    File cache = getExternalCacheDir();
                                    file = new File(cache, "com.brivitor.earthquakewarning.apk");
                                } else {
                                    file = new File(getCacheDir(), "com.brivitor.earthquakewarning.apk");
                                }
                                if (file.exists()) {
                                    file.delete();
                                }
                                fos = new FileOutputStream(file);

                                bis = new BufferedInputStream(connection.getInputStream());
                                byte[] buf = new byte[1024];
                                int len;
                                // Progress is published after every read of up to 1024 bytes. For
                                // a 2048-byte body the bar shows 0, 1024 and then 2048 of 2048.
                                while ((len = bis.read(buf)) > -1) {
                                    fos.write(buf, 0, len);
                                    length += len;
                                    publishProgress(totalLength, length);
                                }
                                // The stream is closed before the signature check so the package
                                // manager parses a complete archive; the finally block closes it
                                // again quietly.
                                fos.close();

                                // A file whose package name or signatures differ from this app's
                                // is deleted and reported as null, which shows the retry-later
                                // message.
                                if (!isSignedLikeThisApp(file)) {
                                    file.delete();
                                    return null;
                                }

                                // NEW_TASK is needed because a service is not an activity. No
                                // message is posted on success; notification 2 goes away when
                                // onDestroy stops foreground.
                                startActivity(new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(
                                                Uri.fromFile(file),
                                                "application/vnd.android.package-archive")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                return HttpURLConnection.HTTP_OK;
                            default:
                                return connection.getResponseCode();
                        }
                    } catch (Exception e) {
                        // Any exception, such as an I/O error or a missing package entry, yields
                        // null.
                        e.printStackTrace();
                        return null;
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                        if (bis != null) {
                            IOUtils.closeQuietly(bis);
                        }
                        if (fos != null) {
                            IOUtils.closeQuietly(fos);
                        }
                    }
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    if (values[1] == 0) {
                        builder.setContentText(getString(R.string.downloading_updates));
                    }
                    // values[0] is the total and values[1] the bytes so far. The bar stays
                    // indeterminate when the total is 0 or -1.
                    builder.setProgress(values[0], values[1], values[0] <= 0);
                    startForeground(2, builder.build());
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // null means any failure, a non-200 code means no update was offered, and 200
                    // means the installer has already started, so nothing is posted.
                    if (result == null) {
                        // The ongoing notification is removed first and a dismissible one is
                        // posted under the same id 2, so the final message replaces the progress
                        // bar.
                        stopForeground(true);
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                                2,
                                new NotificationCompat.Builder(UpdateService.this)
                                        .setSmallIcon(R.drawable.icon)
                                        .setContentTitle(getString(R.string.app_name))
                                        .setAutoCancel(true)
                                        .setContentIntent(
                                                PendingIntent.getActivity(
                                                        UpdateService.this,
                                                        0,
                                                        new Intent(UpdateService.this, MainTabActivity.class)
                                                                .putExtra("com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION", true)
                                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                                        PendingIntent.FLAG_UPDATE_CURRENT))
                                        .setContentText(getString(R.string.network_failure_retry_later)).build()
                        );
                    } else if (!result.equals(HttpURLConnection.HTTP_OK)) {
                        stopForeground(true);
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                                2,
                                new NotificationCompat.Builder(UpdateService.this)
                                        .setSmallIcon(R.drawable.icon)
                                        .setContentTitle(getString(R.string.app_name))
                                        .setAutoCancel(true)
                                        .setContentIntent(PendingIntent.getActivity(
                                                UpdateService.this, 0,
                                                new Intent(UpdateService.this, MainTabActivity.class)
                                                        .putExtra("com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION", true)
                                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                                PendingIntent.FLAG_UPDATE_CURRENT))
                                        .setContentText(getString(R.string.no_update_found)).build()
                        );
                    }
                    // Clearing task before stopSelf lets a later start request begin a fresh
                    // check.
                    task = null;
                    stopSelf();
                }
            };
            task.execute(
                    intent.getStringExtra(EXTRA_KEY_URL),
                    intent.getStringExtra(EXTRA_KEY_VERSION));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        // Reads the package name and signing certificates directly from the downloaded archive;
        // null means the file could not be parsed as a package.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so the count and order of certificates
            // must match those of the installed app.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
