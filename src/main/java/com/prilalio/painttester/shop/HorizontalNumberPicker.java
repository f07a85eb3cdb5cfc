/*
 * A compact stepper view: two buttons move an integer value down or up by one, the value is shown
 * as text, and a listener is told after each step. The bounds never clamp the value; they only
 * affect drawing, where onDraw sets the text, its color and which buttons respond to clicks. Every
 * change calls invalidate so the next draw refreshes that state.
 */
package com.prilalio.painttester.shop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilalio.painttester.R;

public class HorizontalNumberPicker extends FrameLayout {

	private final Button decrementButton;
	private final Button incrementButton;
	private final TextView valueText;

	private NumberPickerChangeListener changeListener;
	private int minValue = 0;
	private int maxValue = 20;
	/**
	 * Starts at 1, inside the default bounds of 0 to 20; setValue accepts any number without
	 * checking it.
	 */
	private int value = 1;

	public HorizontalNumberPicker(final Context context) {
		super(context);
		// ViewGroups skip onDraw by default. This flag is needed because onDraw is where the text
		// and button states are refreshed.
		setWillNotDraw(false);

		inflate(getContext(), R.layout.shop_number_picker, this);

		decrementButton = findViewById(R.id.decrementButton);
		incrementButton = findViewById(R.id.incrementButton);
		valueText = findViewById(R.id.value);

		decrementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				decrement();
			}
		});
		incrementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				increment();
			}
		});
	}

	/**
	 * Same setup as the one-argument constructor, used when the view is inflated from XML with
	 * attributes.
	 */
	public HorizontalNumberPicker(final Context context,
								  AttributeSet attributeSet) {
		super(context, attributeSet, 0);
		setWillNotDraw(false);

		inflate(getContext(), R.layout.shop_number_picker, this);

		decrementButton = findViewById(R.id.decrementButton);
		incrementButton = findViewById(R.id.incrementButton);
		valueText = findViewById(R.id.value);

		decrementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				decrement();
			}
		});
		incrementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				increment();
			}
		});
	}

	/**
	 * Changes the value without checking the minimum. A click stops at the bound only because
	 * onDraw made the button non-clickable once the value reached minValue.
	 */
	public void decrement() {
		--value;
		if(changeListener != null) {
			changeListener.onValueChanged(this);
		}
		invalidate();
	}

	public void increment() {
		++value;
		if(changeListener != null) {
			changeListener.onValueChanged(this);
		}
		invalidate();
	}

	public int getValue() {
		return value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A value outside [min, max] collapses both bounds onto it for this draw only. For example,
		// value 21 with max 20 draws with min = max = 21, which disables both buttons and shows the
		// value in red.
		int minValue = this.minValue, maxValue = this.maxValue;
		if(minValue > maxValue || value < minValue || value > maxValue) {
			minValue = maxValue = value;
		}

		valueText.setText(Integer.toString(value));
		// Red marks a value sitting at its lower bound, including the collapsed out-of-range case.
		valueText.setTextColor(value == minValue ? Color.RED : Color.BLACK);

		if(value == minValue) {
			decrementButton.setClickable(false);
		} else {
			decrementButton.setClickable(true);
		}
		if(value == maxValue) {
			incrementButton.setClickable(false);
		} else {
			incrementButton.setClickable(true);
		}

		super.onDraw(canvas);
	}

	public void setChangeListener(NumberPickerChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		invalidate();
	}

	public void setValue(int value) {
		this.value = value;
		invalidate();
	}
}
