/*
 * Feeds a list view with one text row per warning held by the countdown service binder. The
 * binder's parallel lists are all read at the same position: received time, epicenter, report
 * number, time, magnitude, city, intensity and distance. The row count comes from the binder, and
 * getItem and getItemId return fixed values, so rows are built by getView alone.
 */
package com.brivitor.earthquakewarning.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.service.CountDownService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetailsAdapter extends BaseAdapter {
	private CountDownService.LocalBinder binder;
	private Context context;
	private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

	public DetailsAdapter(Context context, CountDownService.LocalBinder binder) {
		super();
		this.context = context;
		this.binder = binder;
	}

	@Override
	public int getCount() {
		return binder.getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The inflated or reused view is cast straight to TextView, so the details layout's
			// root must be a TextView.
			convertView = LayoutInflater.from(context).inflate(R.layout.details, parent, false);
		}
		// Every binder list must hold at least getCount() entries, or get(position) throws for the
		// last rows.
		long sec = binder.getReceivedTime().get(position);
		Date recvTime = new Date(sec);
		((TextView)convertView).setText(String.format("%s 预警第%d报(%s)\n    %s%s正发生%.1f级地震\n    %s预估烈度%.1f度,震中距%.0fkm\n",
				binder.getEpicenter().get(position),
				binder.getReportNumber().get(position),
				format.format(recvTime),
				format.format(new Date(binder.getTime().get(position))),
				binder.getEpicenter().get(position),
				binder.getMagnitude().get(position),
				binder.getCity().get(position),
				binder.getIntensity().get(position),
				binder.getDistance().get(position)));
		return convertView;
	}

}
