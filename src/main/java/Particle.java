/*
 * Abstract drop that is reset when it expires, stepped once per frame, and adds its wave
 * displacement to water cells.
 */
import java.util.Random;

// Abstract particle interface:
abstract class Particle
{
    boolean expired;
    
    public abstract void reset(int frame, int width, int height, Random random);
    
    public abstract void update();
    
    public abstract void applyWave(int x, int y, WaterCell cell);                                                                                    
}
