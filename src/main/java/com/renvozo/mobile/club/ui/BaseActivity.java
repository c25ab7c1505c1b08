/*
 * Base for the app's activities; it styles the status bar in onCreate with a method chosen by
 * platform level. Subclasses may call setStatusBarStyle() again after setting their content.
 */
package com.renvozo.mobile.club.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renvozo.mobile.club.R;

import java.lang.reflect.Method;

public class BaseActivity extends Activity {

    public static final String TAG = "MainListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarStyle();
    }

    protected void setStatusBarStyle() {
        Window window = getWindow();
        Method m = null;
        try {
            // From Marshmallow on, the platform flags give dark icons on a transparent bar drawn
            // behind the content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // vendor-specific window methods, looked up by reflection
                m = window.getClass().getMethod("setStatusBarIconColor", int.class);
            } else {
                // The background is set before the lookup, so it still applies when the window
                // class lacks the method.
                window.setBackgroundDrawableResource(R.color.baseactivity_bg_color);
                m = window.getClass().getMethod("setStatusBarColor", int.class);
            }

            // m stays null on Marshmallow and later; getMethod throws when the method is absent,
            // and the catch logs that and leaves the bar as it is.
            if (m != null) {
                m.invoke(window, getResources().getColor(android.R.color.black));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
