/*
 * Application subclass that adds no behavior of its own.
 */
package com.qualerix.uxrunityplugin;

import android.app.Application;

public class UXRApplication extends Application {
}
