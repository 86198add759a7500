package org.xclcharts.common;

/** Stand-in for XCL-Charts (not served): formats an axis label. */
public interface IFormatterTextCallBack {
	String textFormatter(String value);
}
