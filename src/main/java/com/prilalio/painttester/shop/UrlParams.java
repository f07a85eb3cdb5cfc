/*
 * Turns button style choices and cart items into ordered query parameter maps for the checkout
 * URL.
 */
package com.prilalio.painttester.shop;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class UrlParams {
    public enum ColorScheme {
        ORANGE,
        BLUE
    }

    public enum SizeScheme  {
        PRIMARY,
        COMPACT,
        MINI
    }

    static Map<String, String> buildSchemeParams(ColorScheme cs, SizeScheme ss) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Locale.ENGLISH keeps the lowercasing independent of the device locale, so ORANGE always
        // gives "orange".
        params.put("colorscheme", cs.name().toLowerCase(Locale.ENGLISH));
        params.put("sizescheme", ss.name().toLowerCase(Locale.ENGLISH));
        return params;
    }
    /**
     * Splits items by id type into "id|quantity" entries joined by commas. For example, WALMART_ID
     * 12 ×2, UPC 34 ×1 and WALMART_ID 56 ×1 give items "12|2,56|1" and upcs "34|1". Both keys are
     * always present and hold an empty string when no item of that type exists.
     */
    static Map<String, String> buildItemParams(List<CartItem> items) {
        String comma = "";
        String upcComma = "";
        StringBuilder itemsBuilder = new StringBuilder();
        StringBuilder upcsBuilder = new StringBuilder();

        Map<String, String> params = new LinkedHashMap<String, String>();

        for (CartItem item : items) {
            if (item.product.type == CartItem.ItemType.WALMART_ID) {
                itemsBuilder.append(comma);
                itemsBuilder.append(item.product.id).append("|").append(item.quantity);
                comma = ",";
            } else {
                upcsBuilder.append(upcComma);
                upcsBuilder.append(item.product.id).append("|").append(item.quantity);
                upcComma = ",";
            }
        }

        params.put("items", itemsBuilder.toString());
        params.put("upcs", upcsBuilder.toString());

        return params;
    }
}
