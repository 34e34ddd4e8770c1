/*
 * Answers every broadcast by starting the activity class and action that MyApplication supplies;
 * the incoming intent's extras are not read.
 */
package sdk.push.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import sdk.MyApplication;

public class FirebasePushReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mainIntent = new Intent();
        mainIntent.setClass(context,  MyApplication.getActivityClass());
        mainIntent.setAction(MyApplication.getActivityName());
        // NEW_TASK is needed because a receiver's context is not an activity; EXCLUDE_FROM_RECENTS
        // keeps the started task out of the recents list.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Log.e("[DTS] Info", "Please uncomment todo for send info into game.");
        context.startActivity(mainIntent);
    }

}
