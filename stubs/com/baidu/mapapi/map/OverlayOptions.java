// Stand-in for the Baidu map SDK: the common type of the option builders a BaiduMap keeps.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
