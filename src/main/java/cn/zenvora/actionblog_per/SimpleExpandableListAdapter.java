/*
 * Feeds an expandable list from a list of group maps and a parallel list of child lists, one per
 * group, binding both levels the same way. Counts, items and views are all looked up by position
 * in these lists. getGroupView and getChildView each reuse a recycled view when one is given, then
 * pass it to bindView, which copies map values into the views whose ids sit at the same index as
 * the keys.
 */
package cn.zenvora.actionblog_per;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 可展开列表的适配器：像SimpleAdapter一样绑定，Integer作为图片放入ImageView，其他值作为文字放入TextView
 */
public class SimpleExpandableListAdapter extends BaseExpandableListAdapter {
	private List<? extends Map<String, ?>> groupData;
	private List<? extends List<? extends Map<String, ?>>> childData;
	private int groupLayout, childLayout;
	private String[] groupFrom, childFrom;
	private int[] groupTo, childTo;
	private LayoutInflater inflater;

	/**
	 * Keeps the caller's lists and arrays as given, not copied, so later changes to them show on
	 * the next count or view request; childData must hold one list per group in group order, since
	 * getChildrenCount and getChildView index it by group position.
	 */
	public SimpleExpandableListAdapter(Context context,
			List<? extends Map<String, ?>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		this.groupData = groupData;
		this.groupLayout = groupLayout;
		this.groupFrom = groupFrom;
		this.groupTo = groupTo;
		this.childData = childData;
		this.childLayout = childLayout;
		this.childFrom = childFrom;
		this.childTo = childTo;
		inflater = LayoutInflater.from(context);
	}

	public int getGroupCount() {
		return groupData.size();
	}

	public int getChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A recycled view is rebound rather than inflated again; a fresh one is inflated against
		// parent without being attached, so it gets layout params that fit the list.
		View v = convertView != null ? convertView : inflater.inflate(groupLayout, parent, false);
		bindView(v, groupData.get(groupPosition), groupFrom, groupTo);
		return v;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : inflater.inflate(childLayout, parent, false);
		bindView(v, childData.get(groupPosition).get(childPosition), childFrom, childTo);
		return v;
	}

	/**
	 * Walks to and from at the same index, so from needs at least as many entries as to. A view id
	 * not found in the layout gives null and is skipped, as is an ImageView whose value is not an
	 * Integer; a null value clears a TextView to an empty string.
	 */
	private void bindView(View view, Map<String, ?> data, String[] from, int[] to) {
		for (int i = 0; i < to.length; i++) {
			View v = view.findViewById(to[i]);
			Object value = data.get(from[i]);
			if (v instanceof ImageView && value instanceof Integer)
				((ImageView) v).setImageResource((Integer) value);
			else if (v instanceof TextView)
				((TextView) v).setText(value == null ? "" : value.toString());
		}
	}
}
