package com.brivitor.earthquakewarning.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.domain.AlertItem;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.AlertSubitem;
import com.brivitor.earthquakewarning.domain.CollectionSubitem;
import com.brivitor.earthquakewarning.domain.StatusItem;
import com.brivitor.earthquakewarning.domain.StatusStore;
import com.brivitor.earthquakewarning.widget.AnimationArrow;
import com.brivitor.earthquakewarning.widget.AnimationBtn;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the app: travel time and intensity estimates, distances, status records,
 * dialogs, toasts and HTTP calls. Declared abstract so it is not instantiated directly.
 */
public abstract class Util {

	private static Toast toast;
	/**
	 * One entry per ARRAY row, indexed the same way as the rows. Used with INTERCEPT only for
	 * distances beyond a row's last group.
	 */
	private static final float[] SLOPE = new float [] {
			0.23335281f, 0.23347212f, 0.23335606f, 0.23335613f, 0.23335539f, 0.23335367f, 0.23335291f,
	};

	/**
	 * Paired with SLOPE: time = SLOPE[i] * distance + INTERCEPT[i] beyond the end of row i.
	 */
	private static final float[] INTERCEPT = new float [] {
			8.567052f, 7.5333714f, 6.667651f, 8.562906f, 7.877903f, 7.191011f, 6.5055184f,
	};

