/*
 * Stands in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat), the base class of
 * GamebaseActivity. A plain Activity: nothing here needs AppCompat's themes or compat behaviour.
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * An Activity with no additions; GamebaseActivity uses only what Activity already has.
 */
public class AppCompatActivity extends Activity {
}
