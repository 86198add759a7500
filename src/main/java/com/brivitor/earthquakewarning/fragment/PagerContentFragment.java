/*
 * Shows one page of the startup agreement flow. The page's text comes from the JSON in
 * R.string.json_content and is picked by the pageIndex argument. Page 0 carries an agreement
 * checkbox and a next button. Tapping next while the box is ticked adds a second instance with
 * pageIndex 1 to R.id.container, and tapping the button on that second page opens MainTabActivity
 * and finishes the current activity. The checkbox state lives in a static field, so every instance
 * shares it.
 */
package com.brivitor.earthquakewarning.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.MainTabActivity;
import com.brivitor.earthquakewarning.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagerContentFragment extends SherlockFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private String[] texts;
    private int index;

    /**
     * Static and starting as true, so next works before the box is ever touched, and the value
     * outlives any single fragment instance.
     */
    private static boolean ischecked = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_content, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CheckBox agree = (CheckBox) getView().findViewById(R.id.agree_protocol);
        Button enter = (Button) getView().findViewById(R.id.enter_main);
        TextView text = (TextView) getView().findViewById(R.id.text);
        TextView hint = (TextView) getView().findViewById(R.id.hint);

        agree.setOnCheckedChangeListener(this);
        enter.setOnClickListener(this);

        try {
            JSONObject root = new JSONObject(getString(R.string.json_content));
            JSONArray data = root.getJSONArray("txt");
            texts = new String[data.length()];
            // Walks the array from the end, so two entries fill texts[1] and then texts[0]; each
            // element is read as a string and parsed again as its own JSON object, whose content
            // field fills the matching slot.
            for (int i = texts.length - 1; i > -1; i--) {
                root = new JSONObject(data.getString(i));
                texts[i] = root.getString("content");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any index other than 0 gets the final-page layout: no checkbox or hint, the enter-main
        // label and larger text.
        index = getArguments().getInt("pageIndex");
        if (index == 0) {
            agree.setVisibility(View.VISIBLE);
            enter.setText(R.string.next);
            hint.setVisibility(View.VISIBLE);
            text.setTextSize(18.0f);
        } else {
            agree.setVisibility(View.GONE);
            enter.setVisibility(View.VISIBLE);
            hint.setVisibility(View.GONE);
            enter.setText(R.string.enter_main);
            text.setTextSize(21.0f);
        }
        // If parsing failed, texts may be null or hold null entries, and the resulting exception
        // is swallowed, leaving the text view as inflated.
        try {
            text.setText(Html.fromHtml(texts[index]));
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        if (index == 0) {
            if (ischecked) {
                // The new page is added, not swapped in, so this page stays in the container
                // beneath it.
                Fragment fragment = new PagerContentFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("pageIndex", 1);
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment)
                        .commit();
            } else {
                Util.showToast(getActivity(), R.string.agree_protocol_hint);
            }
        } else {
            startActivity(new Intent(getActivity(), MainTabActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ischecked = isChecked;
    }
}
