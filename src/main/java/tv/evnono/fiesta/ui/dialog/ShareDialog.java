/*
 * Bottom-anchored, titleless dialog that shows a grid of share targets and reports the tapped one
 * on the app event bus. onCreate builds the grid through createGridView, whose adapter is filled
 * from buildItems. buildItems fills and caches the static shareItems array, and onItemClick
 * indexes that same array by grid position, so the grid and the array must hold the same items in
 * the same order.
 */
package tv.evnono.fiesta.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.sns.SnsTypeHolder;
import tv.evnono.fiesta.social.data.SnsType;
import tv.evnono.fiesta.social.util.AppUtil;

public class ShareDialog extends Dialog implements AdapterView.OnItemClickListener {

	/**
	 * Static, so the cached list is shared by every dialog instance in the process; it stays null
	 * until buildItems first runs.
	 */
	public static ShareItem[] shareItems = null;

	public ShareDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		GridView gridView = createGridView(getContext(), this);

		setContentView(gridView);

		setCancelable(true);
		// Anchors the dialog window to the bottom edge of the screen.
		getWindow().setGravity(Gravity.BOTTOM);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is an index into shareItems, which lines up with the adapter rows only
		// because the adapter was built from the array buildItems returned; the dialog itself does
		// nothing else with the choice.
		EventBus.getInstance().post(
				new SnsTypeHolder(shareItems[position].type));
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * 构建分享项
	 */
	public static ShareItem[] buildItems(Context context) {
		// Rebuilds when nothing is cached or only one item is cached. QQ is always added, so a
		// one-item result means neither WeChat nor Weibo was installed; that list is rebuilt on
		// each call, while a list of two or three items is reused from then on.
		if (shareItems == null || shareItems.length <= 1) {
			List<ShareItem> items = new ArrayList<>(3);
			if (AppUtil.isWechatInstalled(context)) {
				items.add(new ShareItem(SnsType.WECHAT,
						R.string.social_wechat, R.drawable.wechat));
			}
			if (AppUtil.isWeiboInstalled(context)) {
				items.add(new ShareItem(SnsType.WEIBO,
						R.string.social_weibo, R.drawable.weibo));
			}
			// Added last and unconditionally, so QQ is always the final grid cell.
			items.add(new ShareItem(SnsType.QQ, R.string.social_QQ,
					R.drawable.qq));
			shareItems = items.toArray(new ShareItem[items.size()]);
		}
		return shareItems;
	}

	public static class ShareItem {
		public SnsType type;
		public int iconRes;
		public int labelRes;

		/**
		 * The argument order is label first, then icon, unlike the field order.
		 */
		public ShareItem(SnsType type, int labelRes, int iconRes) {
			this.type = type;
			this.iconRes = iconRes;
			this.labelRes = labelRes;
		}
	}

	protected static GridView createGridView(final Context context, AdapterView.OnItemClickListener listener) {
		final GridView gridView = new GridView(context);

		ArrayAdapter<ShareItem> adapter = new ArrayAdapter<ShareItem>(context, 0, buildItems(context)) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates a fresh share_item layout for every position and fills its icon and
				// label from the ShareItem at that position.
				View view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.share_item, parent, false);
				view.setBackgroundDrawable(null);

				ImageView iconImageView = (ImageView) view.findViewById(R.id.social_shareboard_image);
				TextView labelTextView = (TextView) view.findViewById(R.id.socialize_shareboard_pltform_name);

				ShareItem item = getItem(position);
				iconImageView.setImageResource(item.iconRes);
				labelTextView.setText(item.labelRes);
				return view;
			}
		};

		// Auto-fit with a fixed column width lets the number of columns follow the dialog width,
		// and stretch mode spreads any leftover width across the columns.
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setColumnWidth(context.getResources().getDimensionPixelSize(R.dimen.social_shareboard_size));
		gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		gridView.setSelector(R.drawable.social_shareboard_item_background);
		gridView.setAdapter(adapter);
		// The caller supplies the click listener; onCreate passes the dialog itself, so taps reach
		// onItemClick.
		gridView.setOnItemClickListener(listener);

		return gridView;
	}

}
