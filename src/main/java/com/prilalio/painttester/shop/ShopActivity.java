/*
 * Hosts the shop screen. On first creation it adds a CartFragment into a plain full-screen
 * container, styles the action bar and sets the default result to RESULT_CANCELED. The menu's
 * cancel item logs an analytics event and finishes with RESULT_FIRST_USER. Its help item logs an
 * event and shows a text dialog built in onCreateDialog.
 */
package com.prilalio.painttester.shop;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilalio.painttester.R;
import com.prilalio.painttester.RemoteConfigActivity;

public class ShopActivity extends RemoteConfigActivity {
	/**
	 * Id passed to showDialog; onCreateDialog ignores the id it receives and always builds the
	 * help dialog.
	 */
	final int helpDialogId = 1;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops a touch outside the window from finishing the activity, which matters when it is
		// shown in a dialog-style window.
		setFinishOnTouchOutside(false);

		FrameLayout content = new FrameLayout(this);
		// Giving the container the id android.R.id.content lets the fragment transaction below
		// target it.
		content.setId(android.R.id.content);
		setContentView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// After recreation the fragment manager restores the existing fragment, so adding one
		// again would stack a second copy.
		if (savedInstanceState == null) {
			CartFragment fragment = new CartFragment();
			FragmentManager fragmentMgr = getFragmentManager();
			FragmentTransaction transaction = fragmentMgr.beginTransaction();
			transaction.add(android.R.id.content, fragment);
			transaction.commit();
		}

		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			ColorDrawable background = new ColorDrawable(0xFF007dc6);
			actionBar.setBackgroundDrawable(background);
			actionBar.setIcon(R.drawable.walmart);
		}

		// This result stays unless it is later changed, so leaving by Back reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(android.R.string.ok, null);
		builder.setTitle(R.string.help);
		TextView view = new TextView(this);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// getDimension already returns pixels, which is why COMPLEX_UNIT_PX is used below, so the
		// size is not scaled twice.
		float textSize = getResources().getDimension(R.dimen.shop_text_size_general);
		view.setPadding(10,10,10,10);
		view.setText("We've partnered with Walmart.com to offer Glidden High Endurance Interior Paint with Primer. " +
				"Automatically match your Paint Tester colors to the Glidden color palette, then checkout securely from " +
				"Walmart.com for delivery or pickup.\n\n" +
				"How much paint do I need? One gallon of paint will cover up to 400 sq ft of wall area. In general:\n" +
				"1 gal = 1 small room like a bathroom\n" +
				"2 gal = 1 average room (most common)\n" +
				"3 gal = 1 large room\n" +
				"4 gal = 1 great room\n\n" +
				"You may want to buy a little extra to allow for any needed touch-ups or second coats.\n\n" +
				"Note: Product listings are updated regularly but may differ slightly from Walmart.com. Please verify prior to purchase.");
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		builder.setView(view);
		return builder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.shop, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_cancel:
				analytics.logEvent("shop_close", null);
				// RESULT_FIRST_USER tells the caller the screen was closed through this item, not
				// through the default canceled path.
				setResult(RESULT_FIRST_USER);
				finish();
				return true;
			case R.id.action_help:
				analytics.logEvent("shop_help", null);
				showDialog(helpDialogId);
				// continues to the default handling below
		}
		return super.onOptionsItemSelected(item);
	}
}
