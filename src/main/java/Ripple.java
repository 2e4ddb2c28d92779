import java.util.Random;

/**
 * A ripple with active false is live and is rendered. reset sets active to true once its lifetime
 * has passed.
 */
public final class Ripple extends GameObject {

    private int originX;		// ripple center X
    private int originY;		// ripple center Y
    private int startFrame;		// frame of creation
    private static int[] sineTable;	// damped sine amplitudes
    private static int lifetime;	// ripple life time

    /**
     * Fills the sine table and computes the ripple lifetime.
     */

    public static void initTable() {
        // Sine over m_nWaves half-periods, scaled by -350 and fading linearly to zero. For example,
        // m_nWaves 1 and i 64 give -350*64*1/128 = -175.
        sineTable = new int[water.WAVEFORM_SIZE];
        for (int i = 0; i < sineTable.length; i++)
            sineTable[i] = (int)(-water.WAVE_AMP *
                    (sineTable.length - i)
                    * Math.sin(i * water.m_nWaves *
                    Math.PI / sineTable.length)
                    / sineTable.length);
        // Lifetime in frames. For example, m_nWaveLength 10 and m_nSpeed 5 give 10 + 7000/5/128 =
        // 20.
        lifetime = water.m_nWaveLength + 700 * water.m_nWaveLength /
                water.m_nSpeed / sineTable.length;
    }

    public final void tick(int frame, int frameWidth,
                           int frameHeight, Random random) {
        startFrame = frame;
        active = false;
        originX = random.nextInt(frameWidth);
        originY = random.nextInt(frameHeight);
    }

    public final void reset() {
        // If Ripple lifetime is ended
        if (WaterCanvas.frameCount - startFrame > lifetime)
            active = true;
    }

    public final void render(int stageX, int stageY, final Cell cell) {
        int offsetX = stageX - originX;
        int offsetY = stageY - originY;
        int distanceSq = offsetX*offsetX + offsetY*offsetY;

        if (distanceSq < water.WAVE_AMP_SQ && distanceSq > 0)
        {
            // Two Newton steps toward sqrt(distanceSq). For example, 10000 gives limit (28+350)>>1
            // = 189, then radius (52+189)>>1 = 120.
            int limit = distanceSq / water.WAVE_AMP + water.WAVE_AMP >> 1;
            int radius = (distanceSq / limit + limit) >> 1;
            // The wave front moves outward over time. The index is negative until the front
            // reaches this radius.
            int index = (WaterCanvas.frameCount - startFrame) *
                    sineTable.length / water.m_nWaveLength -
                    (radius << 1) / water.m_nSpeed;

            if (index >= 0 && index < sineTable.length) {
                int delta = sineTable[index];
                // The push points along the offset, scaled by 1/distance. The sum is cast into the
                // byte fields.
                cell.dx += offsetX * delta / distanceSq;
                cell.dy += offsetY * delta / distanceSq;
                cell.dirty = true;
            }
        }
    }

}
