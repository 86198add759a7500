/*
 * Shows a registration image, preferring a copy cached on external storage and otherwise a bundled
 * drawable. It downloads page 2 of that image until one attempt has finished. On creation it first
 * shows whatever is cached, then, unless the PREF_KEY_IS_LOADED preference is set, starts
 * FetchCaptchaTask. The task saves a decoded download to the cache path from its background
 * thread; back on the UI thread it displays the result and sets the preference. Tapping the image
 * hands the cached file to an external image viewer.
 */
package com.brivitor.earthquakewarning.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class PagerMapFragment extends Fragment {

    /**
     * Set while a download is pending and cleared in onPostExecute, so onDestroy cancels only a
     * live task.
     */
    private AsyncTask<Integer, Void, Bitmap> task;
    private View progressView;
    private View progressHint;
    private ImageView imageView;
    private TextView image_hint;

    /**
     * The cache directory that saveBitmap creates, not the image file itself.
     */
    private File file;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_two, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageView = (ImageView) getView().findViewById(R.id.image);
        progressView = getView().findViewById(R.id.progress_bar);
        progressHint = getView().findViewById(R.id.progress_hint);
        image_hint = (TextView) getView().findViewById(R.id.image_hint);

        file = new File(Environment.getExternalStorageDirectory() + "/ICL/eewc/");
        showBitmap();
        // The flag is written after any finished attempt, successful or not, so a failed download
        // is not retried on later visits.
        boolean isLoaded = Util.getPref(getActivity()).getBoolean("PREF_KEY_IS_LOADED", false);
        if (!isLoaded) {
            // The argument 2 becomes the page query parameter of the request.
            task = new FetchCaptchaTask().execute(2);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (file.exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri mUri = Uri.parse("file://" + Environment.getExternalStorageDirectory()
                            + "/ICL/eewc/register_page_three.png");
                    intent.setDataAndType(mUri, "image/*");
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the download, and a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so no views are touched after destruction.
        if (task != null)
            task.cancel(true);
        super.onDestroy();
    }

    /**
     * Called from doInBackground, so it runs off the UI thread. It writes nothing when external
     * storage is not mounted; otherwise it encodes the bitmap as JPEG at quality 100 under the
     * cache file name, overwriting any earlier copy.
     */
    public void saveBitmap(Bitmap bm) throws IOException {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // mkdirs creates both the ICL and eewc levels as needed.
            if (!file.exists())
                file.mkdirs();
            File captureFile = new File(Environment.getExternalStorageDirectory()
                    + "/ICL/eewc/register_page_three.png");
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(captureFile));
            try {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            } finally {
                // Closing in finally releases the stream even if compress or flush throws; the
                // IOException still reaches the caller.
                bos.close();
            }
        } else
            Util.showToast(getActivity(), R.string.sdcard_missing);
    }

    private void showBitmap() {
        progressView.setVisibility(View.INVISIBLE);
        progressHint.setVisibility(View.INVISIBLE);
        // decodeFile returns null when the file is missing or cannot be decoded, which selects the
        // bundled drawable.
        Bitmap captureBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
                + "/ICL/eewc/register_page_three.png");
        if (captureBitmap != null) {
            imageView.setClickable(true);
            imageView.setImageBitmap(captureBitmap);
        } else
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.register_page_three));
    }

    private class FetchCaptchaTask extends AsyncTask<Integer, Void, Bitmap> {

        private int pageNumber;

        @Override
        protected Bitmap doInBackground(Integer... params) {
            pageNumber = params[0];
            HttpURLConnection conn = null;
            // A register URL saved in preferences takes precedence over the default passed through
            // Util.address; the request path is appended directly after it.
            String urlString = Util.getPref(getActivity()).getString("com.brivitor.PRE_KEY_REGISTER_URL",
                    Util.address("http://203.0.113.10:12001/reg/"));
            try {
                URL url = new URL(urlString + "register?action=pic&page=" + pageNumber);
                conn = (HttpURLConnection) url.openConnection();
                // Ten seconds each for connecting and reading puts a bound on a stalled request.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                Bitmap result = BitmapFactory.decodeStream(conn.getInputStream());
                // A null result, from a body that does not decode, skips saving and leads to the
                // bundled drawable being shown.
                if (result != null)
                    saveBitmap(result);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            progressView.setVisibility(View.INVISIBLE);
            progressHint.setVisibility(View.INVISIBLE);
            if (result != null)
                imageView.setImageBitmap(result);
            else
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.register_page_three));
            image_hint.setVisibility(View.VISIBLE);
            // Written synchronously with commit, whatever the result was.
            Util.getPref(getActivity()).edit().putBoolean("PREF_KEY_IS_LOADED", true).commit();
            task = null;
        }

    }

}
