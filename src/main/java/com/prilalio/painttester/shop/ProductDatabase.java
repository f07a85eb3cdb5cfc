/*
 * Opens a read-only SQLite product catalog kept in the app's cache directory and answers paint and
 * accessory queries on it. The constructor seeds the file from assets when forceOpen is set;
 * otherwise it seeds the file only if it is missing and then hands it to ServerDbManager. The
 * copier's success callback opens the file, checks it and notifies the OpenListener, while a file
 * that fails the check is closed and deleted. Product and ColorMatch are plain records that
 * round-trip through Bundles.
 */
package com.prilalio.painttester.shop;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProductDatabase {
	SQLiteDatabase database;
	final File dbFile;
	/**
	 * Set only after the open passes the sanity check, and cleared by close.
	 */
	boolean isOpen = false;
	final OpenListener openListener;

	public static class Product {
		public long id;
		public String name;
		public String model;
		public String thumbUrl;
		public double price;

		/**
		 * Writes every field into product, allocating a new one when product is null; ColorMatch
		 * uses this to fill its inherited fields. Missing keys yield the Bundle defaults of 0 or
		 * null.
		 */
		public static Product fillFromBundle(Bundle bundle, Product product) {
			if(product == null) {
				product = new Product();
			}
			product.id = bundle.getLong("id");
			product.name = bundle.getString("name");
			product.model = bundle.getString("model");
			product.thumbUrl = bundle.getString("thumbUrl");
			product.price = bundle.getDouble("price");
			return product;
		}

		public static Product fromBundle(Bundle bundle) {
			return fillFromBundle(bundle, null);
		}

		public Bundle toBundle() {
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putString("name", name);
			bundle.putString("model", model);
			bundle.putString("thumbUrl", thumbUrl);
			bundle.putDouble("price", price);
			return bundle;
		}
	}

	public static class ColorMatch extends Product {
		public int color;
		public int error = 0;

		public static ColorMatch fromMatchBundle(Bundle bundle) {
			ColorMatch match = new ColorMatch();
			fillFromBundle(bundle, match);
			match.color = bundle.getInt("color");
			match.error = bundle.getInt("error");
			return match;
		}

		@Override
		public Bundle toBundle() {
			Bundle bundle = super.toBundle();
			bundle.putInt("color", color);
			bundle.putInt("error", error);
			return bundle;
		}
	}

	public interface OpenListener {
		void onOpened(ProductDatabase database);
	}

	/**
	 * The asset copier calls its listener inside copyTo, so with that copier the database can
	 * already be open, and onOpened already fired, when the constructor returns.
	 */
	public ProductDatabase(Context context, boolean forceOpen, final OpenListener openListener) {


		this.openListener = openListener;
		dbFile = new File(context.getCacheDir(), "db/walmart.db");

		DbCopier copier;
		if (forceOpen) {
			copier = new AssetDbCopier(context);
		} else {
			boolean fresh = false;
			if(!dbFile.exists()) {
				copier = new AssetDbCopier(context);
				// This seeding copy runs before any listener is set, so it only puts a file in
				// place; fresh is then passed as true to ServerDbManager.
				copier.copyTo(dbFile);
				fresh = true;
			}
			copier = new ServerDbManager(context, fresh);
		}

		class CopyListener implements CopyCallback {

			@Override
			public void onCopied() {
				try {
					openDatabase();
				} catch (Exception e) {
					Log.e("ProductDB", "open failed, deleting db", e);
					close();
					// Deleting the file now means a later construction finds no file and reseeds it
					// from assets.
					dbFile.delete();
				}

			}

			@Override
			public void onError(Exception e) {
				Log.e("DBSyncManager", "onDBSyncError", e);
			}
		};
		
		copier.setListener(new CopyListener());
		copier.copyTo(dbFile);
	}

	private void openDatabase() throws IOException {
		database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		// The open listener is told only when the sanity check passes. Otherwise the IOException
		// reaches onCopied, which closes and deletes the file.
		if(!hasEnoughProducts()) {
			throw new IOException("corrupt data");
		}
		isOpen = true;
		if(openListener != null) {
			openListener.onOpened(this);
		}
	}

	/**
	 * Treats the file as usable when paintProducts has at least 500 rows and a sample color match
	 * and the accessory query both run without an IOException. Other exceptions, such as SQLite
	 * runtime errors, propagate to the catch in onCopied.
	 */
	private boolean hasEnoughProducts() {
		Cursor cursor = database.rawQuery("SELECT count(*) AS count FROM paintProducts p;", new String[]{});
		try {
			if (cursor == null || !cursor.moveToFirst()) {
				return false;
			}
			int count = cursor.getInt(cursor.getColumnIndex("count"));
			if(count < 500) {
				return false;
			}
			matchColor(Color.rgb(100,150,150));
			getAccessories();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return true;
	}

	/**
	 * First looks for an exact RGB hit among rows with the fixed size value, taking the row with
	 * the highest count, and leaves error at 0. Otherwise the second query ranks those rows by
	 * squared RGB distance, takes the smallest and breaks ties by count. For example, asking for
	 * (100,150,150) against a row (98,150,153) gives an error of 4 + 0 + 9 = 13, and color then
	 * holds the row's RGB, not the requested one.
	 */
	public ColorMatch matchColor(int color) throws IOException {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		String redString = String.valueOf(red);
		String greenString = String.valueOf(green);
		String blueString = String.valueOf(blue);
		Cursor cursor = database.rawQuery("SELECT * FROM paintProducts p WHERE red == ? AND green == ? AND blue == ? AND size = '1 gal1' ORDER BY count DESC LIMIT 1;",
				new String[] {redString, greenString, blueString});
		if(cursor == null) {
			throw new IOException("DB error: null cursor on get query");
		}
		ColorMatch closestMatch = new ColorMatch();
		if(!cursor.moveToFirst()) {
			cursor.close();
			cursor = database.rawQuery("SELECT *, ((?-red)*(?-red)+(?-green)*(?-green)+(?-blue)*(?-blue)) AS error FROM paintProducts p WHERE size = '1 gal1' ORDER BY error ASC, count DESC LIMIT 1;",
					new String[] {redString, redString, greenString, greenString, blueString, blueString});
			if(cursor == null) {
				throw new IOException("DB error: null cursor on match query");
			}
			if(!cursor.moveToFirst()) {
				cursor.close();
				throw new IOException("DB error: no match result");
			}
			red = cursor.getInt(cursor.getColumnIndex("red"));
			green = cursor.getInt(cursor.getColumnIndex("green"));
			blue = cursor.getInt(cursor.getColumnIndex("blue"));
			closestMatch.error = cursor.getInt(cursor.getColumnIndex("error"));
		}
		// Both branches read the remaining fields from whichever cursor is current at this point.
		closestMatch.id = cursor.getInt(cursor.getColumnIndex("item_id"));
		closestMatch.name = cursor.getString(cursor.getColumnIndex("name"));
		closestMatch.thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
		closestMatch.price = cursor.getDouble(cursor.getColumnIndex("price"));
		closestMatch.model = cursor.getString(cursor.getColumnIndex("model"));
		closestMatch.color = Color.rgb(red, green, blue);
		cursor.close();
		return closestMatch;
	}

	public void close() {
		if(database != null) {
			database.close();
		}
		isOpen = false;
		database = null;
	}

	/**
	 * Returns every row of products with isPaint = 0 as a Product; a null or empty result gives an
	 * empty array instead of null.
	 */
	public Product[] getAccessories() {
		Cursor cursor = database.rawQuery("SELECT * FROM products WHERE isPaint = 0;", null);
		try {
			if(cursor == null || !cursor.moveToFirst()) {
				return new Product[0];
			}
			Product[] matches = new Product[cursor.getCount()];
			int i = 0;
			while(!cursor.isAfterLast()) {
				Product newMatch = new Product();
				newMatch.id = cursor.getInt(cursor.getColumnIndex("item_id"));
				newMatch.name = cursor.getString(cursor.getColumnIndex("name"));
				newMatch.thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
				newMatch.price = cursor.getDouble(cursor.getColumnIndex("price"));
				newMatch.model = cursor.getString(cursor.getColumnIndex("model"));
				matches[i++] = newMatch;
				cursor.moveToNext();
			}
			return matches;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Joins products to paintRGB by model, one row per name, and returns each row as a ColorMatch
	 * with error 0. It throws IOException only for a null cursor; an empty result gives an empty
	 * array.
	 */
	public ColorMatch[] getPaintColors() throws IOException {
		List<ColorMatch> newMatches = new ArrayList<ColorMatch>();
		Cursor cursor = database.rawQuery("select * from products p inner join paintRGB on p.model = paintRGB.model where p.isPaint = 1 group by name;",
				new String[] {});
		try {
			if(cursor == null) {
				throw new IOException("DB error: null cursor on match query");
			}
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				ColorMatch newMatch = new ColorMatch();
				int red = cursor.getInt(cursor.getColumnIndex("red"));
				int green = cursor.getInt(cursor.getColumnIndex("green"));
				int blue = cursor.getInt(cursor.getColumnIndex("blue"));
				newMatch.error = 0;
				newMatch.id = cursor.getInt(cursor.getColumnIndex("item_id"));
				newMatch.name = cursor.getString(cursor.getColumnIndex("name"));
				newMatch.thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
				newMatch.price = cursor.getDouble(cursor.getColumnIndex("price"));
				newMatch.model = cursor.getString(cursor.getColumnIndex("model"));
				newMatch.color = Color.rgb(red, green, blue);
				newMatches.add(newMatch);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		ColorMatch[] matches = new ColorMatch[newMatches.size()];
		newMatches.toArray(matches);
		return matches;
	}
}
