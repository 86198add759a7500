package org.xclcharts.chart;

import java.util.List;

/** Stand-in for XCL-Charts (not served): one bar series, its key, values and colour. */
public class BarData {
	private final String key;
	private final List<Double> dataSet;
	private final int color;

	public BarData(String key, List<Double> dataSet, int color) {
		this.key = key;
		this.dataSet = dataSet;
		this.color = color;
	}

	public String getKey() {
		return key;
	}

	public List<Double> getDataSet() {
		return dataSet;
	}

	public int getColor() {
		return color;
	}
}