	/**
	 * Travel-time table with seven rows. The first value of each group is the row's depth: 0, 5,
	 * 10, 15, 20, 25, 30. Row index is depth / 5. Within a row, groups are ordered by rising
	 * distance, from 0 up to 2181.449. getTravelTime depends on that order and on every row
	 * keeping four values per group.
	 */
	private static final float[][] ARRAY = new float [][] {
			new float[] {
					0, 0, 10.637f, 0, 0, 22.264f, 15.738f, 6.619f, 0, 44.527f, 20.839f, 13.238f, 0, 66.79f, 25.94f, 19.857f,
					0, 89.053f, 31.041f, 26.476f, 0, 111.314f, 36.142f, 33.095f, 0, 133.573f, 41.243f, 39.714f, 0, 155.832f,
					46.343f, 46.333f, 0, 178.088f, 51.444f, 52.952f, 0, 200.342f, 56.545f, 59.571f, 0, 222.594f, 61.646f,
					66.190f, 0, 244.842f, 66.747f, 72.809f, 0, 267.088f, 71.848f, 79.428f, 0, 289.331f, 76.949f, 86.047f,
					0, 311.57f, 82.05f, 92.666f, 0, 333.806f, 87.150f, 99.285f, 0, 356.037f, 92.251f, 105.904f, 0, 378.264f,
					97.352f, 112.523f, 0, 400.486f, 102.453f, 119.142f, 0, 422.704f, 107.554f, 125.761f, 0, 444.916f,
					112.655f, 132.380f, 0, 467.123f, 117.756f, 138.999f, 0, 489.324f, 122.857f, 145.618f, 0, 511.519f,
					127.957f, 152.237f, 0, 533.708f, 133.058f, 158.856f, 0, 555.891f, 138.159f, 165.475f, 0, 578.066f,
					143.260f, 172.094f, 0, 600.235f, 148.361f, 178.713f, 0, 622.396f, 153.462f, 185.332f, 0, 644.550f,
					158.563f, 191.951f, 0, 666.696f, 163.663f, 198.570f, 0, 688.834f, 168.764f, 205.189f, 0, 710.963f,
					173.865f, 211.808f, 0, 733.084f, 178.966f, 218.427f, 0, 755.196f, 184.067f, 225.046f, 0, 777.299f,
					189.168f, 231.664f, 0, 799.392f, 194.269f, 238.283f, 0, 821.475f, 199.370f, 244.902f, 0, 843.548f,
					204.470f, 251.521f, 0, 865.612f, 209.571f, 258.140f, 0, 887.664f, 214.672f, 264.759f, 0, 909.706f,
					219.773f, 271.378f, 0, 931.737f, 224.874f, 277.997f, 0, 953.756f, 229.975f, 284.616f, 0, 975.764f,
					235.076f, 291.235f, 0, 997.759f, 240.176f, 297.854f, 0, 1019.743f, 245.277f, 304.473f, 0, 1041.714f,
					250.378f, 311.092f, 0, 1063.673f, 255.479f, 317.711f, 0, 1085.618f, 260.580f, 324.330f, 0, 1107.551f,
					265.681f, 330.949f, 0, 1129.469f, 270.782f, 337.568f, 0, 1151.375f, 275.882f, 344.187f, 0, 1173.266f,
					280.983f, 350.806f, 0, 1195.142f, 286.084f, 357.425f, 0, 1217.005f, 291.185f, 364.044f, 0, 1238.852f,
					296.286f, 370.663f, 0, 1260.684f, 301.387f, 377.282f, 0, 1282.501f, 306.488f, 383.901f, 0, 1304.302f,
					311.589f, 390.520f, 0, 1326.088f, 316.689f, 397.139f, 0, 1347.857f, 321.790f, 403.758f, 0, 1369.61f,
					326.891f, 410.377f, 0, 1391.346f, 331.992f, 416.996f, 0, 1413.065f, 337.093f, 423.615f, 0, 1434.767f,
					342.194f, 430.234f, 0, 1456.452f, 347.295f, 436.853f, 0, 1478.118f, 352.396f, 443.472f, 0, 1499.767f,
					357.496f, 450.091f, 0, 1521.397f, 362.597f, 456.710f, 0, 1543.009f, 367.698f, 463.329f, 0, 1564.602f,
					372.799f, 469.948f, 0, 1586.176f, 377.900f, 476.567f, 0, 1607.731f, 383.001f, 483.186f, 0, 1629.266f,
					388.102f, 489.805f, 0, 1650.782f, 393.202f, 496.424f, 0, 1672.277f, 398.303f, 503.043f, 0, 1693.751f,
					403.404f, 509.662f, 0, 1715.206f, 408.505f, 516.281f, 0, 1736.639f, 413.606f, 522.900f, 0, 1758.051f,
					418.707f, 529.519f, 0, 1779.442f, 423.808f, 536.138f, 0, 1800.811f, 428.909f, 542.757f, 0, 1822.158f,
					434.009f, 549.376f, 0, 1843.482f, 439.110f, 555.995f, 0, 1864.785f, 444.211f, 562.614f, 0, 1886.064f,
					449.312f, 569.233f, 0, 1907.321f, 454.413f, 575.852f, 0, 1928.554f, 459.514f, 582.471f, 0, 1949.764f,
					464.615f, 589.090f, 0, 1970.951f, 469.716f, 595.709f, 0, 1992.113f, 474.816f, 602.328f, 0, 2013.251f,
					479.917f, 608.947f, 0, 2034.364f, 485.018f, 615.566f, 0, 2055.452f, 490.119f, 622.185f, 0, 2076.516f,
					495.220f, 628.804f, 0, 2097.554f, 500.321f, 635.423f, 0, 2118.567f, 505.422f, 642.042f, 0, 2139.554f,
					510.523f, 648.661f, 0, 2160.514f, 515.624f, 655.280f, 0, 2181.449f, 520.725f, 661.899f,

			},
			new float[] {
					5, 0, 9.707f, 1.488f, 5, 22.264f, 14.808f, 6.807f, 5, 44.527f, 19.910f, 13.346f, 5, 66.790f, 24.990f, 19.911f,
					5, 89.053f, 30.090f, 26.515f, 5, 111.314f, 35.179f, 33.110f, 5, 133.573f, 40.297f, 39.745f, 5, 155.832f,
					45.417f, 46.385f, 5, 178.088f, 50.488f, 52.963f, 5, 200.342f, 55.613f, 59.611f, 5, 222.594f, 60.684f,
					66.188f, 5, 244.842f, 65.800f, 72.826f, 5, 267.088f, 70.917f, 79.465f, 5, 289.331f, 76.021f, 86.087f,
					5, 311.57f, 81.095f, 92.67f, 5, 333.806f, 86.182f, 99.270f, 5, 356.037f, 91.322f, 105.939f, 5, 378.264f,
					96.399f, 112.526f, 5, 400.486f, 101.490f, 119.131f, 5, 422.704f, 106.582f, 125.739f, 5, 444.916f,
					111.681f, 132.355f, 5, 467.123f, 116.818f, 139.020f, 5, 489.324f, 121.929f, 145.653f, 5, 511.519f,
					126.990f, 152.219f, 5, 533.708f, 132.100f, 158.850f, 5, 555.891f, 137.192f, 165.458f, 5, 578.066f,
					142.301f, 172.086f, 5, 600.235f, 147.404f, 178.708f, 5, 622.396f, 152.503f, 185.324f, 5, 644.550f,
					157.606f, 191.946f, 5, 666.696f, 162.737f, 198.604f, 5, 688.834f, 167.834f, 205.218f, 5, 710.963f,
					172.900f, 211.790f, 5, 733.084f, 178.001f, 218.409f, 5, 755.196f, 183.117f, 225.048f, 5, 777.299f,
					188.208f, 231.654f, 5, 799.392f, 193.300f, 238.261f, 5, 821.475f, 198.412f, 244.895f, 5, 843.548f,
					203.502f, 251.500f, 5, 865.612f, 208.624f, 258.146f, 5, 887.664f, 213.713f, 264.749f, 5, 909.706f,
					218.840f, 271.403f, 5, 931.737f, 223.942f, 278.022f, 5, 953.756f, 229.021f, 284.613f, 5, 975.764f,
					234.134f, 291.248f, 5, 997.759f, 239.244f, 297.878f, 5, 1019.743f, 244.333f, 304.482f, 5, 1041.714f,
					249.427f, 311.093f, 5, 1063.673f, 254.511f, 317.689f, 5, 1085.618f, 259.628f, 324.329f, 5, 1107.551f,
					264.712f, 330.926f, 5, 1129.469f, 269.821f, 337.555f, 5, 1151.375f, 274.944f, 344.203f, 5, 1173.266f,
					280.043f, 350.820f, 5, 1195.142f, 285.113f, 357.398f, 5, 1217.005f, 290.226f, 364.033f, 5, 1238.852f,
					295.319f, 370.642f, 5, 1260.684f, 300.438f, 377.284f, 5, 1282.501f, 305.562f, 383.934f, 5, 1304.302f,
					310.665f, 390.555f, 5, 1326.088f, 315.765f, 397.173f, 5, 1347.857f, 320.832f, 403.748f, 5, 1369.61f,
					325.938f, 410.373f, 5, 1391.346f, 331.029f, 416.979f, 5, 1413.065f, 336.156f, 423.632f, 5, 1434.767f,
					341.256f, 430.250f, 5, 1456.452f, 346.370f, 436.886f, 5, 1478.118f, 351.454f, 443.484f, 5, 1499.767f,
					356.525f, 450.063f, 5, 1521.397f, 361.647f, 456.709f, 5, 1543.009f, 366.738f, 463.316f, 5, 1564.602f,
					371.866f, 469.970f, 5, 1586.176f, 376.964f, 476.585f, 5, 1607.731f, 382.067f, 483.207f, 5, 1629.266f,
					387.136f, 489.784f, 5, 1650.782f, 392.269f, 496.445f, 5, 1672.277f, 397.362f, 503.054f, 5, 1693.751f,
					402.467f, 509.678f, 5, 1715.206f, 407.557f, 516.283f, 5, 1736.639f, 412.675f, 522.924f, 5, 1758.051f,
					417.757f, 529.519f, 5, 1779.442f, 422.883f, 536.170f, 5, 1800.811f, 427.936f, 542.727f, 5, 1822.158f,
					433.063f, 549.381f, 5, 1843.482f, 438.138f, 555.966f, 5, 1864.785f, 443.259f, 562.611f, 5, 1886.064f,
					448.360f, 569.229f, 5, 1907.321f, 453.482f, 575.876f, 5, 1928.554f, 458.554f, 582.458f, 5, 1949.764f,
					463.648f, 589.067f, 5, 1970.951f, 468.780f, 595.727f, 5, 1992.113f, 473.872f, 602.334f, 5, 2013.251f,
					478.945f, 608.917f, 5, 2034.364f, 484.079f, 615.579f, 5, 2055.452f, 489.150f, 622.160f, 5, 2076.516f,
					494.257f, 628.786f, 5, 2097.554f, 500.321f, 635.423f, 5, 2118.567f, 505.422f, 642.042f, 5, 2139.554f,
					510.523f, 648.661f, 5, 2160.514f, 515.624f, 655.280f, 5, 2181.449f, 520.725f, 661.899f,
			},
			new float[] {
					10, 0, 8.763f, 2.976f, 10, 22.264f, 13.843f, 7.259f, 10, 44.527f, 18.941f, 13.567f, 10, 66.790f, 24.036f, 20.069f,
					10, 89.053f, 29.148f, 26.647f, 10, 111.314f, 34.233f, 33.213f, 10, 133.573f, 39.344f, 39.822f, 10, 155.832f,
					44.424f, 46.398f, 10, 178.088f, 49.543f, 53.030f, 10, 200.342f, 54.634f, 59.627f, 10, 222.594f, 59.775f,
					66.289f, 10, 244.842f, 64.860f, 72.883f, 10, 267.088f, 69.955f, 79.489f, 10, 289.331f, 75.037f, 86.079f,
					10, 311.57f, 80.128f, 92.681f, 10, 333.806f, 85.261f, 99.338f, 10, 356.037f, 90.342f, 105.929f, 10, 378.264f,
					95.439f, 112.540f, 10, 400.486f, 100.544f, 119.162f, 10, 422.704f, 105.649f, 125.785f, 10, 444.916f,
					110.746f, 132.398f, 10, 467.123f, 115.884f, 139.063f, 10, 489.324f, 120.963f, 145.652f, 10, 511.519f,
					126.043f, 152.243f, 10, 533.708f, 131.172f, 158.897f, 10, 555.891f, 136.266f, 165.507f, 10, 578.066f,
					141.386f, 172.149f, 10, 600.235f, 146.470f, 178.745f, 10, 622.396f, 151.554f, 185.341f, 10, 644.550f,
					156.656f, 191.961f, 10, 666.696f, 161.748f, 198.567f, 10, 688.834f, 166.873f, 205.217f, 10, 710.963f,
					171.985f, 211.850f, 10, 733.084f, 177.062f, 218.437f, 10, 755.196f, 182.191f, 225.092f, 10, 777.299f,
					187.259f, 231.668f, 10, 799.392f, 192.364f, 238.291f, 10, 821.475f, 197.497f, 244.952f, 10, 843.548f,
					202.568f, 251.532f, 10, 865.612f, 207.661f, 258.139f, 10, 887.664f, 212.771f, 264.770f, 10, 909.706f,
					217.892f, 271.415f, 10, 931.737f, 222.952f, 277.980f, 10, 953.756f, 228.060f, 284.608f, 10, 975.764f,
					233.166f, 291.234f, 10, 997.759f, 238.263f, 297.848f, 10, 1019.743f, 243.393f, 304.504f, 10, 1041.714f,
					248.495f, 311.124f, 10, 1063.673f, 253.575f, 317.716f, 10, 1085.618f, 258.688f, 324.351f, 10, 1107.551f,
					263.798f, 330.981f, 10, 1129.469f, 268.864f, 337.555f, 10, 1151.375f, 273.986f, 344.200f, 10, 1173.266f,
					279.094f, 350.828f, 10, 1195.142f, 284.164f, 357.407f, 10, 1217.005f, 289.287f, 364.055f, 10, 1238.852f,
					294.388f, 370.673f, 10, 1260.684f, 299.510f, 377.320f, 10, 1282.501f, 304.603f, 383.928f, 10, 1304.302f,
					309.694f, 390.535f, 10, 1326.088f, 314.779f, 397.132f, 10, 1347.857f, 319.886f, 403.759f, 10, 1369.61f,
					325.016f, 410.416f, 10, 1391.346f, 330.118f, 417.036f, 10, 1413.065f, 335.206f, 423.638f, 10, 1434.767f,
					340.312f, 430.263f, 10, 1456.452f, 345.408f, 436.877f, 10, 1478.118f, 350.504f, 443.488f, 10, 1499.767f,
					355.625f, 450.133f, 10, 1521.397f, 360.721f, 456.746f, 10, 1543.009f, 365.820f, 463.363f, 10, 1564.602f,
					370.915f, 469.973f, 10, 1586.176f, 376.025f, 476.604f, 10, 1607.731f, 381.111f, 483.204f, 10, 1629.266f,
					386.203f, 489.811f, 10, 1650.782f, 391.311f, 496.439f, 10, 1672.277f, 396.402f, 503.046f, 10, 1693.751f,
					401.523f, 509.690f, 10, 1715.206f, 406.604f, 516.283f, 10, 1736.639f, 411.716f, 522.917f, 10, 1758.051f,
					416.814f, 529.532f, 10, 1779.442f, 421.893f, 536.122f, 10, 1800.811f, 427.016f, 542.771f, 10, 1822.158f,
					432.121f, 549.395f, 10, 1843.482f, 437.217f, 556.008f, 10, 1864.785f, 442.300f, 562.603f, 10, 1886.064f,
					447.421f, 569.248f, 10, 1907.321f, 452.517f, 575.860f, 10, 1928.554f, 457.610f, 582.469f, 10, 1949.764f,
					462.705f, 589.081f, 10, 1970.951f, 467.796f, 595.686f, 10, 1992.113f, 472.935f, 602.355f, 10, 2013.251f,
					478.007f, 608.937f, 10, 2034.364f, 483.127f, 615.579f, 10, 2055.452f, 488.235f, 622.208f, 10, 2076.516f,
					493.307f, 628.790f, 10, 2097.554f, 498.446f, 635.457f, 10, 2118.567f, 503.519f, 642.041f, 10, 2139.554f,
					508.616f, 648.655f, 10, 2160.514f, 513.739f, 655.302f, 10, 2181.449f, 518.848f, 661.931f,
			},
			new float[] {
					15, 0, 10.660f, 4.464f, 15, 22.264f, 15.733f, 7.978f, 15, 44.527f, 20.814f, 13.939f, 15, 66.790f, 25.938f, 20.351f,
					15, 89.053f, 31.020f, 26.823f, 15, 111.314f, 36.136f, 33.387f, 15, 133.573f, 41.248f, 39.971f, 15, 155.832f,
					46.348f, 46.554f, 15, 178.088f, 51.456f, 53.155f, 15, 200.342f, 56.542f, 59.734f, 15, 222.594f, 61.646f,
					66.340f, 15, 244.842f, 66.762f, 72.965f, 15, 267.088f, 71.841f, 79.545f, 15, 289.331f, 76.933f, 86.143f,
					15, 311.57f, 82.047f, 92.770f, 15, 333.806f, 87.147f, 99.381f, 15, 356.037f, 92.235f, 105.976f, 15, 378.264f,
					97.359f, 112.620f, 15, 400.486f, 102.459f, 119.233f, 15, 422.704f, 107.537f, 125.818f, 15, 444.916f,
					112.663f, 132.466f, 15, 467.123f, 117.759f, 139.074f, 15, 489.324f, 122.861f, 145.692f, 15, 511.519f,
					127.945f, 152.286f, 15, 533.708f, 133.040f, 158.894f, 15, 555.891f, 138.142f, 165.512f, 15, 578.066f,
					143.259f, 172.150f, 15, 600.235f, 148.341f, 178.742f, 15, 622.396f, 153.470f, 185.396f, 15, 644.550f,
					158.540f, 191.973f, 15, 666.696f, 163.654f, 198.607f, 15, 688.834f, 168.788f, 205.268f, 15, 710.963f,
					173.860f, 211.848f, 15, 733.084f, 178.971f, 218.479f, 15, 755.196f, 184.047f, 225.063f, 15, 777.299f,
					189.159f, 231.696f, 15, 799.392f, 194.289f, 238.351f, 15, 821.475f, 199.348f, 244.916f, 15, 843.548f,
					204.467f, 251.556f, 15, 865.612f, 209.595f, 258.210f, 15, 887.664f, 214.678f, 264.804f, 15, 909.706f,
					219.796f, 271.444f, 15, 931.737f, 224.858f, 278.013f, 15, 953.756f, 229.963f, 284.637f, 15, 975.764f,
					235.055f, 291.243f, 15, 997.759f, 240.158f, 297.863f, 15, 1019.743f, 245.260f, 304.484f, 15, 1041.714f,
					250.393f, 311.144f, 15, 1063.673f, 255.494f, 317.762f, 15, 1085.618f, 260.602f, 324.390f, 15, 1107.551f,
					265.697f, 331.001f, 15, 1129.469f, 270.770f, 337.582f, 15, 1151.375f, 275.865f, 344.193f, 15, 1173.266f,
					280.979f, 350.829f, 15, 1195.142f, 286.091f, 357.462f, 15, 1217.005f, 291.196f, 364.086f, 15, 1238.852f,
					296.281f, 370.684f, 15, 1260.684f, 301.402f, 377.328f, 15, 1282.501f, 306.487f, 383.927f, 15, 1304.302f,
					311.594f, 390.553f, 15, 1326.088f, 316.679f, 397.150f, 15, 1347.857f, 321.807f, 403.805f, 15, 1369.61f,
					326.899f, 410.411f, 15, 1391.346f, 331.974f, 416.996f, 15, 1413.065f, 337.077f, 423.618f, 15, 1434.767f,
					342.209f, 430.277f, 15, 1456.452f, 347.299f, 436.882f, 15, 1478.118f, 352.403f, 443.504f, 15, 1499.767f,
					357.497f, 450.114f, 15, 1521.397f, 362.590f, 456.723f, 15, 1543.009f, 367.694f, 463.345f, 15, 1564.602f,
					372.785f, 469.951f, 15, 1586.176f, 377.919f, 476.613f, 15, 1607.731f, 382.976f, 483.174f, 15, 1629.266f,
					388.104f, 489.829f, 15, 1650.782f, 393.188f, 496.425f, 15, 1672.277f, 398.307f, 503.067f, 15, 1693.751f,
					403.425f, 509.708f, 15, 1715.206f, 408.527f, 516.328f, 15, 1736.639f, 413.611f, 522.925f, 15, 1758.051f,
					418.688f, 529.513f, 15, 1779.442f, 423.805f, 536.153f, 15, 1800.811f, 428.920f, 542.790f, 15, 1822.158f,
					434.001f, 549.383f, 15, 1843.482f, 439.118f, 556.022f, 15, 1864.785f, 444.203f, 562.621f, 15, 1886.064f,
					449.331f, 569.275f, 15, 1907.321f, 454.404f, 575.857f, 15, 1928.554f, 459.512f, 582.485f, 15, 1949.764f,
					464.596f, 589.082f, 15, 1970.951f, 469.716f, 595.726f, 15, 1992.113f, 474.804f, 602.327f, 15, 2013.251f,
					479.921f, 608.968f, 15, 2034.364f, 485.044f, 615.615f, 15, 2055.452f, 490.136f, 622.222f, 15, 2076.516f,
					495.232f, 628.836f, 15, 2097.554f, 500.339f, 635.462f, 15, 2118.567f, 505.444f, 642.086f, 15, 2139.554f,
					510.501f, 648.648f, 15, 2160.514f, 515.627f, 655.299f, 15, 2181.449f, 520.723f, 661.912f,
			},
			new float[] {
					20, 0, 9.972f, 5.801f, 20, 22.264f, 15.050f, 8.719f, 20, 44.527f, 20.164f, 14.355f, 20, 66.790f, 25.251f, 20.592f,
					20, 89.053f, 30.344f, 27.027f, 20, 111.314f, 35.469f, 33.577f, 20, 133.573f, 40.534f, 40.088f, 20, 155.832f,
					45.633f, 46.660f, 20, 178.088f, 50.735f, 53.248f, 20, 200.342f, 55.874f, 59.892f, 20, 222.594f, 60.958f,
					66.470f, 20, 244.842f, 66.056f, 73.069f, 20, 267.088f, 71.175f, 79.699f, 20, 289.331f, 76.238f, 86.258f,
					20, 311.57f, 81.356f, 92.890f, 20, 333.806f, 86.451f, 99.493f, 20, 356.037f, 91.545f, 106.097f, 20, 378.264f,
					96.677f, 112.750f, 20, 400.486f, 101.776f, 119.361f, 20, 422.704f, 106.861f, 125.955f, 20, 444.916f,
					111.959f, 132.566f, 20, 467.123f, 117.053f, 139.173f, 20, 489.324f, 122.182f, 145.824f, 20, 511.519f,
					127.277f, 152.432f, 20, 533.708f, 132.358f, 159.022f, 20, 555.891f, 137.465f, 165.647f, 20, 578.066f,
					142.576f, 172.277f, 20, 600.235f, 147.671f, 178.886f, 20, 622.396f, 152.797f, 185.536f, 20, 644.550f,
					157.879f, 192.129f, 20, 666.696f, 162.983f, 198.749f, 20, 688.834f, 168.072f, 205.351f, 20, 710.963f,
					173.199f, 212.003f, 20, 733.084f, 178.289f, 218.606f, 20, 755.196f, 183.402f, 225.240f, 20, 777.299f,
					188.458f, 231.799f, 20, 799.392f, 193.593f, 238.461f, 20, 821.475f, 198.668f, 245.045f, 20, 843.548f,
					203.778f, 251.675f, 20, 865.612f, 208.906f, 258.328f, 20, 887.664f, 213.961f, 264.886f, 20, 909.706f,
					219.093f, 271.544f, 20, 931.737f, 224.179f, 278.143f, 20, 953.756f, 229.275f, 284.755f, 20, 975.764f,
					234.363f, 291.357f, 20, 997.759f, 239.470f, 297.982f, 20, 1019.743f, 244.581f, 304.614f, 20, 1041.714f,
					249.679f, 311.229f, 20, 1063.673f, 254.802f, 317.875f, 20, 1085.618f, 259.878f, 324.462f, 20, 1107.551f,
					265.009f, 331.120f, 20, 1129.469f, 270.093f, 337.716f, 20, 1151.375f, 275.203f, 344.346f, 20, 1173.266f,
					280.304f, 350.965f, 20, 1195.142f, 285.409f, 357.589f, 20, 1217.005f, 290.513f, 364.211f, 20, 1238.852f,
					295.596f, 370.806f, 20, 1260.684f, 300.688f, 377.413f, 20, 1282.501f, 305.817f, 384.068f, 20, 1304.302f,
					310.901f, 390.665f, 20, 1326.088f, 315.995f, 397.274f, 20, 1347.857f, 321.105f, 403.906f, 20, 1369.61f,
					326.216f, 410.537f, 20, 1391.346f, 331.322f, 417.161f, 20, 1413.065f, 336.409f, 423.763f, 20, 1434.767f,
					341.530f, 430.407f, 20, 1456.452f, 346.613f, 437.002f, 20, 1478.118f, 351.706f, 443.612f, 20, 1499.767f,
					356.801f, 450.222f, 20, 1521.397f, 361.914f, 456.857f, 20, 1543.009f, 367.015f, 463.475f, 20, 1564.602f,
					372.132f, 470.115f, 20, 1586.176f, 377.223f, 476.720f, 20, 1607.731f, 382.335f, 483.355f, 20, 1629.266f,
					387.417f, 489.949f, 20, 1650.782f, 392.510f, 496.557f, 20, 1672.277f, 397.608f, 503.173f, 20, 1693.751f,
					402.718f, 509.803f, 20, 1715.206f, 407.824f, 516.428f, 20, 1736.639f, 412.931f, 523.055f, 20, 1758.051f,
					418.029f, 529.669f, 20, 1779.442f, 423.111f, 536.264f, 20, 1800.811f, 428.244f, 542.924f, 20, 1822.158f,
					433.316f, 549.505f, 20, 1843.482f, 438.437f, 556.150f, 20, 1864.785f, 443.516f, 562.740f, 20, 1886.064f,
					448.631f, 569.378f, 20, 1907.321f, 453.748f, 576.017f, 20, 1928.554f, 458.812f, 582.589f, 20, 1949.764f,
					463.938f, 589.240f, 20, 1970.951f, 469.022f, 595.838f, 20, 1992.113f, 474.119f, 602.451f, 20, 2013.251f,
					479.240f, 609.096f, 20, 2034.364f, 484.321f, 615.689f, 20, 2055.452f, 489.419f, 622.303f, 20, 2076.516f,
					494.531f, 628.937f, 20, 2097.554f, 499.638f, 635.564f, 20, 2118.567f, 504.737f, 642.180f, 20, 2139.554f,
					509.822f, 648.779f, 20, 2160.514f, 514.944f, 655.425f, 20, 2181.449f, 520.047f, 662.047f,
			},
			new float[] {
					25, 0, 9.286f, 7.138f, 25, 22.264f, 14.350f, 9.589f, 25, 44.527f, 19.471f, 14.811f, 25, 66.790f, 24.553f, 20.862f,
					25, 89.053f, 29.670f, 27.254f, 25, 111.314f, 34.768f, 33.734f, 25, 133.573f, 39.859f, 40.259f, 25, 155.832f,
					44.984f, 46.855f, 25, 178.088f, 50.063f, 53.407f, 25, 200.342f, 55.148f, 59.976f, 25, 222.594f, 60.277f,
					66.610f, 25, 244.842f, 65.397f, 73.235f, 25, 267.088f, 70.479f, 79.816f, 25, 289.331f, 75.593f, 86.440f,
					25, 311.57f, 80.666f, 93.012f, 25, 333.806f, 85.772f, 99.630f, 25, 356.037f, 90.857f, 106.220f, 25, 378.264f,
					95.980f, 112.861f, 25, 400.486f, 101.062f, 119.450f, 25, 422.704f, 106.197f, 126.108f, 25, 444.916f,
					111.292f, 132.715f, 25, 467.123f, 116.378f, 139.310f, 25, 489.324f, 121.482f, 145.930f, 25, 511.519f,
					126.578f, 152.540f, 25, 533.708f, 131.684f, 159.162f, 25, 555.891f, 136.789f, 165.783f, 25, 578.066f,
					141.889f, 172.399f, 25, 600.235f, 146.990f, 179.015f, 25, 622.396f, 152.107f, 185.653f, 25, 644.550f,
					157.194f, 192.252f, 25, 666.696f, 162.278f, 198.848f, 25, 688.834f, 167.404f, 205.497f, 25, 710.963f,
					172.494f, 212.101f, 25, 733.084f, 177.603f, 218.728f, 25, 755.196f, 182.698f, 225.338f, 25, 777.299f,
					187.800f, 231.957f, 25, 799.392f, 192.879f, 238.546f, 25, 821.475f, 197.994f, 245.183f, 25, 843.548f,
					203.095f, 251.801f, 25, 865.612f, 208.187f, 258.406f, 25, 887.664f, 213.277f, 265.011f, 25, 909.706f,
					218.388f, 271.642f, 25, 931.737f, 223.494f, 278.267f, 25, 953.756f, 228.579f, 284.863f, 25, 975.764f,
					233.704f, 291.513f, 25, 997.759f, 238.813f, 298.142f, 25, 1019.743f, 243.884f, 304.721f, 25, 1041.714f,
					248.998f, 311.357f, 25, 1063.673f, 254.086f, 317.959f, 25, 1085.618f, 259.189f, 324.579f, 25, 1107.551f,
					264.295f, 331.205f, 25, 1129.469f, 269.385f, 337.809f, 25, 1151.375f, 274.508f, 344.456f, 25, 1173.266f,
					279.594f, 351.055f, 25, 1195.142f, 284.694f, 357.673f, 25, 1217.005f, 289.786f, 364.280f, 25, 1238.852f,
					294.935f, 370.961f, 25, 1260.684f, 299.997f, 377.529f, 25, 1282.501f, 305.096f, 384.144f, 25, 1304.302f,
					310.226f, 390.801f, 25, 1326.088f, 315.296f, 397.379f, 25, 1347.857f, 320.427f, 404.037f, 25, 1369.61f,
					325.512f, 410.635f, 25, 1391.346f, 330.600f, 417.237f, 25, 1413.065f, 335.720f, 423.880f, 25, 1434.767f,
					340.821f, 430.498f, 25, 1456.452f, 345.939f, 437.140f, 25, 1478.118f, 351.023f, 443.736f, 25, 1499.767f,
					356.113f, 450.341f, 25, 1521.397f, 361.199f, 456.940f, 25, 1543.009f, 366.330f, 463.598f, 25, 1564.602f,
					371.445f, 470.235f, 25, 1586.176f, 376.536f, 476.842f, 25, 1607.731f, 381.624f, 483.443f, 25, 1629.266f,
					386.740f, 490.081f, 25, 1650.782f, 391.850f, 496.712f, 25, 1672.277f, 396.929f, 503.302f, 25, 1693.751f,
					402.020f, 509.908f, 25, 1715.206f, 407.151f, 516.566f, 25, 1736.639f, 412.231f, 523.158f, 25, 1758.051f,
					417.325f, 529.767f, 25, 1779.442f, 422.422f, 536.382f, 25, 1800.811f, 427.513f, 542.988f, 25, 1822.158f,
					432.653f, 549.657f, 25, 1843.482f, 437.760f, 556.283f, 25, 1864.785f, 442.832f, 562.865f, 25, 1886.064f,
					447.955f, 569.512f, 25, 1907.321f, 453.027f, 576.093f, 25, 1928.554f, 458.129f, 582.714f, 25, 1949.764f,
					463.224f, 589.326f, 25, 1970.951f, 468.338f, 595.960f, 25, 1992.113f, 473.436f, 602.576f, 25, 2013.251f,
					478.559f, 609.224f, 25, 2034.364f, 483.661f, 615.843f, 25, 2055.452f, 488.749f, 622.446f, 25, 2076.516f,
					493.868f, 629.089f, 25, 2097.554f, 498.952f, 635.685f, 25, 2118.567f, 504.027f, 642.271f, 25, 2139.554f,
					509.167f, 648.940f, 25, 2160.514f, 514.241f, 655.524f, 25, 2181.449f, 519.359f, 662.164f,
			},
			new float[] {
					30, 0, 8.601f, 8.475f, 30, 22.264f, 13.676f, 10.590f, 30, 44.527f, 18.758f, 15.353f, 30, 66.790f, 23.895f, 21.238f,
					30, 89.053f, 29.005f, 27.517f, 30, 111.314f, 34.058f, 33.895f, 30, 133.573f, 39.203f, 40.464f, 30, 155.832f,
					44.303f, 47.014f, 30, 178.088f, 49.377f, 53.552f, 30, 200.342f, 54.485f, 60.145f, 30, 222.594f, 59.586f,
					66.738f, 30, 244.842f, 64.680f, 73.328f, 30, 267.088f, 69.770f, 79.917f, 30, 289.331f, 74.896f, 86.554f,
					30, 311.57f, 79.985f, 93.147f, 30, 333.806f, 85.081f, 99.750f, 30, 356.037f, 90.177f, 106.353f, 30, 378.264f,
					95.275f, 112.962f, 30, 400.486f, 100.376f, 119.575f, 30, 422.704f, 105.489f, 126.205f, 30, 444.916f,
					110.597f, 132.827f, 30, 467.123f, 115.697f, 139.441f, 30, 489.324f, 120.810f, 146.072f, 30, 511.519f,
					125.899f, 152.671f, 30, 533.708f, 131.022f, 159.316f, 30, 555.891f, 136.118f, 165.926f, 30, 578.066f,
					141.173f, 172.483f, 30, 600.235f, 146.301f, 179.134f, 30, 622.396f, 151.400f, 185.749f, 30, 644.550f,
					156.487f, 192.347f, 30, 666.696f, 161.586f, 198.962f, 30, 688.834f, 166.699f, 205.594f, 30, 710.963f,
					171.792f, 212.201f, 30, 733.084f, 176.914f, 218.846f, 30, 755.196f, 181.987f, 225.427f, 30, 777.299f,
					187.127f, 232.096f, 30, 799.392f, 192.205f, 238.684f, 30, 821.475f, 197.301f, 245.296f, 30, 843.548f,
					202.388f, 251.895f, 30, 865.612f, 207.502f, 258.531f, 30, 887.664f, 212.632f, 265.186f, 30, 909.706f,
					217.719f, 271.785f, 30, 931.737f, 222.807f, 278.387f, 30, 953.756f, 227.919f, 285.020f, 30, 975.764f,
					232.995f, 291.606f, 30, 997.759f, 238.098f, 298.227f, 30, 1019.743f, 243.221f, 304.874f, 30, 1041.714f,
					248.296f, 311.458f, 30, 1063.673f, 253.402f, 318.082f, 30, 1085.618f, 258.528f, 324.734f, 30, 1107.551f,
					263.606f, 331.322f, 30, 1129.469f, 268.735f, 337.977f, 30, 1151.375f, 273.841f, 344.602f, 30, 1173.266f,
					278.913f, 351.184f, 30, 1195.142f, 283.999f, 357.782f, 30, 1217.005f, 289.118f, 364.425f, 30, 1238.852f,
					294.237f, 371.067f, 30, 1260.684f, 299.331f, 377.676f, 30, 1282.501f, 304.438f, 384.303f, 30, 1304.302f,
					309.539f, 390.921f, 30, 1326.088f, 314.621f, 397.516f, 30, 1347.857f, 319.727f, 404.140f, 30, 1369.61f,
					324.834f, 410.768f, 30, 1391.346f, 329.950f, 417.406f, 30, 1413.065f, 335.052f, 424.025f, 30, 1434.767f,
					340.137f, 430.624f, 30, 1456.452f, 345.242f, 437.247f, 30, 1478.118f, 350.317f, 443.833f, 30, 1499.767f,
					355.446f, 450.487f, 30, 1521.397f, 360.530f, 457.084f, 30, 1543.009f, 365.656f, 463.736f, 30, 1564.602f,
					370.721f, 470.307f, 30, 1586.176f, 375.816f, 476.918f, 30, 1607.731f, 380.937f, 483.564f, 30, 1629.266f,
					386.029f, 490.170f, 30, 1650.782f, 391.140f, 496.803f, 30, 1672.277f, 396.238f, 503.417f, 30, 1693.751f,
					401.340f, 510.038f, 30, 1715.206f, 406.453f, 516.672f, 30, 1736.639f, 411.565f, 523.305f, 30, 1758.051f,
					416.633f, 529.881f, 30, 1779.442f, 421.769f, 536.545f, 30, 1800.811f, 426.872f, 543.167f, 30, 1822.158f,
					431.960f, 549.769f, 30, 1843.482f, 437.038f, 556.358f, 30, 1864.785f, 442.140f, 562.978f, 30, 1886.064f,
					447.249f, 569.608f, 30, 1907.321f, 452.349f, 576.226f, 30, 1928.554f, 457.469f, 582.868f, 30, 1949.764f,
					462.556f, 589.469f, 30, 1970.951f, 467.640f, 596.067f, 30, 1992.113f, 472.739f, 602.683f, 30, 2013.251f,
					477.865f, 609.334f, 30, 2034.364f, 482.954f, 615.938f, 30, 2055.452f, 488.063f, 622.567f, 30, 2076.516f,
					493.141f, 629.156f, 30, 2097.554f, 498.281f, 635.826f, 30, 2118.567f, 503.366f, 642.424f, 30, 2139.554f,
					508.466f, 649.042f, 30, 2160.514f, 513.553f, 655.643f, 30, 2181.449f, 518.649f, 662.255f,
			},
	};

