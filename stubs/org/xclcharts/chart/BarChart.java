package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.event.click.BarPosition;
import org.xclcharts.renderer.XChart;
import org.xclcharts.renderer.XEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for XCL-Charts (not served): a bar chart that draws one horizontal bar per series
 * value against the data axis range, with the value list as a legend, and finds the bar under a
 * touch.
 */
public class BarChart extends XChart {
	private List<BarData> dataSource = new ArrayList<BarData>();
	private List<String> values = new ArrayList<String>();
	private final List<BarPosition> positions = new ArrayList<BarPosition>();
	private IFormatterDoubleCallBack itemLabelFormatter;
	private RectF focus;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final AxisTitle axisTitle = new AxisTitle();
	private final DataAxis dataAxis = new DataAxis();
	private final PlotGrid plotGrid = new PlotGrid();
	private final CategoryAxis categoryAxis = new CategoryAxis();
	private final Bar bar = new Bar();

	public static class AxisTitle {
		public String lower = "";

		public void setLowerAxisTitle(String title) {
			lower = title;
		}

		public void setRightAxisTitle(String title) {
		}
	}

	public static class DataAxis {
		public double max = 100, min = 0, steps = 10;
		private final Paint tickLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private IFormatterTextCallBack formatter;

		public void setAxisMax(double max) {
			this.max = max;
		}

		public void setAxisMin(double min) {
			this.min = min;
		}

		public void setAxisSteps(double steps) {
			this.steps = steps;
		}

		public Paint getTickLabelPaint() {
			return tickLabelPaint;
		}

		public void setLabelFormatter(IFormatterTextCallBack formatter) {
			this.formatter = formatter;
		}

		public void setVerticalTickPosition(XEnum.VerticalAlign align) {
		}

		public void setHorizontalTickAlign(Paint.Align align) {
		}

		String label(double value) {
			String text = Double.toString(value);
			return formatter == null ? text : formatter.textFormatter(text);
		}
	}

	public static class PlotGrid {
		public void showHorizontalLines() {
		}

		public void showVerticalLines() {
		}

		public void showEvenRowBgColor() {
		}
	}

	public static class CategoryAxis {
		public void setTickLabelRotateAngle(float angle) {
		}
	}

	public static class Bar {
		public boolean itemLabelVisible;

		public void setItemLabelVisible(boolean visible) {
			itemLabelVisible = visible;
		}
	}

	public void setDataSource(List<BarData> dataSource) {
		this.dataSource = dataSource;
	}

	public void setValueList(ArrayList<String> values) {
		this.values = values;
	}

	public void setCategories(List<String> categories) {
	}

	public AxisTitle getAxisTitle() {
		return axisTitle;
	}

	public DataAxis getDataAxis() {
		return dataAxis;
	}

	public PlotGrid getPlotGrid() {
		return plotGrid;
	}

	public CategoryAxis getCategoryAxis() {
		return categoryAxis;
	}

	public Bar getBar() {
		return bar;
	}

	public void setChartDirection(XEnum.Direction direction) {
	}

	public void setItemLabelFormatter(IFormatterDoubleCallBack formatter) {
		itemLabelFormatter = formatter;
	}

	public void ActiveListenItemClick() {
	}

	public void showClikedFocus() {
	}

	public void disableScale() {
	}

	public void setPlotPanMode(XEnum.PanMode mode) {
	}

	public Paint getFocusPaint() {
		return focusPaint;
	}

	public void showFocusRectF(RectF rect) {
		focus = rect;
	}

	public BarPosition getPositionRecord(float x, float y) {
		for (BarPosition position : positions) {
			if (position.getRectF().contains(x, y)) {
				return position;
			}
		}
		return null;
	}

	@Override
	public boolean render(Canvas canvas) {
		super.render(canvas);
		positions.clear();
		float top = padTop + titlePaint.getTextSize() * values.size();
		for (String value : values) {
			canvas.drawText(value, padLeft, top - titlePaint.getTextSize() * (values.size() - values.indexOf(value) - 1), titlePaint);
		}
		float left = padLeft, right = width - padRight, bottom = height - padBottom;
		int count = 0;
		for (BarData data : dataSource) {
			count += data.getDataSet().size();
		}
		if (count == 0 || right <= left || bottom <= top) {
			return true;
		}
		float rowHeight = (bottom - top) / count;
		double range = dataAxis.max - dataAxis.min;
		int row = 0;
		for (int id = 0; id < dataSource.size(); id++) {
			BarData data = dataSource.get(id);
			paint.setColor(data.getColor());
			for (Double value : data.getDataSet()) {
				double part = Math.min(1, Math.max(0, (value - dataAxis.min) / range));
				RectF rect = new RectF(left, top + row * rowHeight + rowHeight * 0.1f,
						left + (float) (part * (right - left)), top + (row + 1) * rowHeight - rowHeight * 0.1f);
				canvas.drawRect(rect, paint);
				if (bar.itemLabelVisible && itemLabelFormatter != null) {
					canvas.drawText(itemLabelFormatter.doubleFormatter(value), rect.right + 4, rect.centerY(),
							dataAxis.getTickLabelPaint());
				}
				positions.add(new BarPosition(id, rect));
				row++;
			}
		}
		for (double tick = dataAxis.min; tick <= dataAxis.max && dataAxis.steps > 0; tick += dataAxis.steps) {
			float x = left + (float) ((tick - dataAxis.min) / range) * (right - left);
			canvas.drawText(dataAxis.label(tick), x, bottom + dataAxis.getTickLabelPaint().getTextSize(),
					dataAxis.getTickLabelPaint());
		}
		canvas.drawText(axisTitle.lower, left, height - titlePaint.getTextSize() / 2, titlePaint);
		if (focus != null) {
			canvas.drawRect(focus, focusPaint);
		}
		return true;
	}
}
