/*
 * Feeds a list with three kinds of rows: benefit rows with a title and description, a message row
 * and a heading row. Each item carries its kind as a type number, and getView picks the layout and
 * the text to bind from it. Recycled rows are reused through a tag holder.
 */
package ixlevel.utils.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ixlevel.utils.R;

public class PremiumAdapter extends ArrayAdapter<PremiumAdapter.PremiumItem> {

	private static final int ITEM_TYPE_BENEFIT = 0;
	private static final int ITEM_TYPE_MESSAGE = 1;
	private static final int ITEM_TYPE_PRO_TITLE = 2;

	private LayoutInflater inflater;
	
	public PremiumAdapter(Context context, List<PremiumItem> objects) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getItemViewType(int position) {
		// The item's own type is the view type, so it must be one of the three constants, all
		// below getViewTypeCount.
		PremiumItem item = getItem(position);
		return item.type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View res = convertView;
		int itemType = getItemViewType(position);
		ViewHolder holder = null;
		// A new row is inflated for its type and its TextViews are cached in a holder tag. The
		// list hands back only rows of the same type, so a reused holder has the fields this type
		// needs.
		if(res == null) {
			holder = new ViewHolder();
			switch (itemType) {
			case ITEM_TYPE_BENEFIT:
				res = inflater.inflate(R.layout.premium_row_benefit, null);
				holder.textTitle = (TextView) res.findViewById(R.id.premium_row_benefit_title);
				holder.textDescription = (TextView) res.findViewById(R.id.premium_row_benefit_description);
				break;
			case ITEM_TYPE_MESSAGE:
				res = inflater.inflate(R.layout.premium_row_message, null);
				holder.textDescription = (TextView) res.findViewById(R.id.premium_row_message);
				break;
			case ITEM_TYPE_PRO_TITLE:
				res = inflater.inflate(R.layout.premium_row_title, null);
				holder.textTitle = (TextView) res.findViewById(R.id.premium_row_title_text);
				break;
			}
			res.setTag(holder);
		} else {
			holder = (ViewHolder) res.getTag();
		}
		
		// Message and heading items hold string resource ids, which setText(int) resolves. Benefit
		// items hold ready strings.
		PremiumItem o = getItem(position);
		switch (itemType) {
		case ITEM_TYPE_BENEFIT:
			PremiumBenefitItem itemBenefit = (PremiumBenefitItem) o;
			holder.textTitle.setText(itemBenefit.title);
			holder.textDescription.setText(itemBenefit.description);
			break;
		case ITEM_TYPE_MESSAGE:
			PremiumMessageItem itemMessage = (PremiumMessageItem) o;
			holder.textDescription.setText(itemMessage.message);
			break;
		case ITEM_TYPE_PRO_TITLE:
			PremiumTitle itemTitile = (PremiumTitle) o;
			holder.textTitle.setText(itemTitile.title);
			break;
		}
		
		return res;
	}

	/**
	 * Must equal the number of item types, since each type value from 0 to 2 is used as a view
	 * type index.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	public static class PremiumItem {
		int type;
		public PremiumItem(int type) {
			this.type = type;
		}
	}

	public static class PremiumBenefitItem extends PremiumItem {
		String description;
		String title;
		public PremiumBenefitItem(String title, String descr) {
			super(ITEM_TYPE_BENEFIT);
			this.title = title;
			this.description = descr;
		}
	}

	public static class PremiumMessageItem extends PremiumItem {
		int message;
		public PremiumMessageItem(int message) {
			// The message is a string resource id.
			super(ITEM_TYPE_MESSAGE);
			this.message = message;
		}
	}

	public static class PremiumTitle extends PremiumItem {
		int title;
		public PremiumTitle(int title) {
			super(ITEM_TYPE_PRO_TITLE);
			this.title = title;
		}
	}

	/**
	 * Only the fields a row type uses are set: title for headings, description for messages, and
	 * both for benefits.
	 */
	static class ViewHolder {
		TextView textTitle;
		TextView textDescription;
	}
}
