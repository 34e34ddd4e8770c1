/*
 * Subclasses the Unity player, passing the given context straight to its constructor.
 */
package ocean.nomad.survival.simulator;

import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

public class GamePlayer extends UnityPlayer {


    public GamePlayer(ContextWrapper context) {
        super(context);

    }


    /**
     * Adds no behaviour; shutdown is left entirely to the base class.
     */
    @Override
    protected void kill() {
        super.kill();
    }
}
