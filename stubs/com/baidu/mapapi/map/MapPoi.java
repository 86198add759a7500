// Stand-in for the Baidu map SDK: a clicked point of interest. The stand-in map reports no clicks,
// so none is ever made.
package com.baidu.mapapi.map;

public class MapPoi {
}
