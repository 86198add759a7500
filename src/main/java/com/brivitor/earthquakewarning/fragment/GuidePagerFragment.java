/*
 * Shows the guide as a paged view: a fixed number of picture pages from PagerAdapter, then one
 * text page for each entry of the "txt" array in a JSON string resource, with a circle indicator
 * bound to the pager. The view is built in onViewCreated, and every resume stores false under
 * PREF_KEY_IS_LOADED.
 */
package com.brivitor.earthquakewarning.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.PagerAdapter;
import com.brivitor.earthquakewarning.util.Util;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuidePagerFragment extends SherlockFragment {
	private ViewPager pager;
	private View progressView;
    private View progressHint;
	private CirclePageIndicator indicator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.activity_pager, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		pager = (ViewPager) view.findViewById(R.id.pager);
		progressView = view.findViewById(R.id.progress_bar);
        progressHint = (View) view.findViewById(R.id.progress_hint);
		indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		showPicture();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		Util.getPref(getActivity()).edit().putBoolean("PREF_KEY_IS_LOADED", false).commit();	
	}
	
	private void showPicture() {
		// Both progress views are hidden at once, before the pager is filled.
		progressView.setVisibility(View.INVISIBLE);
        progressHint.setVisibility(View.INVISIBLE);
        String[] texts = null ;
        int picCount = 5 ;
        try{
			JSONObject jsonObject = new JSONObject(getString(R.string.json_content_default));
			picCount = 5;
			
			// Each array entry is itself a JSON object string; only its content field is read,
			// later, when its page is built.
			JSONArray jsonArray = jsonObject.getJSONArray("txt");
			 texts = new String[jsonArray.length()];
			for (int i=texts.length-1 ;i>-1;i--){
	        	texts[i] = jsonArray.getString(i);
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Final copies let the anonymous adapter read these values.
        final String[] textsFinal = texts;
        final int picCountFinal = picCount;
		pager.setAdapter(new PagerAdapter(getChildFragmentManager(), picCount, texts) {
			
			@Override
			public int getCount() {
				 // The total page count is the picture count plus the number of text entries.
				 return  picCountFinal +textsFinal.length ; // add text page
			}

			@Override
			public Fragment getItem(int i) {
				if(i<picCountFinal){
					return super.getItem(i);
				}else{
					// Indices past the pictures map into the text array; for example, with 5
					// pictures, page 6 shows textsFinal[1].
					i = i-picCountFinal;
					Fragment fragment = new PagerThreeFragment();
					Bundle bundle = new Bundle();
					try {
						bundle.putString("text",new JSONObject(textsFinal[i]).getString("content"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					fragment.setArguments(bundle );
					return fragment ;
				}
			}
		});
		// Called after setAdapter, so the indicator is bound to a pager that already has its
		// adapter and page count.
		indicator.setViewPager(pager);
	}
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
}
