/*
 * Builds a styled checkout button and the checkout URL it opens. The constructor styles the button
 * and assigns it a fresh tracking ID, which buildBuyUrl later puts into the URL. buildBuyUrl
 * gathers item, scheme, tracking and SDK default parameters into one ordered query string, then
 * wraps that cart URL in one of two redirect URLs chosen by WalmartSdk.isLinkShare.
 */
package com.prilalio.painttester.shop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Button;

import com.prilalio.painttester.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Button that launches Walmart Cart.
 */
public final class BuyNowButton extends Button {

	/**
	 * Holds 32 lowercase hex characters from a random UUID with its dashes removed; it is set once
	 * per button in applyStyle and sent as affsdktrack.
	 */
	private String trackingId;

	BuyNowButton(Context context) {
		super(context);
		applyStyle(context);
	}

    /**
     * Encodes as UTF-8 form data, so a space becomes "+"; the checked encoding exception is
     * rethrown unchecked as ShopException.
     */
    private String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ShopException("Cannot encode URL", e);
        }
    }

    /**
     * Joins entries as key=value pairs separated by "&", with both sides encoded, in the map's
     * iteration order; an empty map gives an empty string. For example {a: "x y", b: "1"} gives
     * "a=x+y&b=1".
     */
    private String toQueryString(Map<String, String> parameters) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(String.format("%s=%s",
                    urlEncode(entry.getKey()), urlEncode(entry.getValue())));
        }
        return result.toString();
    }

    /**
     * Requires WalmartSdk to be initialized, since isLinkShare, getPublisherId and
     * getDefaultParams throw ShopException otherwise.
     */
    String buildBuyUrl(List<CartItem> items, String manualTrackingId) {
        
        // LinkedHashMap keeps insertion order, so item parameters come first in the query; a later
        // put with the same key replaces the earlier value, so SDK defaults win on any clash.
        Map<String, String> urlParams = new LinkedHashMap<String, String>();
        urlParams.putAll(UrlParams.buildItemParams(items));
        urlParams.putAll(UrlParams.buildSchemeParams(
                UrlParams.ColorScheme.ORANGE, UrlParams.SizeScheme.PRIMARY));
        urlParams.put("affsdktrack", trackingId);
        urlParams.put("affsdkcomp", "buynowbutton");
        urlParams.putAll(WalmartSdk.getDefaultParams());

        String url = "https://affil.walmart.com/cart/buynow?" + toQueryString(urlParams);

        // In the linkShare branch the cart URL is encoded twice and manualTrackingId is sent as
        // u1; otherwise the URL, with the publisher ID appended as wmlspartner, is encoded once
        // and manualTrackingId is not used.
        return WalmartSdk.isLinkShare() ?
                "http://linksynergy.walmart.com/fs-bin/click?subid=&offerid=330437.1&type=10&tmpid=273&RD_PARM1=" +
                        this.urlEncode(this.urlEncode(url)) + "&id=" + WalmartSdk.getPublisherId() + "&u1=" + this.urlEncode(manualTrackingId)
                :
                "https://c.affil.walmart.com/t/affsdk?l=" + this.urlEncode(url + "&wmlspartner=" + WalmartSdk.getPublisherId());
    }

    /**
     * Called from the constructor. Sizes are given in dp and sp and converted to pixels for this
     * display, and the icon is bounded to a square as wide as the text size, so setTextSize must
     * run before setBounds.
     */
    void applyStyle(Context context) {
        this.trackingId = UUID.randomUUID().toString().replaceAll("-", "");
		
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int paddingLR = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25.5f, metrics);
		int paddingTB = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
		int dropSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, metrics);
		this.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
		this.setText("Add to Cart");
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.setAllCaps(false);
		Drawable drawable = context.getResources().getDrawable(R.drawable.com_walmart_spark);
		drawable.setBounds(0, 0, (int) this.getTextSize(), (int) this.getTextSize());
		this.setCompoundDrawables(drawable, null, null, null);
        this.setCompoundDrawablePadding(dropSize);
		this.setBackgroundResource(R.drawable.com_walmart_buybutton_orange);
		this.setTextColor(Color.WHITE);
		this.setTypeface(Typeface.SANS_SERIF);
		this.setIncludeFontPadding(false);
		this.setSingleLine(true);
	}
}
