/*
 * Shows a set of guide pages in a ViewPager once a background task has fetched their texts from a
 * server's meta endpoint. onActivityCreated looks up the views and starts MetaDataTask. The task's
 * doInBackground downloads and parses JSON on a worker thread. Its onPostExecute, on the main
 * thread, hides the progress views, builds the PagerAdapter and attaches the circle indicator. A
 * page listener writes the onLastPage flag, which onCreateOptionsMenu reads so the skip item
 * disappears on the final page. The running task is cancelled in onDestroy.
 */
package com.brivitor.earthquakewarning.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.PagerAdapter;
import com.brivitor.earthquakewarning.util.Util;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * download the data of meta info and show the guide pagers
 */
public class PagersFragment extends SherlockFragment{
	private ViewPager pager;
	private CirclePageIndicator indicator;
	/**
	 * Kept so onDestroy can cancel a download that is still running.
	 */
	private AsyncTask<Void, Void, Integer> task;
	private View progressView;
	private View progressHint;
	/**
	 * True while the last page is selected; set by the page listener and read by
	 * onCreateOptionsMenu after each menu invalidation.
	 */
	private boolean onLastPage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_pager, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pager = (ViewPager)getView().findViewById(R.id.pager);
		progressView = getView().findViewById(R.id.progress_bar);
		progressHint = getView().findViewById(R.id.progress_hint);
		// Starting the task before the indicator is looked up is fine, because onPostExecute is
		// posted to the main thread and cannot run until this method has returned.
		task = new MetaDataTask().execute();
		// Without this call onCreateOptionsMenu is not called and the skip item never appears.
		setHasOptionsMenu(true);
		getSherlockActivity().getSupportActionBar().setTitle(R.string.guide);
		indicator = (CirclePageIndicator)getView().findViewById(R.id.indicator);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()){
		case R.id.menu_skip:
			//skip to last page
			if(pager.getAdapter() != null){
				// Asks for confirmation before jumping. The adapter check above means this only
				// happens after a successful download, since the click handler reads getCount.
				new SherlockDialogFragment(){
					public Dialog onCreateDialog(Bundle savedInstanceState){
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.skip))
								.setMessage(getString(R.string.skip_hint))
								.setPositiveButton(getString(R.string.skip_confirm), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Moves to the last index; with 5 pages that is position
										// 4.
										pager.setCurrentItem(pager.getAdapter().getCount() - 1);
									}
								})
								.setNegativeButton(R.string.skip_cancel, null);
						return builder.create();
					}
				}.show(getActivity().getSupportFragmentManager(), null);
				handled = true;
				break;
			}
			//no pages loaded yet, fall through to the default handling
		default:
			// Also reached when skip is tapped before any pages exist, so the tap is passed on
			// unhandled.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Runs again after each supportInvalidateOptionsMenu from the page listener, so the skip
		// item is inflated only while the last page is not shown.
		if(!onLastPage)
			inflater.inflate(R.menu.menu_pagers, menu);
	}
	
	@Override
	public void onDestroy() {
		// cancel(true) interrupts the download thread, and a cancelled AsyncTask does not call
		// onPostExecute, so the views are not touched after destruction.
		if(task != null)
			task.cancel(true);
		super.onDestroy();
	}
	
	/**
	 * Stores the downloaded texts and page count in its fields for onPostExecute, and returns the
	 * HTTP status, or null when any step fails.
	 */
	private class MetaDataTask extends AsyncTask<Void, Void, Integer>{
		private String[] texts;
		private int picCount;
		@Override
		protected Integer doInBackground(Void... params) {
			Integer status = null;
			// The stored or default address is used as a plain prefix for "register?action=meta",
			// so it must end with its path separator.
			String address = Util.getPref(getActivity()).getString("com.brivitor.PRE_KEY_REGISTER_URL", Util.address("http://203.0.113.10:12001/reg/"));
			HttpURLConnection conn = null;
			try {
				URL url = new URL(address + "register?action=meta");
				conn = (HttpURLConnection) url.openConnection();
				// Ten-second connect and read limits make an unreachable server end in an
				// exception and a null status instead of a hang.
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				StringWriter writer = new StringWriter();
				IOUtils.copy(conn.getInputStream(), writer, "UTF-8");
				JSONObject json = new JSONObject(writer.toString());
				// The page count is fixed at 5, whatever the JSON holds.
				picCount=5;
				JSONArray array = json.getJSONArray("txt");
				texts = new String[array.length()];
				// Fills the array from the last index down; each element keeps its JSON index, so
				// the order is unchanged. An empty "txt" array gives an empty texts array.
				for(int i = texts.length - 1; i > -1; i--)
					texts[i] = array.getString(i);
				// Read only after parsing succeeds; a network error, invalid JSON or a missing
				// "txt" key leaves status null.
				status = conn.getResponseCode();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(conn != null)
					conn.disconnect();
			}
			return status;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Any result other than 200 leaves the progress views showing and the pager without an
			// adapter.
			if(result == null || !result.equals(HttpURLConnection.HTTP_OK))
				return;
			progressView.setVisibility(View.INVISIBLE);
			progressHint.setVisibility(View.INVISIBLE);
			pager.setAdapter(new PagerAdapter(getActivity().getSupportFragmentManager(), picCount, texts));
			// With 5 pages, a limit of 8 keeps every page alive, so no page fragment is destroyed
			// while swiping.
			pager.setOffscreenPageLimit(8);
			indicator.setViewPager(pager);
			indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrollStateChanged(int state) {}
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {}
				@Override
				public void onPageSelected(int position) {
					// For example, with a count of 5, only position 4 sets the flag true.
					onLastPage = position == pager.getAdapter().getCount() - 1;
					getSherlockActivity().supportInvalidateOptionsMenu();
					if(onLastPage) {
						//start the timer when pager switch to last page
						Fragment fragment = getActivity().getSupportFragmentManager().
								findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
						if(fragment != null && fragment instanceof PagerOneFragment){
							((PagerOneFragment)fragment).resetTimer();
						}
						indicator.setVisibility(View.INVISIBLE);
					}else{
						indicator.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
}
