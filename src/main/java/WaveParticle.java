import java.util.Random;

// Water particle
public final class WaveParticle extends Particle
{
    // Start position:

    private int x;
    private int y;

    // Start frame:
    private int startFrame;

    // Precalculated wave amplitude table:
    private static int[] waveTable;
    
    /**
     * Frames a drop stays alive after its start frame.
     */
    private static int lifetime;

    // Methods:    
    static void initTable()
    {
        waveTable = new int[water.WAVEFORM_SIZE];

        final int length = waveTable.length;
        for (int i = 0; i < length; i++) 
        {
            // m_nWaves half sine periods across the table, scaled by an envelope falling linearly
            // from WAVE_AMP to 0.
            waveTable[i] = (int)(-water.WAVE_AMP * (length - i) * 
                               Math.sin(i * water.m_nWaves * Math.PI / length) 
                                   / length);
        }
        
        // E.g. wave length 10, speed 5 and 128 entries: 10 + 1400 / 128 = 20 frames.
        lifetime = water.m_nWaveLength + 
                        (700 * water.m_nWaveLength / water.m_nSpeed)/waveTable.length;
    }
    
    // Resets position of particle:
    public final void reset(final int frame, final int width, final int height, final Random random)
    {
        startFrame = frame;
        expired = false;
        // width and height must be positive for nextInt.
        x = random.nextInt(width);
        y = random.nextInt(height);
    }
    
    // Updates status of particle:
    public final void update()
    {
            if (WaterCanvas.frameCount - startFrame > lifetime)
                expired = true;
    }
    
    // Applies water to cell:
    public final void applyWave(int x, int y, final WaterCell cell)
    {
        // Calculate squared distance between wave centrum and pixel:
        x -= this.x;
        y -= this.y;
        final int distanceSq = x * x + y * y;                
       
        // Zero distance is excluded because it divides below; pixels WAVE_AMP or more away are
        // untouched.
        if (distanceSq < water.WAVE_AMP_SQ && 0 < distanceSq)
        {
                // Approximate the distance by a square root step, then get the wave table index:
                final int divisor = (water.WAVE_AMP + distanceSq / water.WAVE_AMP) >> 1;
                // With the line above, one Newton square-root step from WAVE_AMP: distanceSq 10000
                // gives divisor 189, then radius 120.
                final int radius = (divisor + distanceSq / divisor) >> 1;                	
                // The table advances by one full pass every m_nWaveLength frames and lags 2 * radius
                // / m_nSpeed entries, so farther pixels get the wave later.
                final int index = (WaterCanvas.frameCount - startFrame) * waveTable.length / water.m_nWaveLength -
                                      ((radius << 1) / water.m_nSpeed);

                // Look up in precalculated wave table and apply to cell:
                if (0 <= index && index < waveTable.length)
                {
                    final int waveValue = waveTable[index];
                    // Pushes along the line from the drop to the pixel, divided by the squared
                    // distance.
                    cell.dx += x * waveValue / distanceSq;
                    cell.dy += y * waveValue / distanceSq;
                    cell.dirty = true;
                }
        }
    }
}
