/*
 * Shows the details of one uploaded report, reading every value from the extras of the Intent that
 * started it. onCreate sets the layout, swaps the action bar for a custom title view with a back
 * button, and then initView looks up the views and fills them. The upload time falls back to the
 * calibrated current time when absent. The description and the three images appear only when their
 * extras are non-empty, and an image appears only if it decodes.
 */
package com.brivitor.earthquakewarning.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UploadDetailActivity extends SherlockFragmentActivity {
	private ImageView imageOne;
	private ImageView imageTwo;
	private ImageView imageThree;
	
	private TextView timeView;
	private TextView contentView;
	private TextView descView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_detail);
		// Runs after setContentView so that the findViewById lookups for the custom view's back
		// button and title have a built window to search.
		changeActionBarStyle();
		initView();
	}

	private void initView() {
		timeView = (TextView) findViewById(R.id.time);
		contentView = (TextView) findViewById(R.id.content);
		descView = (TextView) findViewById(R.id.desc);
		
		imageOne = (ImageView) findViewById(R.id.image_one);
		imageTwo = (ImageView) findViewById(R.id.image_two);
		imageThree = (ImageView) findViewById(R.id.image_three);
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		// Without a "time" extra, the screen shows the calibrated current time from Util rather
		// than the epoch.
		long time = getIntent().getLongExtra("time", Util.getCalibratedTime(this));
		String timeStr = format.format(new Date(time));
		String city = getIntent().getStringExtra("city");
		String district = getIntent().getStringExtra("district");
		String content = getIntent().getStringExtra("content");
		int type = getIntent().getIntExtra("type", 0);
		int floor = getIntent().getIntExtra("floor", 0);
		// Defaults to 1, so a missing extra is shown as the alert having been heard.
		int isAlert = getIntent().getIntExtra("isAlert", 1);
		int isAction = getIntent().getIntExtra("isAction", 0);
		String actions = getIntent().getStringExtra("actions");
		
		timeView.setText("上传时间：" + timeStr);
		// Null city, district or content extras are concatenated as the literal text "null".
		contentView.setText("上传信息：" + city + " " + district + " " + content);
		
		String desc = getIntent().getStringExtra("desc");
		if (desc != null && !desc.equals("")) {
			descView.setVisibility(View.VISIBLE);
			descView.setText("其他描述：" + desc);
		}
		
		// For type 8 this block replaces any free-text description set above and shows the view
		// even when desc was empty. For example, floor 3, isAlert 0 and isAction 0 yield "其他描述：3楼
		// 未听到预警警报 未采取避险措施".
		if (type == 8) {
			descView.setVisibility(View.VISIBLE);
			String alertState = isAlert == 1 ? "听到预警警报" : "未听到预警警报";
			if (isAction == 1) {
				descView.setText("其他描述：" + floor + "楼 " + alertState + " 采取了避险措施 " + actions);
			} else {
				descView.setText("其他描述：" + floor + "楼 " + alertState + " 未采取避险措施");
			}
		}
		String file1 = getIntent().getStringExtra("file1");
		if (file1 != null && !file1.equals("")) {
			// Each image is decoded downsampled toward 200 by 300. A null result leaves that
			// ImageView at its layout visibility.
			Bitmap bitmap = Util.decodeSampledBitmapFromFile(file1, 200, 300);
			if (bitmap != null) {
				imageOne.setVisibility(View.VISIBLE);
				imageOne.setImageBitmap(bitmap);
			}
		}
		
		String file2 = getIntent().getStringExtra("file2");
		if (file2 != null && !file2.equals("")) {
			Bitmap bitmap = Util.decodeSampledBitmapFromFile(file2, 200, 300);
			if (bitmap != null) {
				imageTwo.setVisibility(View.VISIBLE);
				imageTwo.setImageBitmap(bitmap);
			}
		}
		
		String file3 = getIntent().getStringExtra("file3");
		if (file3 != null && !file3.equals("")) {
			Bitmap bitmap = Util.decodeSampledBitmapFromFile(file3, 200, 300);
			if (bitmap != null) {
				imageThree.setVisibility(View.VISIBLE);
				imageThree.setImageBitmap(bitmap);
			}
		}
	}

	/**
     * Change Action Bar Style
     */
    private void changeActionBarStyle() {
    	getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
    	getSupportActionBar().setDisplayShowCustomEnabled(true);
    	getSupportActionBar().setDisplayShowHomeEnabled(false);
    	getSupportActionBar().setDisplayShowTitleEnabled(false);
    	
    	findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
    	TextView tv = (TextView) findViewById(R.id.actionbar_title);
    	tv.setText(R.string.upload_detail);
    }
    
    /**
     * 返回。
     */
    public void back(View v) {
    	// Closes this screen and returns to the one that launched it.
    	this.finish();
    }
}
