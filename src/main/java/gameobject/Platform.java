package gameobject;

/**
 * A platform the player launches from or lands on; state is its kind.
 */
public final class Platform extends Sprite {

    // 1 while the platform animates
    public int armed;
}
