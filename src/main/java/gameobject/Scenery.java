package gameobject;

/**
 * Backdrop scenery: the sun, the clouds, pipes and obstacles.
 */
public final class Scenery extends Sprite {

    /**
     * For the cloud, speed and variant are two more x positions. For pipes and obstacles, variant
     * picks height or colour.
     */
    public int speed, variant;
}
