package com.brivitor.earthquakewarning.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.ChatMsgEntity;

import java.util.List;

/**
 * 反馈对话：收到的消息靠左，发出的靠右，发出的消息显示发送状态。
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private final List<ChatMsgEntity> data;
	private final LayoutInflater inflater;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> data) {
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_chat_msg, parent, false);
		}
		ChatMsgEntity entity = data.get(position);
		((LinearLayout) convertView).setGravity(entity.getMsgType() ? Gravity.LEFT : Gravity.RIGHT);
		((TextView) convertView.findViewById(R.id.time)).setText(entity.getDate());
		((TextView) convertView.findViewById(R.id.text)).setText(entity.getText());
		TextView status = (TextView) convertView.findViewById(R.id.status);
		Integer sendStatus = entity.getSendStatus();
		if (entity.getMsgType() || sendStatus == null || sendStatus == ChatMsgEntity.SEND_SUCCESS) {
			status.setVisibility(View.GONE);
		} else {
			status.setVisibility(View.VISIBLE);
			status.setText(sendStatus == ChatMsgEntity.SEND_ING ? R.string.submiting : R.string.feedback_failed);
		}
		return convertView;
	}
}
