/*
 * Rebuilds an array from a Bundle whose children sit under the decimal keys "0", "1", "2" and so
 * on, stopping at the first missing key.
 */
package com.prilalio.painttester.shop;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class BundleArrayReader {
	static Bundle[] readArray(Bundle root) {
		List<Bundle> array = new ArrayList<Bundle>();

		for(int index = 0; ; ++index) {
			String key = String.format(Locale.US, "%d", index);
			Bundle bundle = root.getBundle(key);
			if(bundle == null) {
				break;
			}

			array.add(bundle);
		}

		Bundle[] bundles = new Bundle[array.size()];
		array.toArray(bundles);
		return bundles;
	}
}
