package galvovia.sdk;

import com.brivitor.earthquakewarning.utils.CalcCountdown;

/**
 * 距离、S波到时与烈度：与应用使用同一套规则（utils/CalcCountdown）。
 */
public class Trendtable {
	public static float getDistance(float latA, float lngA, float latB, float lngB) {
		return CalcCountdown.distance(latA, lngA, latB, lngB);
	}

	public static float getCountDown(float depth, float distance) {
		return CalcCountdown.getCountDownSeconds(depth, distance);
	}

	public static float getIntensity(float magnitude, float distance) {
		return CalcCountdown.getIntensity(magnitude, distance);
	}
}
