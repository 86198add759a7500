package org.xclcharts.common;

/** Stand-in for XCL-Charts (not served): formats a bar's value label. */
public interface IFormatterDoubleCallBack {
	String doubleFormatter(Double value);
}
