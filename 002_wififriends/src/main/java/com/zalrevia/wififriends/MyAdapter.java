package com.zalrevia.wififriends;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the Downloads list: the file's name and a checkbox. Checking a row selects its Model and
 * queues its path; unchecking takes it out of the queue.
 */
public class MyAdapter extends ArrayAdapter<Model> {
	private final Activity context;
	private final ArrayList<String> queue;

	public MyAdapter(Activity context, List<Model> list, ArrayList<String> queue) {
		super(context, R.layout.row, list);
		this.context = context;
		this.queue = queue;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = context.getLayoutInflater().inflate(R.layout.row, parent, false);
		Model model = getItem(position);
		((TextView) view.findViewById(R.id.rowtext)).setText(model.getName());
		CheckBox check = (CheckBox) view.findViewById(R.id.check);
		check.setOnCheckedChangeListener(null);
		check.setChecked(model.isSelected());
		check.setTag(model);
		check.setOnCheckedChangeListener(checkListener);
		return view;
	}

	/** One listener for every row: each checkbox carries its Model as its tag. */
	private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			Model m = (Model) button.getTag();
			m.setSelected(isChecked);
			if (isChecked)
				queue.add(m.getPath());
			else
				queue.remove(m.getPath());
		}
	};
}
