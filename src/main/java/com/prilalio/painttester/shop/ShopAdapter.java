/*
 * Feeds a list view from a flat row list built once in the constructor: a header string and its
 * products for matched paints, then the same for accessories. A section is skipped when its array
 * is empty. Each product row shows an image or color swatch, a title, a price and a number picker
 * bound to that row's quantity. Moving the picker updates the ProductQuantity in place and tells
 * the cart listener. Rows are fixed after construction, and data-set observers are ignored.
 */
package com.prilalio.painttester.shop;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.prilalio.painttester.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ShopAdapter implements ListAdapter {
	private final String matchedHeader = "Matched Paint Colors";
	private final String accessoriesHeader = "Paint Accessories";

	/**
	 * Pairs a product with the count the user picked; the adapter edits quantity directly from
	 * picker callbacks.
	 */
	static class ProductQuantity {
		final ProductDatabase.Product product;
		int quantity;

		ProductQuantity(ProductDatabase.Product product, int quantity) {
			this.product = product;
			this.quantity = quantity;
		}
	}

	final Activity activity;
	final ProductQuantity[] matchedPaints;
	final ProductQuantity[] accessories;
	/**
	 * Holds Strings for headers and ProductQuantity objects for products; getItemViewType relies
	 * on this to tell them apart.
	 */
	final List<Object> rows;
	private CartChangeListener quantityListener;

	ShopAdapter(Activity activity,
				ProductQuantity[] matchedPaints,
				ProductQuantity[] accessories) {
		this.activity = activity;
		this.matchedPaints = matchedPaints;
		this.accessories = accessories;
		rows = new ArrayList<Object>();

		// For example, two paints and one accessory give five rows: header, paint, paint, header,
		// accessory.
		if (matchedPaints.length > 0) {
			rows.add(matchedHeader);
			for (int i = 0; i < matchedPaints.length; ++i) {
				rows.add(matchedPaints[i]);
			}
		}

		if (accessories.length > 0) {
			rows.add(accessoriesHeader);
			for (int i = 0; i < accessories.length; ++i) {
				rows.add(accessories[i]);
			}
		}
	}

	/**
	 * Returns the same ProductQuantity objects held in rows, in display order, so callers see the
	 * quantities the pickers have changed.
	 */
	public List<ProductQuantity> getProductQuantityRows() {
		List<ProductQuantity> quantities = new ArrayList<ProductQuantity>();
		for (int i = 0; i < getCount(); ++i) {
			if (rows.get(i) instanceof ProductQuantity) {
				quantities.add((ProductQuantity) rows.get(i));
			}
		}
		return quantities;
	}

	public void setQuantityListener(CartChangeListener quantityListener) {
		this.quantityListener = quantityListener;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int i) {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int i) {
		return rows.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getItemViewType(int i) {
		// 0 marks a header and 1 a product row; getView switches on the same numbers.
		return rows.get(i) instanceof String ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		View itemView = view;
		switch (getItemViewType(i)) {
			case 0: {
				// The list recycles only views of the same type, so a non-null view here is
				// already a header layout.
				if (view == null) {
					LayoutInflater inflater = activity.getLayoutInflater();
					itemView = inflater.inflate(R.layout.shop_item_header, null);
				}
				TextView text = itemView.findViewById(R.id.shop_item_row_title);
				String value = (String) rows.get(i);
				text.setText(value);
				break;
			}
			case 1: {
				// Product rows always inflate a fresh layout and ignore the recycled view, so each
				// new picker gets its own listener and value.
				LayoutInflater inflater = activity.getLayoutInflater();
				itemView = inflater.inflate(R.layout.shop_item_row, null);

				ImageView image = itemView.findViewById(R.id.shop_item_row_image);
				TextView price = itemView.findViewById(R.id.shop_item_row_price);
				TextView title = itemView.findViewById(R.id.shop_item_row_title);
				TextView shortTitle = itemView.findViewById(R.id.shop_item_row_title_short);
				HorizontalNumberPicker picker = itemView.findViewById(R.id.shop_item_row_number_picker);

				ShopAdapter.ProductQuantity productQuantity = (ShopAdapter.ProductQuantity) rows.get(i);
				int color = Color.LTGRAY;
				// Paint rows show their matched color as the image background; other products load
				// their thumbnail over light gray.
				if(productQuantity.product instanceof ProductDatabase.ColorMatch) {
					color = ((ProductDatabase.ColorMatch) productQuantity.product).color;
					if(title != null) {
						title.setText(String.format("%s\n%s #%s, %s",
								"Glidden High Endurance, Interior Paint and Primer",
								productQuantity.product.name,
								productQuantity.product.model,
								"1 Gallon"));
					}
					if(shortTitle != null) {
						shortTitle.setText(String.format("%s,\n%s, %s",
								"Glidden High Endurance",
								productQuantity.product.name,
								"1 gal"));
					}
				} else {
					if(productQuantity.product.thumbUrl != null) {
						Picasso.with(activity).load(productQuantity.product.thumbUrl).into(image);
					}
					if(title != null) {
						title.setText(productQuantity.product.name);
					}
					if(shortTitle != null) {
						shortTitle.setText(productQuantity.product.name);
					}
				}
				image.setBackgroundColor(color);
				// For example, a price of 12.5 becomes "$ 12.50".
				String priceString = String.format(Locale.US, "%s %04.2f", "$", productQuantity.product.price);
				price.setText(priceString);
				picker.setValue(productQuantity.quantity);
				// The row index travels on the tag so the listener can find its ProductQuantity in
				// rows.
				picker.setTag(i);
				picker.setChangeListener(new NumberPickerChangeListener() {
					@Override
					public void onValueChanged(HorizontalNumberPicker picker) {
						int i = (Integer) picker.getTag();
						ProductQuantity item = (ProductQuantity) rows.get(i);
						item.quantity = picker.getValue();
						if (quantityListener != null) {
							quantityListener.onItemChanged(item);
						}
					}
				});
				break;
			}
		}
		return itemView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

	}
}
