/*
 * Runs the first step of registration or password recovery: the user enters a mobile number and
 * the captcha shown in an image, then submits both to the server. The mode comes from an intent
 * extra, where "fpw" selects password recovery and hides a container. FetchCaptchaTask downloads
 * the captcha image, keeps the session cookie from its response and hands it to RegisterActivity;
 * the submit task sends that cookie back with a form-encoded body. On status 200 the fragment adds
 * StepTwoFragment, passing the mode and the captcha, and removes itself; most other codes show a
 * message and load a new captcha. The typed number is saved to preferences on every change and
 * restored when the screen opens.
 */
package com.brivitor.earthquakewarning.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.RegisterActivity;
import com.brivitor.earthquakewarning.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class StepOneFragment extends SherlockFragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, TextWatcher {
    /**
     * Submit task, kept so onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Integer> task;
    private AsyncTask<Void, Void, Bitmap> sensorMapTask;
    private SharedPreferences pref;
    /**
     * The current captcha download; it is replaced whenever a new captcha is requested.
     */
    private FetchCaptchaTask fetchCaptchaTask;
    private Button button;
    private ImageView imageView;
    private EditText mobileView;
    private EditText captchaView;
    /**
     * Raw Set-Cookie header from the last captcha fetch; only the part before the first ';' is
     * sent back on submit.
     */
    private String cookie;
    /**
     * False while a submission is in flight; onCheckedChanged enables the button only when this is
     * true.
     */
    private boolean flag;
    /**
     * True unless the intent extra equals "fpw"; it chooses the title, the container's visibility
     * and the action sent to the server.
     */
    private boolean isRegister;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_step_one, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets isRegister, so it must run before anything that reads it.
        changeActionBarStyle();
        button = (Button) getView().findViewById(R.id.button_next);
        imageView = (ImageView) getView().findViewById(R.id.image);
        imageView.setOnClickListener(this);
        mobileView = (EditText) getView().findViewById(R.id.mobile);
        pref = Util.getPref(getActivity());
        // Restores the last typed number; the listener is added after setText, so restoring it
        // does not trigger another save.
        mobileView.setText(pref.getString("username", ""));
        mobileView.addTextChangedListener(this);
        captchaView = (EditText) getView().findViewById(R.id.captcha);
        // The first captcha is requested as soon as the views exist, which also obtains the cookie
        // the submit needs.
        fetchCaptchaTask = new FetchCaptchaTask();
        fetchCaptchaTask.execute();
        button.setOnClickListener(this);
        flag = true;
    }

    private void changeActionBarStyle() {
        getSherlockActivity().getSupportActionBar().setCustomView(
                LayoutInflater.from(getSherlockActivity()).inflate(
                        R.layout.title, null));
        getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSherlockActivity().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        TextView tv = (TextView) getSherlockActivity().findViewById(
                R.id.actionbar_title);
        // "fpw".equals also covers a missing extra: a null extra counts as registration.
        isRegister = !"fpw".equals(getActivity().getIntent()
                .getStringExtra(
                        "com.brivitor.earthquakewarning.RegisterActivity.action"));
        if (isRegister) {
            tv.setText(R.string.registration);
        } else {
            tv.setText(R.string.find_password);
            getView().findViewById(R.id.container).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The button is enabled only when checked and no submission is running.
        button.setEnabled(isChecked && flag);
    }

    public void onDestroy() {
        // Cancelling a pending AsyncTask keeps onPostExecute from running on this destroyed
        // fragment.
        if (task != null) {
            task.cancel(true);
        }
        if (fetchCaptchaTask != null) {
            fetchCaptchaTask.cancel(true);
        }
        if (sensorMapTask != null) {
            sensorMapTask.cancel(true);
        }
        super.onDestroy();
    }

    private class FetchCaptchaTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            // Clears the old answer, since a new image replaces the one it matched.
            captchaView.setText("");
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            HttpURLConnection conn = null;
            // The base URL comes from preferences, with Util.address of a built-in value as the
            // fallback; "image" is appended for the captcha.
            String urlString =
                    Util.getPref(getActivity()).getString(
                            "com.brivitor.PRE_KEY_REGISTER_URL",
                            Util.address("http://203.0.113.10:12001/reg/"));

            try {
                URL url = new URL(urlString + "image");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // The cookie is read from the response headers before the image body and shared
                // with RegisterActivity; the submit sends it back with the answer.
                cookie = conn.getHeaderField("Set-Cookie");
                ((RegisterActivity) getActivity()).setCookie(cookie);
                // decodeStream yields null for undecodable data, and any exception ends in the
                // null return below; onPostExecute shows a network-failure toast for both.
                return BitmapFactory.decodeStream(conn.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                imageView.setImageBitmap(result);
            } else {
                Util.showToast(getActivity(),
                        getString(R.string.network_failure));
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image:
            // Tapping the image cancels any running fetch and loads a new captcha.
            fetchCaptchaTask.cancel(true);
            fetchCaptchaTask = new FetchCaptchaTask();
            fetchCaptchaTask.execute();
            break;

        default:
            // Submits only when the number has exactly 11 characters and the captcha exactly 4;
            // otherwise a hint toast is shown.
            if (mobileView.getText().length() == 11
                    && captchaView.getText().length() == 4) {
                // The button stays disabled until onPostExecute, which re-enables it whatever the
                // result.
                flag = false;
                button.setEnabled(false);
                button.setText(getString(R.string.submiting));
                task = new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... params) {
                        HttpURLConnection conn = null;
                        String urlString =
                                Util.getPref(getActivity()).getString(
                                        "com.brivitor.PRE_KEY_REGISTER_URL",
                                        Util.address("http://203.0.113.10:12001/reg/"));

                        try {
                            URL url = new URL(urlString + "captcha");

                            conn = (HttpURLConnection) url.openConnection();
                            conn.setDoOutput(true);
                            conn.setConnectTimeout(10000);
                            conn.setReadTimeout(10000);
                            // Keeps only the name=value pair before the first ';', dropping cookie
                            // attributes. Example: "sid=abc; Path=/" is sent as "sid=abc".
                            conn.addRequestProperty("Cookie",
                                    cookie.substring(0, cookie.indexOf(";")));

                            StringBuilder sb = new StringBuilder();

                            // Body shape: mobile=...&udid=...&captcha=...&action=reg or
                            // fpwd&version=versionCode; only the device id is URL-encoded.
                            sb.append("mobile=");
                            String mobile = mobileView.getText().toString();

                            ((RegisterActivity) getActivity()).setUsername(mobile);
                            sb.append(mobile);

                            sb.append("&udid=").append(
                                    URLEncoder.encode(
                                            Util.getIMEI(getActivity()),
                                            "UTF-8"));

                            sb.append("&captcha=").append(
                                    captchaView.getText().toString());
                            sb.append("&action=");
                            if (isRegister) {
                                sb.append("reg&version=");
                            } else {
                                sb.append("fpwd&version=");
                            }
                            sb.append(getActivity().getPackageManager()
                                    .getPackageInfo(
                                            getActivity().getPackageName(), 0).versionCode);
                            Log.d("sss", sb.toString());
                            conn.getOutputStream().write(
                                    sb.toString().getBytes("UTF-8"));
                            // Writing a body with doOutput set makes HttpURLConnection send a
                            // POST; the status code is the task's result.
                            return conn.getResponseCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                        // A null result means the request failed with an exception; onPostExecute
                        // shows a network-failure toast.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // Button and flag are restored before the result is handled, so the user
                        // can submit again after any outcome.
                        flag = true;
                        button.setEnabled(true);
                        button.setText(getString(R.string.next));
                        if (result == null) {
                            Util.showToast(getActivity(),
                                    getString(R.string.network_failure));
                        } else {
                            switch (result) {
                            case 200:
                                Util.showToast(getActivity(),
                                        getString(R.string.message_sent));
                                // StepTwoFragment receives the mode and the captcha; adding it and
                                // removing this fragment happen in one transaction.
                                FragmentTransaction trx = null;
                                trx =
                                        getSherlockActivity()
                                                .getSupportFragmentManager()
                                                .beginTransaction();
                                Fragment fragment = new StepTwoFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isRegister", isRegister);
                                bundle.putString("captcha", captchaView.getText()
                                        .toString());
                                fragment.setArguments(bundle);
                                trx.add(R.id.container, fragment, "pagers");
                                trx.remove(StepOneFragment.this);
                                trx.commit();
                                // The soft keyboard is hidden only in registration mode.
                                if (isRegister) {
                                    View v =
                                            getActivity().getCurrentFocus();
                                    if (v != null) {
                                        ((InputMethodManager) getActivity()
                                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                                .hideSoftInputFromWindow(
                                                        v.getWindowToken(),
                                                        0);
                                    }
                                }
                                break;
                            // Each listed error code shows its message and loads a fresh captcha,
                            // whose onPreExecute also clears the captcha field.
                            case 420:
                                Util.showToast(getActivity(),
                                        getString(R.string.session_expired));
                                fetchCaptchaTask = new FetchCaptchaTask();
                                fetchCaptchaTask.execute();
                                break;
                            case 422:
                                Util.showToast(getActivity(),
                                        getString(R.string.invalid_mobile));
                                fetchCaptchaTask = new FetchCaptchaTask();
                                fetchCaptchaTask.execute();
                                break;
                            case 423:
                                Util.showToast(getActivity(), getString(R.string.version_obsolete_hint), Toast.LENGTH_LONG);
                                fetchCaptchaTask = new FetchCaptchaTask();
                                fetchCaptchaTask.execute();
                                break;
                            case 426:
                                Util.showToast(getActivity(), getString(R.string.captcha_fail));
                                fetchCaptchaTask = new FetchCaptchaTask();
                                fetchCaptchaTask.execute();
                                break;
                            case 427:
                                Util.showToast(getActivity(),
                                        getString(R.string.user_already_exists));
                                fetchCaptchaTask = new FetchCaptchaTask();
                                fetchCaptchaTask.execute();
                                break;
                            case 428:
                                Util.showToast(getActivity(),
                                        getString(R.string.no_such_user));
                                fetchCaptchaTask = new FetchCaptchaTask();
                                fetchCaptchaTask.execute();
                                break;
                            case 429:
                                Util.showToast(getActivity(),
                                        R.string.sms_error);
                                fetchCaptchaTask = new FetchCaptchaTask();
                                fetchCaptchaTask.execute();
                                break;
                            // 437 shows its hint but keeps the current captcha and the typed
                            // answer.
                            case 437:
                                Util.showToast(getActivity(),
                                        getString(R.string.code_request_hint));
                                break;
                            // Any other code gets a generic message and a new captcha.
                            default:
                                Util.showToast(getActivity(),
                                        getString(R.string.unknown_error));
                                fetchCaptchaTask = new FetchCaptchaTask();
                                fetchCaptchaTask.execute();
                            }
                        }
                    }
                }.execute();
            } else {
                // For example a 10-digit number or a 5-character captcha ends here.
                Util.showToast(getActivity(), R.string.captcha_validation_hint);
            }
            break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change commits the whole text under "username", so the last typed number survives
        // leaving the screen.
        pref.edit().putString("username", s.toString()).commit();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
