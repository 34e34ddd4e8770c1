/*
 * Hosts a GamePlayer as the activity's whole content view, gives it focus, and keeps Unity's
 * static currentActivity pointing at this activity each time it resumes.
 */
package ocean.nomad.survival.simulator;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The launcher activity: it shows the game view. isActive is true from resume to pause.
 */
public class UnityPlayerActivity extends Activity {
    protected GamePlayer mUnityPlayer;

    public boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new GamePlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is set on every resume, not just in onCreate, so the static always names the most
        // recently resumed instance.
        UnityPlayer.currentActivity = this;
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }
}
