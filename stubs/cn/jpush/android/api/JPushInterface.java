package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

/**
 * Stand-in for the JPush SDK (not served): its broadcast names and extras, and the alias and tags
 * a device registers, kept in preferences. There is no JPush service: messages reach PushReceiver
 * as broadcasts carrying these extras.
 */
public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		context.getSharedPreferences("cn.jpush.android", Context.MODE_PRIVATE).edit()
				.putString("alias", alias).putStringSet("tags", tags).commit();
	}
}
