/*
 * Runs UXRActivity with ignoreAir set before super.onCreate, so launch requires a second display.
 */
package com.qualerix.uxrunityplugin;

import android.os.Bundle;

public class UXRActivity2 extends UXRActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ignoreAir=true;
        super.onCreate(savedInstanceState);

    }
}
