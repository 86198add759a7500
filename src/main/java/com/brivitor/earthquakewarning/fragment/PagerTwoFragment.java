/*
 * Shows one of five bundled registration images, chosen by the pageNumber argument, with the
 * progress views hidden. Two background tasks are also defined, and they share the task field.
 * When run, FetchCaptchaTask requests the image for a page from the register URL. TimeoutTask
 * sleeps ten seconds, then cancels a still-pending fetch and shows the bundled image instead.
 * onDestroy cancels both tasks through their fields.
 */
package com.brivitor.earthquakewarning.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;

public class PagerTwoFragment extends Fragment {

    private AsyncTask<Integer, Void, Bitmap> task;

    /**
     * Indexed directly by page number, so valid pages are 0 to 4; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] drawableIDs = new int[] { R.drawable.register_page_one, R.drawable.register_page_two,
            R.drawable.register_page_three, R.drawable.register_page_four, R.drawable.register_page_five };

    private View progressView;
    private View progressHint;
    private ImageView imageView;
    private TextView image_hint;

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
        // getInt yields 0, the first image, when the key is absent from the arguments.
        int pageNumber = getArguments().getInt("pageNumber");
        showNativePicture(pageNumber);
    }

    @Override
    public void onDestroy() {
        // Cancelling both keeps their onPostExecute methods from touching views after the fragment
        // is destroyed.
        if (task != null)
            task.cancel(true);
        if (timeoutTask != null)
            timeoutTask.cancel(true);
        super.onDestroy();
    }

    private void showNativePicture(int pageNumber) {
        progressView.setVisibility(View.INVISIBLE);
        progressHint.setVisibility(View.INVISIBLE);
        imageView.setImageDrawable(getResources().getDrawable(drawableIDs[pageNumber]));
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
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                return BitmapFactory.decodeStream(conn.getInputStream());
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
                imageView.setImageDrawable(getResources().getDrawable(drawableIDs[pageNumber]));
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
            image_hint.setVisibility(View.VISIBLE);
            // Clearing task tells TimeoutTask that the fetch has ended, so it leaves the displayed
            // image alone.
            task = null;
        }
    }

    /**
     * Held in a field so onDestroy can cancel a pending sleep.
     */
    private TimeoutTask timeoutTask;

    private class TimeoutTask extends AsyncTask<Integer, Void, Void> {

        private int pageNumber;

        @Override
        protected Void doInBackground(Integer... params) {
            pageNumber = params[0];
            // The fetch's connect and read timeouts are ten seconds each, so this wait can end
            // before a slow fetch gives up.
            SystemClock.sleep(10000);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // task is non-null only while a fetch is pending. Cancelling it means that fetch's
            // onPostExecute never runs, and the bundled image for the page is shown in its place.
            if (task != null) {
                task.cancel(true);
                task = null;
                progressView.setVisibility(View.INVISIBLE);
                progressHint.setVisibility(View.INVISIBLE);
                imageView.setImageDrawable(getResources().getDrawable(drawableIDs[pageNumber]));
            }
        }
    }
}
