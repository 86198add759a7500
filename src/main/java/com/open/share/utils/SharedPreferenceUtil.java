package com.open.share.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

/**
 * 把一个bean的公有String/long字段按字段名存入、读出名为name的SharedPreferences。
 */
public class SharedPreferenceUtil {
	public static void Save(Context context, String name, Object bean) {
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		try {
			for (Field field : bean.getClass().getFields()) {
				if (field.getType() == String.class) {
					editor.putString(field.getName(), (String) field.get(bean));
				} else if (field.getType() == long.class) {
					editor.putLong(field.getName(), field.getLong(bean));
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	public static void Fetch(Context context, String name, Object bean) {
		SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		try {
			for (Field field : bean.getClass().getFields()) {
				if (field.getType() == String.class) {
					field.set(bean, sp.getString(field.getName(), (String) field.get(bean)));
				} else if (field.getType() == long.class) {
					field.setLong(bean, sp.getLong(field.getName(), field.getLong(bean)));
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public static void clear(Context context, String name) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
