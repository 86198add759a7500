/*
 * Steps through a sequence of agreement or notice pages, one instance per page. Each page is built
 * from the JSON string at position page - 1 of the texts array passed in the arguments. A page
 * whose type is 0 gets next and cancel buttons; next first shows a countdown from 10 and then
 * switches to the agree label when the count reaches zero. Any other type shows a single OK button
 * instead. Next and OK both add a fragment for the following page, or StepTwoFragment after the
 * last page, to R.id.container and remove the current page in the same transaction. Cancel asks
 * for confirmation before finishing the activity.
 */
package com.brivitor.earthquakewarning.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PagerOneFragment extends SherlockFragment implements View.OnClickListener {

    /**
     * Pages whose JSON type equals this value must wait out the countdown.
     */
    private static final int TYPE_REQUIRE_AGREEMENT = 0;

    private int page;
    private String[] texts;
    /**
     * Stays 0 if parsing fails, so a malformed page is treated as needing agreement.
     */
    private int type;

    /**
     * Set only on agreement pages. resetTimer checks it because buttonNext is assigned only on
     * those pages.
     */
    private boolean needTimer;
    private CountDownTimer timer;
    /**
     * Length of the countdown in seconds; it is static, so all instances share it.
     */
    private static int TIME_IN_SECONDS_BEFORE_PROCEED = 10;
    /**
     * Seconds still to show; each timer tick decrements it.
     */
    private int count;
    private Button buttonNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_one, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // page is 1-based: page 1 reads texts[0], and page == texts.length marks the last page.
        page = getArguments().getInt("page");
        texts = getArguments().getStringArray("texts");
        try {
            JSONObject root = new JSONObject(texts[page - 1]);
            ((TextView) getView().findViewById(R.id.text)).setText(Html.fromHtml(root.getString("content")));
            type = root.getInt("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type == TYPE_REQUIRE_AGREEMENT) {
            needTimer = true;
            getView().findViewById(R.id.button_next).setOnClickListener(this);
            getView().findViewById(R.id.button_cancel).setOnClickListener(this);
            // Cancels any timer left from an earlier call before a new one replaces the reference.
            if (timer != null)
                timer.cancel();
            buttonNext = (Button) getView().findViewById(R.id.button_next);
            count = TIME_IN_SECONDS_BEFORE_PROCEED;
            buttonNext.setText(String.valueOf(count));
            // Runs for (10 + 2) * 1000 = 12000 ms with a tick about every second. The ticks show
            // 10, 9, down to 1, and the tick that finds count at 0 shows the agree label, enables
            // the button and cancels the timer; the extra two seconds give that last tick room to
            // arrive before the timer ends.
            timer = new CountDownTimer((count + 2) * 1000, 1000) {
                @Override
                public void onFinish() {
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if (count > 0) {
                        buttonNext.setText(String.valueOf(count));
                        count--;
                    } else {
                        buttonNext.setText(getString(R.string.agree));
                        buttonNext.setEnabled(true);
                        // Stopping further ticks keeps the label on agree.
                        cancel();
                    }
                }
            }.start();
        } else {
            View buttonOK = getView().findViewById(R.id.button_ok);
            // INVISIBLE hides the bottom area while keeping its space in the layout.
            getView().findViewById(R.id.bottom).setVisibility(View.INVISIBLE);
            buttonOK.setVisibility(View.VISIBLE);
            buttonOK.setOnClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so no tick touches this fragment's views after it is destroyed.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_next:
                FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();
                // On the last page the flow moves on to StepTwoFragment. Otherwise a new
                // PagerOneFragment gets the same texts and page + 1; for example, page 2 of 3
                // leads to page 3.
                if (page == texts.length) {
                    StepTwoFragment fragment = new StepTwoFragment();
                    trx.add(R.id.container, fragment);
                    // Page 1 removes the fragment tagged pagers instead of itself; later pages
                    // remove only themselves.
                    if (page == 1)
                        trx.remove(getActivity().getSupportFragmentManager().findFragmentByTag("pagers"));
                    else
                        trx.remove(this);
                } else {
                    PagerOneFragment fragment = new PagerOneFragment();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("texts", texts);
                    bundle.putInt("page", page + 1);
                    fragment.setArguments(bundle);
                    trx.add(R.id.container, fragment);
                    if (page == 1)
                        trx.remove(getActivity().getSupportFragmentManager().findFragmentByTag("pagers"));
                    else
                        trx.remove(this);
                }
                trx.commit();
                break;
            case R.id.button_cancel:
                // Anonymous dialog fragment: the negative button only dismisses the dialog, and
                // the positive one finishes the hosting activity.
                SherlockDialogFragment dialogFragment = new SherlockDialogFragment() {

                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.exit_hint))
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().finish();
                                    }
                                });
                        return builder.create();
                    }
                };
                dialogFragment.show(getActivity().getSupportFragmentManager(), null);
                break;
            case R.id.button_ok:
                // Reuses the trx variable declared in the button_next case, since all switch cases
                // share one scope; the steps below match that case.
                trx = getActivity().getSupportFragmentManager().beginTransaction();
                if (page == texts.length) {
                    StepTwoFragment fragment = new StepTwoFragment();
                    trx.add(R.id.container, fragment);
                    if (page == 1)
                        trx.remove(getActivity().getSupportFragmentManager().findFragmentByTag("pagers"));
                    else
                        trx.remove(this);
                } else {
                    PagerOneFragment fragment = new PagerOneFragment();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("texts", texts);
                    bundle.putInt("page", page + 1);
                    fragment.setArguments(bundle);
                    trx.add(R.id.container, fragment);
                    if (page == 1)
                        trx.remove(getActivity().getSupportFragmentManager().findFragmentByTag("pagers"));
                    else
                        trx.remove(this);
                }
                trx.commit();
                break;
        }

    }

    /**
     * Restarts the countdown from 10 with the next button disabled until it ends. It does nothing
     * on pages without a timer, or before onActivityCreated has set needTimer.
     */
    public void resetTimer() {
        if (!needTimer)
            return;
        if (timer != null)
            timer.cancel();
        count = TIME_IN_SECONDS_BEFORE_PROCEED;
        buttonNext.setEnabled(false);
        buttonNext.setText(String.valueOf(count));
        // Same 12000 ms length and tick rules as the timer started in onActivityCreated.
        timer = new CountDownTimer((count + 2) * 1000, 1000) {
            @Override
            public void onFinish() {
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (count > 0) {
                    buttonNext.setText(String.valueOf(count));
                    count--;
                } else {
                    buttonNext.setText(getString(R.string.agree));
                    buttonNext.setEnabled(true);
                    cancel();
                }
            }
        }.start();
    }

}
