/*
 * Builds each row of the selection list in code, not from a layout: a horizontal row with an
 * optional bitmap icon, then the item text in white at size 20. The adapter passes resource 0 to
 * its superclass because getView never inflates a resource.
 */
package net.midatix.cadlus_v;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

//********************************************************************************
// 選択リストのアダプタ（アイコン＋ファイル名の１行）
//
public class ListArrayAdapter extends ArrayAdapter<ListItem> {

	public ListArrayAdapter(Context context, List<ListItem> items) {
		super(context, 0, items);
	}

	/**
	 * convertView is ignored, so every call builds a new row. When item.icon is null only the text
	 * view is added, and it becomes child 0 of the row instead of child 1.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = getContext();
		ListItem item = getItem(position);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(10, 10, 10, 10);

		// アイコン（ヘルプ、終了はなし）
		if (item.icon != null) {
			ImageView image = new ImageView(context);
			image.setImageBitmap(item.icon);
			image.setPadding(0, 0, 10, 0);
			row.addView(image);
		}

		// ファイル名（黒背景に白文字）
		TextView text = new TextView(context);
		text.setTextColor(Color.WHITE);
		text.setTextSize(20);
		text.setText(item.text);
		row.addView(text);
		return row;
	}
}
