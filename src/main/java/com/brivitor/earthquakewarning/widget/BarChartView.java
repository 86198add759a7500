/*
 * Draws a horizontal bar chart of network status periods from the last 24 hours, one bar per
 * period. Each constructor calls initView, which loads the stored StatusItem list into items,
 * builds the single category label, turns the current period and each stored item into BarData in
 * chartData, and then configures the chart with totals derived from items. Tapping a bar shows its
 * key text in a toast and outlines it with a focus rectangle.
 */
package com.brivitor.earthquakewarning.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.brivitor.earthquakewarning.domain.StatusItem;
import com.brivitor.earthquakewarning.domain.StatusStore;
import com.brivitor.earthquakewarning.util.Util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xclcharts.chart.BarChart;
import org.xclcharts.chart.BarData;
import org.xclcharts.common.DensityUtil;
import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.event.click.BarPosition;
import org.xclcharts.renderer.XChart;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.view.ChartView;

public class BarChartView extends ChartView {

	private String TAG = "BarChartView";
	/**
	 * Created once per view; onSizeChanged, render, bindChart and triggerClick all work on this
	 * same instance.
	 */
	private BarChart chart = new BarChart();
	private List<String> chartLabels = new LinkedList<String>();
	/**
	 * Bars are added in drawing order, so the data ID that the chart reports for a tapped bar can
	 * index this list directly.
	 */
	private List<BarData> chartData = new LinkedList<BarData>();

	/**
	 * Number of stored items; chartDataSet uses it to choose between the first-run bar and the
	 * full history.
	 */
	private int count;

	private List<StatusItem> items;

	/**
	 * Returns left, top, right and bottom padding converted from dp to pixels; chartRender
	 * replaces the left value with 50dp.
	 */
	protected int[] getBarLnDefaultSpadding() {
		int[] ltrb = new int[4];
		ltrb[0] = DensityUtil.dip2px(this.getContext(), 0);
		ltrb[1] = DensityUtil.dip2px(this.getContext(), 50);
		ltrb[2] = DensityUtil.dip2px(this.getContext(), 20);
		ltrb[3] = DensityUtil.dip2px(this.getContext(), 60);
		return ltrb;
	}

	protected int[] getPieDefaultSpadding() {
		int[] ltrb = new int[4];
		ltrb[0] = DensityUtil.dip2px(this.getContext(), 10);
		ltrb[1] = DensityUtil.dip2px(this.getContext(), 65);
		ltrb[2] = DensityUtil.dip2px(this.getContext(), 10);
		ltrb[3] = DensityUtil.dip2px(this.getContext(), 20);

		return ltrb;
	}

	public BarChartView(Context context) {
		super(context);
		initView();
	}

	public BarChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public BarChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Order matters: initStatusData must run first because chartDataSet and chartRender both read
	 * items. chartDataSet drops elements only from its own copy of items, so the totals computed
	 * later in chartRender see the full list.
	 */
	private void initView() {

		count = initStatusData();

		chartLabels();
		chartDataSet();
		chartRender();

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 图所占范围大小
		if (null != chart) {
			// Gives the chart the view's new size so the plot area follows layout changes.
			chart.setChartRange(w, h);
		}
	}

	private void chartRender() {
		try {
			int[] ltrb = getBarLnDefaultSpadding();
			chart.setPadding(DensityUtil.dip2px(this.getContext(), 50), ltrb[1],
					ltrb[2], ltrb[3]);

			// 设置标题
			int time = getNormalTime() + getNetworkUesslessTime();

			// The subtitle shows the tracked span while it is under 24 hours; for example, 90
			// normal plus 30 poor minutes gives 120, shown as 2时0分.
			if (time < 24 * 60) {
				chart.addSubtitle(String.format("最近%s网络状况：",
						secs2HourAndMin(time)));
			} else {
				chart.addSubtitle("最近24小时网络状况：");
			}

			chart.setTitleVerticalAlign(XEnum.VerticalAlign.MIDDLE);
			chart.setTitleAlign(XEnum.HorizontalAlign.LEFT);

			// 设置数据源
			ArrayList<String> chartList = new ArrayList<String>();
			String value1 = "网络正常:约" + secs2HourAndMin(getNormalTime());
			String value2 = "网络不畅:约"
					+ secs2HourAndMin(getNetworkUesslessTime());
			chartList.add(value1);
			chartList.add(value2);

			chart.setValueList(chartList);
			chart.setDataSource(chartData);
			chart.setCategories(chartLabels);

			// 数据轴标题
			chart.getAxisTitle().setLowerAxisTitle("状态持续时间(分钟)");
			chart.getAxisTitle().setRightAxisTitle("");

			// 数据轴范围
			chart.getDataAxis().setAxisMax(60);
			chart.getDataAxis().setAxisMin(0);
			chart.getDataAxis().setAxisSteps(10);

			// 数据轴--标签颜色
			chart.getDataAxis().getTickLabelPaint()
					.setColor(Color.rgb(199, 88, 122));
			chart.getDataAxis().setLabelFormatter(
					new IFormatterTextCallBack() {

						@Override
						public String textFormatter(String value) {
							// Keeps only the text before the decimal point, so a tick value of
							// "10.0" is shown as "10".
							String tmp = value.substring(0, value.indexOf("."));
							return tmp;
						}
					});

			// 显示网格线
			chart.getPlotGrid().showHorizontalLines();
			chart.getPlotGrid().showVerticalLines();
			// show 隔行背景色
			chart.getPlotGrid().showEvenRowBgColor();

			// 分类轴标签旋转角度
			chart.getCategoryAxis().setTickLabelRotateAngle(-45f);
			// 横向
			chart.setChartDirection(XEnum.Direction.HORIZONTAL);

			// 显示提示文字
			chart.getBar().setItemLabelVisible(true);

			chart.setItemLabelFormatter(new IFormatterDoubleCallBack() {

				@Override
				public String doubleFormatter(Double value) {
					// Rounds each bar's minute value to a whole number for its label.
					DecimalFormat df = new DecimalFormat("#0");
					String label = df.format(value).toString();
					return label;
				}

			});

			// 允许点击监听
			chart.ActiveListenItemClick();
			// 显示点击焦点
			chart.showClikedFocus();

			// 禁止放大缩小
			chart.disableScale();
			// 仅能垂直移动
			chart.setPlotPanMode(XEnum.PanMode.VERTICAL);

			chart.getDataAxis().setVerticalTickPosition(XEnum.VerticalAlign.BOTTOM);

			chart.getDataAxis().setHorizontalTickAlign(Paint.Align.RIGHT);

		} catch (Exception e) {
			// A failure is only logged, so the chart is left configured up to the failing call.
			Log.e(TAG, e.toString());
		}
	}

