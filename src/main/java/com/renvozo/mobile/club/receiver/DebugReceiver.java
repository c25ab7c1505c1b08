/*
 * Opens DebugSettings on any broadcast it receives, adding FLAG_ACTIVITY_NEW_TASK because a
 * receiver's context is not an activity and has no task of its own.
 */
package com.renvozo.mobile.club.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvozo.mobile.club.ui.DebugSettings;

public class DebugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        Intent intent = new Intent(pContext, DebugSettings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pContext.startActivity(intent);
    }
}
