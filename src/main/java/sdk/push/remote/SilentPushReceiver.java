package sdk.push.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sdk.MyApplication;

public class SilentPushReceiver extends BroadcastReceiver{

    // onReceive() method is called on every incoming remote push message, even if the application is in background
    @Override
    public void onReceive(Context context, Intent intent) {

        // silent push message payload is read but not used
        intent.getStringExtra(".extra.payload");

        // move application to foreground
        Intent pushIntent = new Intent();
        pushIntent.setClass(context, MyApplication.getActivityClass());
        // The explicit class already picks the target, so the action only carries the name.
        pushIntent.setAction(MyApplication.getActivityName());
        // A receiver context has no activity task, so startActivity needs NEW_TASK or it throws;
        // EXCLUDE_FROM_RECENTS keeps the started task out of the recents list.
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(pushIntent);
    }
}
