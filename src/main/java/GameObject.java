import java.util.Random;

/**
 * Base class for game objects.
 */
public abstract class GameObject {

    public boolean active;

    /**
     * Draw the game object.
     */
    public abstract void render(int x, int y, Cell cel);

    /**
     * Reset the object.
     */
    public abstract void reset();
    
    /**
     * Called on every game tick with the shared counters, level, difficulty and random source.
     */
    public abstract void tick(int tickCounter, int level, int difficulty, Random random);
}