	/**
	 * One client shared by get and post.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Returns a power of two, 1 when the image already fits. Doubles only while both halved sides,
	 * divided by the current factor, stay above the request. This keeps the decoded image at least
	 * as large as requested. A 4000x3000 image with a request of 800x600 gives halves 2000 and
	 * 1500. Factor 2 passes (1000 > 800, 750 > 600). Factor 4 fails (375 > 600 is false). The
	 * result is 2, which decodes to 2000x1500.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,   
			int reqWidth, int reqHeight) {  
		// Raw height and width of image  
		final int height = options.outHeight;  
		final int width = options.outWidth;  
		int inSampleSize = 1;  

		if (height > reqHeight || width > reqWidth) {  

			// 取实际宽高的一半  
			final int heightRatio = height / 2;  
			final int widthRatio = width / 2;  

			while ((heightRatio / inSampleSize) > reqHeight
					&& (widthRatio / inSampleSize) > reqWidth) {	
				inSampleSize *= 2;	
			}
		}  

		return inSampleSize;  
	}

	/**
	 *  加载压缩照
	 */
	public static Bitmap decodeSampledBitmapFromFile(String fileString, 
			int reqWidth, int reqHeight) {  

		// 第一次解析将inJustDecodeBounds设置为true,来获取图片大小  
		final BitmapFactory.Options options = new BitmapFactory.Options();  
		// With inJustDecodeBounds set, the first decode returns no bitmap and only fills outWidth
		// and outHeight for calculateInSampleSize.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileString, options);

		// 调用上面定义的方法计算inSampleSize值  
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);  
		Log.d("sss", "subsample:" + options.inSampleSize);

