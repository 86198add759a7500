/*
 * Holds one axis tick: its position, label text, rotation angle and an id that stays -1 unless
 * given.
 */
package org.xclcharts.renderer.axis;

/**
 * 
* @ClassName: AxisTick 
* @Description: 轴上的标注
* 如X轴上的某个值，Y轴上的某个Label
 */

public class AxisTick{

	public AxisTick(){}
	
	public AxisTick(float x1,float y1,String label){
		X = x1;
		Y = y1;
		Label = label;
	}
	
	public AxisTick(int id,float x,float y,String label){
		ID = id;
		X = x;
		Y = y;
		Label = label;
	}
	
	public float X = 0f;
	public float Y = 0f;
	public float Angle= 0f;
	public String Label = "";
	public int ID = -1;
}
