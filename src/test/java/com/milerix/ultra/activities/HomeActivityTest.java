/*
 * Checks HomeActivity's dash buttons in one Robolectric test: focusing a button stores its label
 * under dashitam in the rtx_rebrand preferences and changes the dash image, and clicking it opens
 * the matching screen. dashIcon runs the main looper before reading the image, since the change
 * may be posted rather than made during focus, and identifies the drawable by the resource it was
 * created from. Which screen the live button opens depends on the device type stored through
 * PreferenceHelper, so the test sets that type before each click.
 */
package com.milerix.ultra.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.milerix.ultra.R;
import com.milerix.ultra.apps.LTVApp;
import com.milerix.ultra.helper.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LTVApp.class)
public class HomeActivityTest {

    private static int dashIcon(HomeActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ImageView dash = activity.findViewById(R.id.image_dash);
        // getCreatedFromResId returns the drawable's source resource, so the checks compare
        // R.drawable ids, not pixels.
        return shadowOf(dash.getDrawable()).getCreatedFromResId();
    }

    /** A focused dash button writes dashitam and the dash image follows; the entries open their screens (live by device type). */
    @Test
    public void dashButtonsDriveDashImageAndOpenScreens() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Focus alone, with no click, must write the preference.
        activity.findViewById(R.id.btn_series).requestFocus();
        assertEquals("Séries", activity.getSharedPreferences("rtx_rebrand", Context.MODE_PRIVATE).getString("dashitam", ""));
        assertEquals(R.drawable.ic_aaaaaaaaaa_dash_series, dashIcon(activity));
        // Settings and then movie show that the image follows every focus change, not only the
        // first.
        activity.findViewById(R.id.btn_setting).requestFocus();
        assertEquals(R.drawable.ic_aaaaaaaaaa_dash_settings, dashIcon(activity));
        activity.findViewById(R.id.btn_movie).requestFocus();
        assertEquals(R.drawable.ic_aaaaaaaaaa_dash_movie, dashIcon(activity));

        // Each getNextStartedActivity call takes one intent off the queue, so each click's target
        // is checked right after that click.
        activity.findViewById(R.id.btn_series).performClick();
        assertEquals("com.milerix.ultra.activities.SeriesActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_setting).performClick();
        // Settings is started for a result, so its intent is read with
        // getNextStartedActivityForResult.
        assertEquals("com.milerix.ultra.activities.SettingActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The device type (settings) chooses the live screen.
        new PreferenceHelper(activity).setSharedPreferenceDeviceType("tv");
        activity.findViewById(R.id.btn_live).performClick();
        assertEquals("com.milerix.ultra.activities.LiveActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        new PreferenceHelper(activity).setSharedPreferenceDeviceType("mobile");
        activity.findViewById(R.id.btn_live).performClick();
        assertEquals("com.milerix.ultra.activities.mobile.LiveMobileActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
