/*
 * Every call reads PhoneMEActivity.midlets afresh, so the count and rows reflect that array at the
 * moment the list asks. Each entry's element 0 fills the first text view and element 1 the second,
 * and the position serves as the id.
 */
package be.dratano.phoneme.fpmidp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

// List adapter over PhoneMEActivity.midlets: the "Name Version" entry and the MIDlet's path.
class EfficientAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	EfficientAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return PhoneMEActivity.midlets.length;
	}

	public Object getItem(int position) {
		return PhoneMEActivity.midlets[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows reuse their views; the holder keeps the lookups.
		if (convertView == null) {
			// attachToRoot is false because the list adds the row to itself.
			convertView = inflater.inflate(R.layout.listview, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.TextView01);
			holder.path = (TextView) convertView.findViewById(R.id.TextView02);
			convertView.setTag(holder);
		} else {
			// A recycled row was created by this method, so its tag is the holder stored when it
			// was made.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(PhoneMEActivity.midlets[position][0]);
		holder.path.setText(PhoneMEActivity.midlets[position][1]);
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView path;
	}
}
