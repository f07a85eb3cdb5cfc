/*
 * Called after each increment or decrement of a picker, with the picker itself as the argument.
 */
package com.prilalio.painttester.shop;

interface NumberPickerChangeListener {
	void onValueChanged(HorizontalNumberPicker numberPicker);
}
