package com.alralix;

import android.app.Application;

/**
 * Adds nothing to the platform Application.
 */
public class BloodTypeApplication extends Application {
}