		// 使用获取到的inSampleSize值再次解析图片  
		options.inJustDecodeBounds = false;
		Log.d("sss", "decode: " + fileString);
		Log.d("sss", "exist: " + new File(fileString).exists());

		return BitmapFactory.decodeFile(fileString, options); 
	}

	/**
	 * url is appended to BASE_URL, which already ends with a slash, so relative paths are passed
	 * without a leading one.
	 */
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	private static final String BASE_URL = "http://203.0.113.10:12001/reg/";
	private static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}

	/**
	 * Device time corrected by the stored offset from NTP time. With no stored offset (default 0),
	 * this is the plain device clock.
	 */
	public static long getCalibratedTime(Context context) {
		return System.currentTimeMillis() - getPref(context).getLong("PREF_KEY_TIME_AHEAD_OF_NTP_TIME_IN_MILLISECONDS", 0);
	}

	/**
	 * Looks up a travel time from ARRAY by depth and epicentral distance. depth and distance are
	 * expected to be zero or more: the depth row index must not go below zero, and the backward
	 * walk stops at the first group, whose distance is 0.
	 */
	public static float getTravelTime(float depth, float distance) {
		// The depth picks a row in 5-unit steps, rounding down: depth 12 gives row 2, and anything
		// from 35 up is clamped to row 6, the deepest row.
		int index = (int)(depth / 5);

		if (index > 6) index = 6;

		float[] ptr = ARRAY[index];
		// Each row is a flat run of four-float groups: depth, distance, then two times. ptr.length
		// - 3 is the distance slot of the last group, and length + 1 and length + 2 are that
		// group's two times.
		int length = ptr.length - 3;

		float rval;

		// Past the last tabulated distance the time is extended linearly with this row's SLOPE and
		// INTERCEPT. Row 0 at distance 2200 gives 0.23335281 * 2200 + 8.567052 ≈ 521.94.
		if (distance > ptr[length]) {
			rval = SLOPE[index] * distance + INTERCEPT[index];
		} else if(distance == ptr[length]){
			rval = ptr[length + 1];
		} else {
			// Steps back one group at a time until the group's distance is not above the requested
			// one. That group and the next one bracket the distance. length stays of the form 4k +
			// 1, so length + 4 is always the next group's distance.
			while (length > 0 && distance < ptr[length])
				length -= 4;

			// f is the fraction of the way between the two bracketing distances. Depth 12 at
			// distance 30 uses row 2, groups at 22.264 and 44.527: f = 7.736 / 22.263 ≈ 0.347.
			float f = (distance - ptr[length]) / (ptr[length + 4] - ptr[length]);
			// Same example: sn = 13.843 + (18.941 - 13.843) * 0.347 ≈ 15.61.
			float sn = ptr[length + 1] + (ptr[length + 5] - ptr[length + 1]) * f;
			// Same example: sg = 7.259 + (13.567 - 7.259) * 0.347 ≈ 9.45.
			float sg = ptr[length + 2] + (ptr[length + 6] - ptr[length + 2]) * f;
			// The smaller of the two interpolated times is returned, 9.45 in the example above.
			rval = sn < sg ? sn : sg;
		}

		return rval;
	}

	/**
	 * Estimates intensity from magnitude and distance, using the natural log. Magnitude 6 at
	 * distance 50: 2.941 + 8.178 - 1.494 * ln(57) ≈ 5.08. The + 7 keeps the log argument positive
	 * at distance 0, where ln(7) ≈ 1.95.
	 */
	public static float getIntensity(float magnitude, float distance) {
		float r = (float) (2.941 + 1.363 * magnitude - 1.494 * Math.log(distance + 7));

		// Small events far away would give negative values, so the result is floored at 0.
		if (r < 0) r = 0;

		return r;
	}

	/**
	 * Great-circle (haversine) distance between two points in degrees, returned in kilometres on a
	 * 6371 km sphere. One degree of longitude along the equator comes out at about 111.19.
	 */
	public static float distance(float lat_a, float lng_a, float lat_b, float lng_b) { 
		final double EARTH_RADIUS = 6371; 
		double radLat1 = Math.toRadians(lat_b - lat_a); 
		double radLng1 = Math.toRadians(lng_b - lng_a); 
		double slat = Math.sin(radLat1 / 2); 
		double slng = Math.sin(radLng1 / 2); 
		double s = slat * slat + Math.cos(Math.toRadians(lat_a)) *   
				Math.cos(Math.toRadians(lat_b)) * slng * slng; 
		// Converts the haversine term to the central angle in radians. atan2 stays well defined
		// for points that are close together or nearly opposite.
		s = 2 * Math.atan2(Math.sqrt(s), Math.sqrt(1 - s)); 

		return (float)(s * EARTH_RADIUS); 
	} 

	/**
	 * One Toast is shared by all showToast calls, so a new message replaces the current one
	 * instead of queueing behind it. It is created with the first caller's context and kept in a
	 * static field.
	 */
	public static void showToast(Context context, String text) {
		if (toast == null) toast = new Toast(context);
		View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.toast);
		textView.setText(text);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showToast(Context context, int resID) {
		if (toast == null) toast = new Toast(context);
		View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.toast);
		textView.setText(context.getString(resID));
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * length is passed straight to setDuration, so Toast.LENGTH_SHORT or Toast.LENGTH_LONG are
	 * expected.
	 */
	public static void showToast(Context context, String text, int length) {
		if (toast == null) toast = new Toast(context);
		View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.toast);
		textView.setText(text);
		toast.setView(view);
		toast.setDuration(length);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static String getPlatform() {
		return Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE;
	}

	/**
	 * When the device reports no id, a random UUID is used. It is committed under PREF_KEY_IMEI so
	 * the same value is returned on later calls.
	 */
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();

		if (imei == null || imei.length() == 0) {
			imei = getPref(context).getString("PREF_KEY_IMEI", null);

			if (imei == null) {
				imei = UUID.randomUUID().toString();
				getPref(context).edit().putString("PREF_KEY_IMEI", imei).commit();
			}
		}

		return imei;
	}

	/**
	 * Falls back to the "unknown" string when the package lookup fails.
	 */
	public static String getVersionString(Context context) {
		try {
			return context.getString(R.string.version_string) + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return context.getString(R.string.version_string_unknown);
		}
	}

	/**
	 * Copies array into a zero-filled array of byteQuantity bytes: [1, 2] with size 4 gives [1, 2,
	 * 0, 0]. byteQuantity must be at least array.length.
	 */
	public static byte[] fillArrayToSize(byte[] array, int byteQuantity) {
		byte[] newbyte = new byte[byteQuantity];
		for (int i=array.length - 1; i>-1; i--) 
			newbyte[i] = array[i];

		return newbyte;
	}

	/**
	 * Every preference key in this class lives in this one private file.
	 */
	public static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", Context.MODE_PRIVATE);
	}

	/**
	 * The near/far wording depends on the distance of the item's last subitem, not of the subitem
	 * passed in. Below 800 km counts as near. The item's subitem list must not be empty, or
	 * items.get(-1) throws IndexOutOfBoundsException.
	 */
	public static String getBelowThresholdToast(AlertSubitem subitem) {
		StringBuilder sb = new StringBuilder();
		sb.append("实时收到并小于当时阈值");
		sb.append("（");
		sb.append(subitem.getThenMagnitudeThreshold());
		sb.append("级，");
		sb.append(subitem.getThenIntensityThreshold());
		sb.append("度");
		sb.append("）");

		List<AlertSubitem> items = subitem.getItem().getSubitems();
		AlertSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append("的地震预警信息");
		} else {
			sb.append("的远震（震中距大于800千米）地震预警信息");
		}

		return sb.toString();
	}

	public static String getBelowThresholdToast(CollectionSubitem subitem) {
		StringBuilder sb = new StringBuilder();
		sb.append("实时收到并小于当时阈值");
		sb.append("（");
		sb.append(subitem.getThenMagnitudeThreshold());
		sb.append("级，");
		sb.append(subitem.getThenIntensityThreshold());
		sb.append("度");
		sb.append("）");

		List<CollectionSubitem> items = subitem.getItem().getSubitems();
		CollectionSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append("的地震预警信息");
		} else {
			sb.append("的远震（震中距大于800千米）地震预警信息");
		}

		return sb.toString();
	}

	/**
	 * Same threshold text as getBelowThresholdToast, followed by the delay text. Near/far again
	 * comes from the last subitem, and the list must not be empty.
	 */
	public static String getBelowThresholdButDelayToast(AlertSubitem subitem) {
		StringBuilder sb = new StringBuilder();
		sb.append("实时收到并小于当时阈值");
		sb.append("（");
		sb.append(subitem.getThenMagnitudeThreshold());
		sb.append("级，");
		sb.append(subitem.getThenIntensityThreshold());
		sb.append("度");
		sb.append("）");

		sb.append("，但");

		List<AlertSubitem> items = subitem.getItem().getSubitems();
		AlertSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, false));
		} else {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, true));
		}

		return sb.toString();
	}

	public static String getBelowThresholdButDelayToast(CollectionSubitem subitem) {
		StringBuilder sb = new StringBuilder();
		sb.append("实时收到并小于当时阈值");
		sb.append("（");
		sb.append(subitem.getThenMagnitudeThreshold());
		sb.append("级，");
		sb.append(subitem.getThenIntensityThreshold());
		sb.append("度");
		sb.append("）");

		sb.append("，但");

		List<CollectionSubitem> items = subitem.getItem().getSubitems();
		CollectionSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, false));
		} else {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, true));
		}

		return sb.toString();
	}

	/**
	 * warningLocation 0 describes the magnitude and intensity thresholds. Any other value
	 * describes the city-distance threshold.
	 */
	public static String getReachThresholdButDelayToast(AlertSubitem subitem) {
		StringBuilder sb = new StringBuilder();

		if (subitem.getWarningLocation() == 0) {
			sb.append("实时收到并大于当时阈值");
			sb.append("（");
			sb.append(subitem.getThenMagnitudeThreshold());
			sb.append("级，");
			sb.append(subitem.getThenIntensityThreshold());
			sb.append("度");
			sb.append("）");
		} else {
			sb.append("实时收到并达到当时阈值");
			sb.append("（");
			sb.append(subitem.getCity());
			sb.append("距震中小于");
			sb.append(subitem.getThenDistanceThreshold());
			sb.append("千米");
			sb.append("）");
		}

		sb.append("，但");

		List<AlertSubitem> items = subitem.getItem().getSubitems();
		AlertSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, false));
		} else {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, true));
		}

		return sb.toString();
	}

	public static String getReachThresholdButDelayToast(CollectionSubitem subitem) {
		StringBuilder sb = new StringBuilder();

		if (subitem.getWarningLocation() == 0) {
			sb.append("实时收到并大于当时阈值");
			sb.append("（");
			sb.append(subitem.getThenMagnitudeThreshold());
			sb.append("级，");
			sb.append(subitem.getThenIntensityThreshold());
			sb.append("度");
			sb.append("）");
		} else {
			sb.append("实时收到并达到当时阈值");
			sb.append("（");
			sb.append(subitem.getCity());
			sb.append("距震中小于");
			sb.append(subitem.getThenDistanceThreshold());
			sb.append("千米");
			sb.append("）");
		}

		sb.append("，但");

		List<CollectionSubitem> items = subitem.getItem().getSubitems();
		CollectionSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, false));
		} else {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, true));
		}

		return sb.toString();
	}

	/**
	 * Same threshold text as getReachThresholdButDelayToast, but ending in the alert wording
	 * instead of a delay.
	 */
	public static String getReachThresholdToast(AlertSubitem subitem) {
		StringBuilder sb = new StringBuilder();

		if (subitem.getWarningLocation() == 0) {
			sb.append("实时收到并大于当时阈值");
			sb.append("（");
			sb.append(subitem.getThenMagnitudeThreshold());
			sb.append("级，");
			sb.append(subitem.getThenIntensityThreshold());
			sb.append("度");
			sb.append("）");
		} else {
			sb.append("实时收到并达到当时阈值");
			sb.append("（");
			sb.append(subitem.getCity());
			sb.append("距震中小于");
			sb.append(subitem.getThenDistanceThreshold());
			sb.append("千米");
			sb.append("）");
		}

		List<AlertSubitem> items = subitem.getItem().getSubitems();
		AlertSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append("的地震预警警报");
		} else {
			sb.append("的远震（震中距大于800千米）地震预警警报");
		}

		return sb.toString();
	}

	public static String getReachThresholdToast(CollectionSubitem subitem) {
		StringBuilder sb = new StringBuilder();

		if (subitem.getWarningLocation() == 0) {
			sb.append("实时收到并大于当时阈值");
			sb.append("（");
			sb.append(subitem.getThenMagnitudeThreshold());
			sb.append("级，");
			sb.append(subitem.getThenIntensityThreshold());
			sb.append("度");
			sb.append("）");
		} else {
			sb.append("实时收到并达到当时阈值");
			sb.append("（");
			sb.append(subitem.getCity());
			sb.append("距震中小于");
			sb.append(subitem.getThenDistanceThreshold());
			sb.append("千米");
			sb.append("）");
		}

		List<CollectionSubitem> items = subitem.getItem().getSubitems();
		CollectionSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append("的地震预警警报");
		} else {
			sb.append("的远震（震中距大于800千米）地震预警警报");
		}

		return sb.toString();
	}

	/**
	 * Keeps only the part before the first ';': "a=b; Path=/" gives "a=b". null stays null.
	 */
	public static String trimCookie(String cookie) {
		if (cookie == null) return null;
		int idx = -1;

		idx = cookie.indexOf(";");
		if (idx != -1) {
			cookie = cookie.substring(0, idx);
		}

		return cookie;
	}

	/**
	 * Only the largest whole unit is shown, rounded down: 45 gives "45秒", 75 gives "1分钟", 3700
	 * gives "1小时".
	 */
	public static String getDelayTimeString(int timeInSec, boolean isOnTimeWarning, 
			boolean isFarWarning) {
		StringBuilder sb = new StringBuilder();
		sb.append("因手机网络原因延迟");

		if (timeInSec < 60) {
			sb.append(timeInSec + "秒");
		} else {
			int timeInMinute = timeInSec / 60;
			if (timeInMinute < 60) {
				sb.append(timeInMinute + "分钟");
			} else {
				int timeInHour = timeInMinute / 60;
				sb.append(timeInHour + "小时");
			}
		}

		if (isFarWarning) {
			sb.append("收到的远震（震中距大于800千米）");
		} else {
			sb.append("收到的");
		}

		if (isOnTimeWarning) {
			sb.append("地震预警警报");
		} else {
			sb.append("地震预警信息");
		}

		return sb.toString();
	}

	/**
	 * 判断手机网络是否正常。
	 * 
	 */
	public static boolean isConnected(Context context) {
		// A network that is still connecting counts as connected. No connectivity service or no
		// active network gives false.
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
			if (netWorkInfo != null) {
				result = netWorkInfo.isConnectedOrConnecting();
			}
		}

		return result;
	}


	/**
	 * 产生由两个八位随机数拼接成的字符串
	 */

	public static  String getRandom64() {
		Random ran=new Random();//随机数生成的一个实例
		StringBuffer strb=new StringBuffer();//存放生成的随机数
		int n=2;

		for (int i = 0; i < n; i++) {
			// nextInt(99999999) yields 0 to 99999998. Rejecting values up to 10000000 leaves only
			// 8-digit numbers, so the result is always 16 digits, for example 12345678 and
			// 87654321 giving "1234567887654321".
			int num;
			do {
				num = ran.nextInt(99999999);
			} while (num <= 10000000);

			strb.append(num);
		}
		return strb.toString();

	}
	
	/**
	 * 删除最旧的自测数据，只保留saveCount条
	 */
	
	public static void deleteItemBeyondLimit(Context context, int saveCount) {	
		DatabaseManager dbManager = DatabaseManager.getInstance(context);
		SQLiteDatabase db = dbManager.openDatabase();	
		Cursor cursor = db.query("survey", null, null, null, null, null, null);
		int maxCount = cursor.getCount();	
		// Loop count comes from the row count read once before any deletion. The break stops early
		// once the table is empty.
		for (int i = maxCount; i > saveCount; i--){
			cursor = db.query("survey", new String[]{"time"}, null, null, null, null, "time ASC" , null);
			if (cursor.moveToFirst()){
				cursor.move(0);
				String maxTime = cursor.getString(0);
				db.delete("survey", "time = ?", new String[]{maxTime});
			}else{
				break;
			}		
		}
		
		cursor.close();
		dbManager.closeDatabase();
		
	}

	/**
	 * 截去strFind首次出现处及其之后的内容
	 */

	public static String deleteCharFromString(String strSrc, String strFind) {
		
		if (strSrc == null)
			return null;

		 int nFind = -1;
		 nFind = strSrc.indexOf(strFind);		
		 if (nFind != -1) {
			 strSrc = strSrc.substring(0, nFind);
		 }
		 
		 return strSrc;
	}
	
	/**
	 * Stores now as the latest status-change time and returns the whole minutes since the previous
	 * change. The previous value is read before the write; reversing the two would always give 0.
	 * Fallback order for the previous time is last change, then first start, then now, which
	 * yields 0 on the very first call. 150000 ms elapsed gives 2.
	 */
	public static int saveChangedTimeAndGetKeepTime(Context context) {
		SharedPreferences pref = Util.getPref(context);
		Long time = Util.getCalibratedTime(context);
		// 保证Last不为0
		Long lastTime = pref.getLong("PREF_KEY_STATUS_CHANGED_TIME", pref.getLong("PREF_KEY_FIRST_START_TIME", time));
		pref.edit().putLong("PREF_KEY_STATUS_CHANGED_TIME", time).commit();
		int keepTime = (int) ((time - lastTime) / 60000);
		return keepTime;
	}
	
	/**
	 * 记录网络状态变更并保存
	 */
	public static  void saveData(Context context, int type) {
		// 保存数据
		int keepTime = Util.saveChangedTimeAndGetKeepTime(context);	
		StatusItem lastItem = StatusStore.sharedInstance(context).getLastestItem();
		// With no stored item lastType stays 100, so any type other than 100 goes to the new-item
		// branch.
		int lastType = 100;
		if (lastItem != null) {
			lastType = lastItem.getStatusType();
		}

		// Under a minute since the last change, nothing is recorded, but the broadcast below is
		// still sent.
		if (keepTime > 0) {
			// Same status as the latest item: that item's duration and time are updated instead of
			// adding a row.
			if (type == lastType) {
				StatusStore.sharedInstance(context).updateItem(keepTime, Util.getCalibratedTime(context));
			}else  {
				// 有网状态变更
				if (lastItem == null && Util.isConnected(context)==true && type == 0) {
					return;
				}
				// 删除多余条目
				StatusStore.sharedInstance(context).deleteItemBeyondLimit();
				// 创建新的条目
				StatusStore.sharedInstance(context).createStatusItem(type, keepTime);
			}
		}
		// Sent on every path except the early return above.
		context.sendBroadcast(new Intent("com.brivitor.ACTION_CONNECT_CHANGED"));

	}

	/**
	 * 通过城市得到地理位置
	 */
	private String[] getLocationByCityName(String name) {
		if (name == null) return null;
		String[] loc = new String[2];
		try {
			HttpClient hc = new DefaultHttpClient();
			HttpPost hp = new HttpPost("http://maps.google.com/maps/geo?q=北京");
			HttpResponse hr = hc.execute(hp);
			if (hr.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				hr = hc.execute(hp);
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(hr.getEntity().getContent())); 
				String line = reader.readLine(); 
				while (line != null) { 
					builder.append(line); 
					line = reader.readLine(); 
				}
				JSONObject st = new JSONObject(builder.toString());
				JSONArray places = st.getJSONArray("Placemark");
				for(int i = 0;i < places.length();i++){
					JSONObject place = (JSONObject) places.opt(i);
					JSONArray cos = new JSONObject(place.getString("Point")).getJSONArray("coordinates");
					loc[0] = (String) cos.get(0);
					loc[1] = (String) cos.get(1);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}

		return loc;
	}

	/**
	 * Calendar.MONTH is zero-based, hence the + 1. No field is zero-padded, so minute 7 prints as
	 * "7", not "07".
	 */
	public static String getCurDate() {  
		Calendar c = Calendar.getInstance();  
		String year = String.valueOf(c.get(Calendar.YEAR));  
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);  
		String day = String.valueOf(c.get(Calendar.DATE));  
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));
		StringBuffer sbBuffer = new StringBuffer();  
		sbBuffer.append(year + "-" + month + "-" + day + " " + hour + ":" + mins);  
		return sbBuffer.toString();  
	} 
	
	/**
	 * 根据eventID、烈度和震中距来鉴别，该信息是否上报过
	 */
	public static boolean searchCollectionItem(Context context, long eventID, float intensity, float distance) {
		boolean ret = false;
		List<AlertItem> items = AlertItemStore.sharedInstance(context).getItems();
		for(AlertItem item : items) {
			if(eventID == item.getEventID()) {
				List<AlertSubitem> subItems = item.getSubitems();
				for(AlertSubitem subItem : subItems) {
					if(subItem.getIntensity() > intensity ||
							subItem.getDistance() < distance) {
						ret = true;
					}
				}
			}
		}

		return ret;
	}
	
	/**
	 * 显示对话框
	 */
	public static void showDialog(final Context context, Activity activity, String statusString, final long lastChangeTime, final boolean isShowBtn) {		
		LayoutInflater	inflater = LayoutInflater.from(context); 
		final View  view = inflater.inflate(R.layout.recv_status_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.recv_status); 
		builder.setView(view);
		final AlertDialog dlg = builder.create();
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			public void run() {
				dlg.dismiss();
			}
		};
		dlg.show();
		TextView tv_status = (TextView) view.findViewById(R.id.tv_status);
		tv_status.setText(statusString);
		List<StatusItem> tmpItems = new ArrayList<StatusItem>();
		// If no first start time is stored, the current time is used. The status list is then
		// loaded only when lastChangeTime is not earlier than that.
		long firstLaunchTime = Util.getPref(context).getLong("PREF_KEY_FIRST_START_TIME", Util.getCalibratedTime(context));
		if (firstLaunchTime <=lastChangeTime){
			tmpItems = StatusStore.sharedInstance(context).getItemsByTime(lastChangeTime);
		}
		
		final List<StatusItem> items = tmpItems;
		SimpleDateFormat app = new SimpleDateFormat("MM月dd日 HH:mm:ss");
		final String timeStr = app.format(lastChangeTime);

		if (isShowBtn) {			
			final LinearLayout mainContain = (LinearLayout) view.findViewById(R.id.main_contain);
			mainContain.setVisibility(View.VISIBLE);
			ViewTreeObserver vto = mainContain.getViewTreeObserver(); 
			// The width is only known after layout, so AnimationBtn is built in the first
			// global-layout callback.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				@Override 
				public void onGlobalLayout() { 
					// The listener removes itself first so AnimationBtn is created only once. API
					// levels below 16 only have the older removal method.
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){ 
						mainContain.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
					} else { 
						mainContain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} 
					int screentWidth = mainContain.getMeasuredWidth();
					int height = dp2Pixel(context, 40);

					TextView hint = (TextView) view.findViewById(R.id.tv_hint);
					hint.setText(String.format("地震发生时（%s）的手机网络状况：", timeStr));
					hint.setVisibility(View.VISIBLE);
					
					AnimationArrow aa = (AnimationArrow) view.findViewById(R.id.animArrow); 
					aa.setVisibility(View.VISIBLE);
					new AnimationBtn(context, mainContain, screentWidth, height, items, lastChangeTime, runnable, handler, aa);
				}
			});
		}
		
		// runnable and handler are also passed to AnimationBtn, so the dismiss can be rescheduled
		// from there too.
		handler.postDelayed(runnable, 5000);
		
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, 5000);				
			}
		});
		
		Button bt_OK = (Button) view.findViewById(R.id.btn_OK);
		bt_OK.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				
			}
		});
	}
	
	/**
	 * 把dp转换为pixel
	 */
	public static int dp2Pixel(Context context, int dp) {		
		// Adding 0.5 before the cast rounds to the nearest pixel: 13 dp at density 1.5 is 19.5 and
		// becomes 20.
		float scale = context.getResources().getDisplayMetrics().density;
		int pixel = (int) (dp * scale + 0.5f);
		return pixel;
	}
	
	/**
	 * 判断是否需要升级提示
	 * @param recvVersion
	 * @param localVersion
	 * @return	true: 无需升级提示
	 * 			false: 需要升级提示
	 */
	public static boolean versionCompared(String recvVersion, String localVersion) {
		boolean ret = false;
		// Identical strings return true before any parsing, so equal strings of any shape are
		// accepted.
		if(recvVersion.equals(localVersion)) {
			ret = true;
		} else {
			int recvYear = Integer.valueOf(recvVersion.substring(0, recvVersion.indexOf(".")));
			int localYear = Integer.valueOf(localVersion.substring(0, localVersion.indexOf(".")));
			
			int recvMonth = Integer.valueOf(recvVersion.substring(recvVersion.indexOf(".") + 1, recvVersion.lastIndexOf(".")));
			int localMonth = Integer.valueOf(localVersion.substring(localVersion.indexOf(".") + 1, localVersion.length()));
			
			if(recvYear == localYear && recvMonth == localMonth) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * 取消闹钟
	 */
	public static void stopAlarm(Context context, Intent intent) {
		// Must be given an intent equal to the one passed to startAlarm, with the same request
		// code 0. Otherwise this PendingIntent does not match and nothing is cancelled.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		
		am.cancel(pi);
	}
	/**
	 * 设置一次性闹钟
	 * @param time		毫秒
	 */
	public static void startAlarm(Context context, Intent intent, long time) {		
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		long triggerTime = System.currentTimeMillis() + time;
		
		am.set(AlarmManager.RTC_WAKEUP, triggerTime, pi);
	}
	
	/**
	 * 显示升级方法
	 */
	public static void showUpdateMethods(Context context, String url, boolean isForce) {
		// Lists every installed activity in the app-market category as an update source.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);     
		intent.addCategory(Intent.CATEGORY_APP_MARKET);  
		
		PackageManager packageManager = context.getPackageManager();  
		List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);  
		
		// The two lists are appended in step, so index i names the same entry in each. Index 0 is
		// always this app's own package.
		List<String> listPackageName = new ArrayList<String>();
		List<String> listAppName = new ArrayList<String>();
		
		listPackageName.add("com.brivitor.earthquakewarning");
		listAppName.add("官方下载");
		for (int i = 0, size = infos.size(); i < size; i++)   
		{  
			ActivityInfo activityInfo = infos.get(i).activityInfo;  
			String packageName = activityInfo.packageName;  
			String appName = packageManager.getApplicationLabel(activityInfo.applicationInfo).toString().trim();  
			
			Log.i("appinfo", "packageName:" + packageName + ",  appName:" + appName);
			listPackageName.add(packageName);
			listAppName.add(appName);
		}
		CharSequence[] arrayAppName = listAppName.toArray(new CharSequence[listAppName.size()]);
		
		UpdateMethodDialog dialog = new UpdateMethodDialog(context, arrayAppName, listPackageName, url, isForce);
		// context must be a FragmentActivity, or this cast throws ClassCastException.
		dialog.show(((FragmentActivity)context).getSupportFragmentManager(), null);
	}
}
