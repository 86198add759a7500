package org.xclcharts.renderer;

/** Stand-in for XCL-Charts (not served): the enums BarChartView names. */
public class XEnum {
	public enum VerticalAlign { TOP, MIDDLE, BOTTOM }

	public enum HorizontalAlign { LEFT, CENTER, RIGHT }

	public enum Direction { VERTICAL, HORIZONTAL }

	public enum PanMode { FREE, HORIZONTAL, VERTICAL }
}
