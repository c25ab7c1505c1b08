/*
 * Shows a switch bound to the "debug" flag kept in shared preferences named after the package.
 * Toggling it saves the value and updates Constant.DEBUG in memory, which MeituLogin reads when it
 * picks its endpoint.
 */
package com.renvozo.mobile.club.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.util.Constant;

public class DebugSettings extends Activity {

    private static final String TAG = "UsageDebug";
    private Switch debug;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_layout);
        debug = (Switch) findViewById(R.id.debug);
        SharedPreferences sp = getSharedPreferences(this.getPackageName(),Context.MODE_PRIVATE);
        // An unset flag reads as true, so the switch starts on until it is first changed.
        boolean status = sp.getBoolean("debug", true);
        debug.setChecked(status);
        debug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
                SharedPreferences sp = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("debug", pIsChecked);
                // commit() writes synchronously before the in-memory flag is updated.
                edit.commit();
                Constant.DEBUG = pIsChecked;
            }
        });
    }
}
