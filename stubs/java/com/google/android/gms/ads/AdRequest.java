// Stand-in for Google Mobile Ads' AdRequest: a request holding its test devices and keywords;
// no ad network is asked with it.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

    final List<String> testDevices;
    final List<String> keywords;

    /**
     * Devices and keywords are copied but never read; the library sends them with the request.
     */
    private AdRequest(Builder builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        keywords = new ArrayList<>(builder.keywords);
    }

    public static class Builder {

        private final List<String> testDevices = new ArrayList<>();
        private final List<String> keywords = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
