/*
 * Builds the dashboard list rows, one row per key string in the supplied list, choosing each row's
 * background, icon, title and figures by which of three known keys it holds. getView reuses a
 * recycled row when one is given and otherwise calls inflateLayout, which finds every child view
 * once, stores them in a holder attached as the row's tag, and sets the number fonts.
 * extractingInfo then reads that tag, shows either the two-part time block or the single-number
 * block, and fills it from the DashboardData singleton. On tablets both blocks are hidden after
 * filling.
 */
package net.miridor.miridorCheckin.ui.dashboard;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.List;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.util.FontUtils;

public class DashboardListAdapter extends BaseAdapter {

	private final SherlockFragmentActivity activity;
	/**
	 * Entries are matched against the keys "dashboard_item_time_connected",
	 * "dashboard_item_networks_explored" and "dashboard_item_total_scanned"; the list is read in
	 * place by getCount, getItem and extractingInfo, so its order is the row order.
	 */
	private final List<String> infoList;

	private DashboardDetailedHelper dashboardHelper;
	
	public DashboardListAdapter(SherlockFragmentActivity activity, List<String> infoList) {
		this.activity = activity;
		this.infoList = infoList;
	}
	
	public int getCount() {
		return infoList.size();
	}

	public String getItem(int position) {
		return infoList.get(position);
	}

	/**
	 * The id is just the position, so a given item's id changes if the list is reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflateLayout(parent);
		}
		// Each call marks the row visible, so a recycled view that had been hidden is shown again.
		view.setVisibility(View.VISIBLE);
		extractingInfo(position, view);
		return view;
	}

	private View inflateLayout(ViewGroup parent) {
		DashboardListViewHolder viewHolder = new DashboardListViewHolder();
		View view = activity.getLayoutInflater().inflate(R.layout.dashboard_list_item, parent, false);
		viewHolder.setLayout((LinearLayout) view.findViewById(R.id.dashboard_item_list_layout));
		viewHolder.setIcon((ImageView) view.findViewById(R.id.dashboard_item_list_icon));
		viewHolder.setTitle((TextView) view.findViewById(R.id.dashboard_item_list_title));
		viewHolder.setTimeConnectedLayout((LinearLayout) view.findViewById(R.id.dashboard_time_connected_layout));
		viewHolder.setTimeConnectedFirstText((TextView) view.findViewById(R.id.dashboard_time_connected_first_text));
		viewHolder.setTimeConnectedSecondText((TextView) view.findViewById(R.id.dashboard_time_connected_second_text));
		viewHolder.setSimpleNumberLayout((LinearLayout) view.findViewById(R.id.dashboard_simple_number_layout));
		viewHolder.setSimpleNumberText((TextView) view.findViewById(R.id.dashboard_simple_number));
		// The holder is stored as the tag so extractingInfo can cast it back on every bind,
		// including for recycled rows, without repeating the findViewById lookups.
		view.setTag(viewHolder);
		
		// Fonts are applied only here, when a row is first inflated; a recycled row keeps the thin
		// font already set on its time and number text views.
		dashboardHelper = new DashboardDetailedHelper(activity, view);
		dashboardHelper.setFonts(R.id.dashboard_time_connected_first_text, FontUtils.FontFamily.ROBOTO_THIN);
		dashboardHelper.setFonts(R.id.dashboard_time_connected_second_text, FontUtils.FontFamily.ROBOTO_THIN);
		dashboardHelper.setFonts(R.id.dashboard_simple_number, FontUtils.FontFamily.ROBOTO_THIN);
		return view;
	}

	private void extractingInfo(int position, View view) {
		// Strings and drawables come from the inflater's context resources, looked up again on
		// each bind.
		Resources resources = activity.getLayoutInflater().getContext().getResources();
		String item = infoList.get(position);
		DashboardListViewHolder viewHolder = (DashboardListViewHolder) view.getTag();
		// The time row shows the two-part block and hides the single number; it fills the two
		// texts from the second and third time parts, not the first.
		if ("dashboard_item_time_connected".equals(item)) {
			viewHolder.getTimeConnectedLayout().setVisibility(View.VISIBLE);
			viewHolder.getSimpleNumberLayout().setVisibility(View.GONE);
			viewHolder.getLayout().setBackgroundResource(R.drawable.bg_gradient_time_connected);
			viewHolder.getTitle().setText(resources.getString(R.string.time_connected));
			viewHolder.getIcon().setImageDrawable(resources.getDrawable(R.drawable.icn_time_connected));
			viewHolder.getTimeConnectedFirstText().setText(DashboardData.getInstance().getTimeConnectedSecondPart());
			viewHolder.getTimeConnectedSecondText().setText(DashboardData.getInstance().getTimeConnectedThirdPart());
		}
		else if ("dashboard_item_networks_explored".equals(item)) {
			viewHolder.getTimeConnectedLayout().setVisibility(View.GONE);
			viewHolder.getSimpleNumberLayout().setVisibility(View.VISIBLE);
			viewHolder.getLayout().setBackgroundResource(R.drawable.bg_gradient_networks_explored);
			viewHolder.getTitle().setText(resources.getString(R.string.networks_explored));
			viewHolder.getIcon().setImageDrawable(resources.getDrawable(R.drawable.icn_networks_explored));
			viewHolder.getSimpleNumberText().setText(DashboardData.getInstance().getNetworksConnected());
		}
		else if ("dashboard_item_total_scanned".equals(item)) {
			viewHolder.getTimeConnectedLayout().setVisibility(View.GONE);
			viewHolder.getSimpleNumberLayout().setVisibility(View.VISIBLE);
			viewHolder.getLayout().setBackgroundResource(R.drawable.bg_gradient_total_scanned);
			viewHolder.getTitle().setText(resources.getString(R.string.total_networks_scanned_worldwide));
			viewHolder.getIcon().setImageDrawable(resources.getDrawable(R.drawable.icn_networks_worldwide));
			viewHolder.getSimpleNumberText().setText(DashboardData.getInstance().getNetworksScanned());
		}
		// Runs after the key branches, so on a tablet every row keeps its icon, title and
		// background but loses both figure blocks whatever the key.
		if (WifiPass.getInstance().isTablet()) {
			viewHolder.getTimeConnectedLayout().setVisibility(View.GONE);
			viewHolder.getSimpleNumberLayout().setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the row's child views found in inflateLayout; one holder belongs to one inflated row
	 * for as long as that row is recycled.
	 */
	private static class DashboardListViewHolder {
		private LinearLayout layout;
		private ImageView icon;
		private TextView title;
		private LinearLayout timeConnectedLayout;
		private TextView timeConnectedFirstText;
		private TextView timeConnectedSecondText;
		private LinearLayout simpleNumberLayout;
		private TextView simpleNumberText;
		