	private void chartDataSet() {

		SimpleDateFormat formart = new SimpleDateFormat("MM月dd日 HH:mm");

		boolean isConnected = Util.isConnected(getContext());

		// With no stored items, one bar covers the span from the first start time to now, coloured
		// by the current connection state.
		if (count < 1) {

			long endTime = Util.getCalibratedTime(getContext());
			long startTime = Util.getPref(getContext()).getLong(
					"PREF_KEY_FIRST_START_TIME", endTime);
			// Whole minutes, raised to at least 1; a span of 90 seconds gives 1 minute.
			int mins = (int) ((endTime - startTime) / (60 * 1000));
			if (mins < 1) {
				mins = 1;
			}

			String start = formart.format(startTime);
			String end = formart.format(endTime);

			String key = "";
			int color = 0;
			/**
			 * 如果当前是联机状态
			 */
			if (isConnected) {
				key = String.format("网络正常：%s - %s，持续时间约%d分钟", start, end, mins);
				color = Color.rgb(169, 197, 65);
			} else {
				key = String.format("网络不畅：%s - %s，持续时间约%d分钟", start, end, mins);
				color = Color.rgb(255, 0, 0);
			}
			List<Double> dataSeries = new LinkedList<Double>();
			dataSeries.add((double) mins); // 时间（分钟作为单位）

			BarData barData = new BarData(key, dataSeries, color);

			chartData.add(barData);

		} else {

			// 0 means connected and 1 means poor network, matching the status types used by stored
			// items.
			int status = isConnected ? 0 : 1;

			StatusItem lastestItem = StatusStore.sharedInstance(getContext())
					.getLastestItem();

			long endTime;
			long startTime;
			// A copy, so removing the merged item here leaves items untouched for the totals
			// computed in chartRender.
			List<StatusItem> drawItems = new ArrayList<StatusItem>(items);

			if (lastestItem != null && lastestItem.getStatusType() == status) {
				/**
				 * 如果: 1. lastestItem != null 2.
				 * 产生最新消息的状态（断网或联网）与lastestItem的状态一样 那么：当前状态正好和最后一个存储的状态是一样的，则：
				 * 说明，现在的状态只是之前的继续，时间可以合并起来
				 */
				endTime = Util.getCalibratedTime(getContext());
				// A stored item's start time is used as the end of its period, so subtracting
				// keepTime minutes gives its real start; the current bar then stretches back over
				// that item.
				startTime = lastestItem.getStartTime()
						- (lastestItem.getKeepTime() * 60 * 1000);
				// Drops the merged item so it is not drawn twice; this relies on the latest item
				// being first in items.
				drawItems.remove(0);
			} else {
				endTime = Util.getCalibratedTime(getContext());
				// Otherwise the current period began at the last recorded status change, or now if
				// none is stored.
				startTime = Util.getPref(getContext()).getLong(
						"PREF_KEY_STATUS_CHANGED_TIME", endTime);
			}

			String start = formart.format(startTime);
			String end = formart.format(endTime);

			int mins = (int) ((endTime - startTime) / (60 * 1000));
			if (mins < 1) {
				mins = 1;
			}

			String key = "";
			int color = 0;
			/**
			 * 如果当前是联机状态
			 */
			if (isConnected) {
				key = String.format("网络正常：%s - %s，持续时间约%d分钟", start, end, mins);
				color = Color.rgb(169, 197, 65);
			} else {
				key = String.format("网络不畅：%s - %s，持续时间约%d分钟", start, end, mins);
				color = Color.rgb(255, 0, 0);
			}
			List<Double> dataSeries = new LinkedList<Double>();
			dataSeries.add((double) mins); // 时间（分钟作为单位）

			BarData barData = new BarData(key, dataSeries, color);

			// The current period is always the first bar, at index 0 of chartData.
			chartData.add(barData);

			for (StatusItem item : drawItems) {

				mins = item.getKeepTime();
				start = formart.format(item.getStartTime() - (item.getKeepTime() * 60 * 1000));
				end = formart.format(item.getStartTime());

				// Only type 0 is drawn as normal; every other type, including 2, gets the red
				// poor-network label.
				if (item.getStatusType() == 0) {
					key = String.format("网络正常：%s - %s，持续时间约%d分钟", start, end, mins);
					color = Color.rgb(169, 197, 65);
				} else {
					key = String.format("网络不畅：%s - %s，持续时间约%d分钟", start, end, mins);
					color = Color.rgb(255, 0, 0);
				}
				dataSeries = new LinkedList<Double>();
				dataSeries.add((double) mins); // 时间（分钟作为单位）

				barData = new BarData(key, dataSeries, color);

				chartData.add(barData);
			}
		}
	}

