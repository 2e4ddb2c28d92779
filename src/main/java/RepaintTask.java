/*
 * Timer task that drives one animation frame. It steps every particle, forces a synchronous
 * repaint, then advances the shared frameCount that particles and cells compare against.
 */
import java.util.TimerTask;

final class RepaintTask extends TimerTask
{
    private final WaterCanvas canvas;
    
    RepaintTask(final WaterCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        // Let all particles do a step:
        for (int i = 0; i < WaterCanvas.getParticles(canvas).length; i++)
        {
            final Particle particle = WaterCanvas.getParticles(canvas)[i];
            
            // An expired particle respawns with a chance of one in ten per tick, so new drops
            // appear after random delays.
            if (particle.expired && WaterCanvas.getRandom(canvas).nextInt(10) == 0)
            {
                particle.reset(WaterCanvas.frameCount,
                               canvas.getWidth(),
                               canvas.getHeight(),
                               WaterCanvas.getRandom(canvas));
            }
            else
            {
                particle.update();
            }                        
        }

        // Request a paint cycle of current canvas:
        canvas.repaint();
        // serviceRepaints waits until paint has finished, so frameCount only advances once the
        // frame has been drawn.
        canvas.serviceRepaints();

        // Advance frame counter:
        WaterCanvas.frameCount++;
    }
}
