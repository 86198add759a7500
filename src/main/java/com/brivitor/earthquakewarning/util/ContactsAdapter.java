package com.brivitor.earthquakewarning.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.ContactsActivity.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 联系人列表：姓名、号码和勾选框；按姓名或号码过滤，isSelected记录所显示各行的勾选状态。
 */
public class ContactsAdapter extends BaseAdapter implements Filterable {
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private final List<Person> allContacts;
	private List<Person> list;
	private final LayoutInflater inflater;

	public static class ViewHolder {
		public TextView name;
		public TextView number;
		public CheckBox buttonCheck;
	}

	public ContactsAdapter(List<Person> contacts, Context context) {
		allContacts = contacts;
		list = contacts;
		inflater = LayoutInflater.from(context);
		initDate();
	}

	/** 所显示的联系人全部置为未选。 */
	public void initDate() {
		isSelected.clear();
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
		}
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public List<Person> getList() {
		return list;
	}

	public void selectAll() {
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, true);
		}
		notifyDataSetChanged();
	}

	public void unselectAll() {
		initDate();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_contact, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.number = (TextView) convertView.findViewById(R.id.number);
			holder.buttonCheck = (CheckBox) convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Person person = list.get(position);
		holder.name.setText(person.getName());
		holder.number.setText(person.getNumber());
		Boolean selected = isSelected.get(position);
		holder.buttonCheck.setChecked(selected != null && selected);
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<Person> found = new ArrayList<Person>();
				String text = constraint == null ? "" : constraint.toString().trim();
				for (Person person : allContacts) {
					if (text.isEmpty() || (person.getName() != null && person.getName().contains(text))
							|| (person.getNumber() != null && person.getNumber().contains(text))) {
						found.add(person);
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				list = (List<Person>) results.values;
				initDate();
				notifyDataSetChanged();
			}
		};
	}
}