	private void chartLabels() {
		// One empty category, so every bar belongs to the same category.
		chartLabels.add("");

	}

	@Override
	public void render(Canvas canvas) {
		try {
			chart.render(canvas);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public List<XChart> bindChart() {
		List<XChart> lst = new ArrayList<XChart>();
		lst.add(chart);
		return lst;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass handles the event first, which lets the chart pan vertically.
		super.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_UP) {
			triggerClick(event.getX(), event.getY());
		}

		// Returning true keeps the following events of the gesture coming, including ACTION_UP.
		return true;
	}

	private void triggerClick(float x, float y) {
		// No record means the touch did not land on a bar, so nothing changes.
		BarPosition record = chart.getPositionRecord(x, y);
		if (null == record)
			return;

		BarData bData = chartData.get(record.getDataID());
		Toast.makeText(getContext(), bData.getKey(), Toast.LENGTH_LONG).show();
		chart.showFocusRectF(record.getRectF());

		// 设定焦点样式
		chart.getFocusPaint().setStyle(Paint.Style.STROKE);
		chart.getFocusPaint().setStrokeWidth(3);
		chart.getFocusPaint().setColor(Color.BLUE);

		// Redraws so the focus rectangle appears.
		this.invalidate();

	}

	private int getNormalTime() {

		long startTime = Util.getPref(getContext()).getLong(
				"PREF_KEY_FIRST_START_TIME",
				Util.getCalibratedTime(getContext()));
		// Minutes since the first start, which defaults to now when none is stored.
		long time = (int) ((Util.getCalibratedTime(getContext()) - startTime) / (60 * 1000));

		// The span is capped at 24 hours before poor-network minutes are subtracted; a first start
		// 30 hours ago with 100 poor minutes gives 1440 - 100 = 1340.
		if (time >= 24 * 60) {
			time = 24 * 60 - getNetworkUesslessTime();
		} else {
			time = time - getNetworkUesslessTime();
		}

		// Keeps the result from going negative when poor-network minutes exceed the elapsed span.
		if (time <= 0) {
			time = 0;
		}

		return (int) time;
	}

	private int getNetworkUesslessTime() {
		int time = 0;
		for (int i = 0; i < items.size(); i++) {
			StatusItem item = items.get(i);
			// Only type 1 counts here; type 2 items are left out of this total.
			if (item.getStatusType() == 1) { // network uesless
				time += item.getKeepTime();
			}
		}

		// 如果当前是断网状态，需要在基础上再加上当前断网的时间
		if (!Util.isConnected(getContext())) {
			long endTime = Util.getCalibratedTime(getContext());
			long startTime = Util.getPref(getContext()).getLong(
					"PREF_KEY_STATUS_CHANGED_TIME", endTime);

			int mins = (int) ((endTime - startTime) / (60 * 1000));
			// The ongoing outage is added only once it has lasted at least one whole minute.
			if (mins > 0) {
				time += mins;
			}
		}

		return time;
	}

	private int getDisconnectTime() {
		int time = 0;
		for (int i = 0; i < items.size(); i++) {
			StatusItem item = items.get(i);
			// Sums keepTime of type 2 items only.
			if (item.getStatusType() == 2) { // network disconnect
				time += item.getKeepTime();
			}
		}
		return time;
	}

	/**
	 * The argument is minutes; 135 gives 2时15分.
	 */
	private String secs2HourAndMin(int mins) {
		int hour = mins / 60;
		int min = mins % 60;

		return String.format("%d时%d分", hour, min);
	}

	/**
	 * Must run before the chart-building steps, since they all read items.
	 */
	private int initStatusData() {
		items = StatusStore.sharedInstance(getContext())
				.getLatest24HoursItems();
		return items.size();
	}
}
