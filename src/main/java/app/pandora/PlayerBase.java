/*
 * Gives subclasses one static, reassignable DefaultPlayer session created at class load.
 */
package app.pandora;

import com.solrovia.garrabex.sdk.player.PlayerComponents;

public abstract class PlayerBase extends PlayerComponents {

    public static DefaultPlayer defaultSession = new DefaultPlayer();
}
