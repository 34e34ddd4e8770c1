package nativeUtils;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class Utils {

    /**
     * True when an app with this package name is installed.
     */
    public static boolean IsPackageExists(String packageName) {
        try {
            UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