		public LinearLayout getLayout() {
			return layout;
		}
		public void setLayout(LinearLayout layout) {
			this.layout = layout;
		}
		public ImageView getIcon() {
			return icon;
		}
		public void setIcon(ImageView icon) {
			this.icon = icon;
		}
		public TextView getTitle() {
			return title;
		}
		public void setTitle(TextView title) {
			this.title = title;
		}
		public LinearLayout getTimeConnectedLayout() {
			return timeConnectedLayout;
		}
		public void setTimeConnectedLayout(LinearLayout timeConnectedLayout) {
			this.timeConnectedLayout = timeConnectedLayout;
		}
		public TextView getTimeConnectedFirstText() {
			return timeConnectedFirstText;
		}
		public void setTimeConnectedFirstText(TextView timeConnectedFirstText) {
			this.timeConnectedFirstText = timeConnectedFirstText;
		}
		public TextView getTimeConnectedSecondText() {
			return timeConnectedSecondText;
		}
		public void setTimeConnectedSecondText(TextView timeConnectedSecondText) {
			this.timeConnectedSecondText = timeConnectedSecondText;
		}
		public LinearLayout getSimpleNumberLayout() {
			return simpleNumberLayout;
		}
		public void setSimpleNumberLayout(LinearLayout simpleNumberLayout) {
			this.simpleNumberLayout = simpleNumberLayout;
		}
		public TextView getSimpleNumberText() {
			return simpleNumberText;
		}
		public void setSimpleNumberText(TextView simpleNumberText) {
			this.simpleNumberText = simpleNumberText;
		}
	}

}
