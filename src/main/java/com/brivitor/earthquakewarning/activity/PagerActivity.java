/*
 * Guide screen that downloads text entries from the registration server and builds a paged
 * tutorial from them. MetaDataTask sends a GET for register?action=meta and reads the "txt" array
 * of the JSON response. When the status is 200, onPostExecute installs a PagerAdapter with five
 * picture pages followed by one PagerThreeFragment per text entry. Otherwise it shows a
 * network-failure toast. The progress views are hidden in both cases, and the task is kept so
 * onDestroy can cancel it.
 */
package com.brivitor.earthquakewarning.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.fragment.PagerThreeFragment;
import com.brivitor.earthquakewarning.util.PagerAdapter;
import com.brivitor.earthquakewarning.util.Util;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagerActivity extends BaseFragmentActivity {
    private ViewPager pager;
    private View progressView;
    private View progressHint;
    private CirclePageIndicator indicator;
    /**
     * Kept so onDestroy can cancel the download; a cancelled task skips onPostExecute and so never
     * touches the pager.
     */
    private AsyncTask<Void, Void, Integer> task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        pager = (ViewPager) findViewById(R.id.pager);
        progressView = findViewById(R.id.progress_bar);
        progressHint=findViewById(R.id.progress_hint);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        getSupportActionBar().setTitle(R.string.guide);
        task = new MetaDataTask().execute();
    }
    
    @Override
    protected void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    private class MetaDataTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Both fields are filled in doInBackground and read in onPostExecute, which AsyncTask runs
         * after the background work has finished.
         */
        private int picCount;
        private String[] texts;

        @Override
        protected Integer doInBackground(Void... params) {
            HttpURLConnection conn = null;
            String urlString = Util
                    .getPref(PagerActivity.this)
                    .getString("com.brivitor.PRE_KEY_REGISTER_URL",
                            Util.address("http://203.0.113.10:12001/reg/"));
            try {
                URL url = new URL(urlString + "register?action=meta");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                StringWriter writer = new StringWriter();
                // The whole body is read as UTF-8; an error status or malformed JSON throws, so
                // the task returns null.
                IOUtils.copy(conn.getInputStream(), writer, "UTF-8");
                final JSONObject root = new JSONObject(writer.toString());

                // The number of picture pages is fixed at five and does not depend on the
                // response.
                picCount = 5;
                JSONArray array = root.getJSONArray("txt");
                texts = new String[array.length()];
                // The loop copies every entry to the same index, just walking from the end.
                for (int i = texts.length - 1; i > -1; i--) {
                    texts[i] = array.getString(i);
                }

                // The status is read only after parsing succeeds, so a 200 response without a
                // "txt" array still ends in the failure path.
                return conn.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if ((result != null) && result.equals(HttpURLConnection.HTTP_OK)) {
                progressView.setVisibility(View.INVISIBLE);
                progressHint.setVisibility(View.INVISIBLE);
                pager.setAdapter(new PagerAdapter(
                        getSupportFragmentManager(), picCount, texts) {
                    @Override
                    public int getCount() {
                        // Picture pages come first and text pages follow; for example, 3 text
                        // entries give 8 pages, indices 0 to 4 from the superclass and 5 to 7 from
                        // texts[0] to texts[2].
                        return picCount + texts.length;
                    }
                    
                    @Override
                    public Fragment getItem(int i) {
                        Fragment fragment;
                        if (i < picCount) {
                            fragment = super.getItem(i);
                        } else {
                            fragment = new PagerThreeFragment();
                            Bundle bundle = new Bundle();
                            // Each text entry is itself a JSON string with a "content" field; if
                            // it cannot be parsed, the fragment gets a bundle without "text".
                            try {
                                bundle.putString(
                                        "text",
                                        new JSONObject(
                                                texts[i - picCount])
                                                .getString("content"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            fragment.setArguments(bundle);
                        }
                        return fragment;

                    }

                });
                // Keeps up to 20 pages on each side of the current one alive, so pages are not
                // rebuilt while swiping back and forth.
                pager.setOffscreenPageLimit(20);
                // Bound after setAdapter because the indicator reads its page count from the
                // pager's adapter.
                indicator.setViewPager(pager);
            } else {
                progressView.setVisibility(View.INVISIBLE);
                progressHint.setVisibility(View.INVISIBLE);
                Util.showToast(PagerActivity.this, R.string.network_failure);
            }
        }
    }

}
