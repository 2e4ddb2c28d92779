import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Background loading thread.
final class BackgroundLoader extends Thread
{
    /**
     * The loader resizes the source to this canvas on its own thread, so the canvas can paint
     * progress meanwhile.
     */
    private final WaterCanvas canvas;

    // Resize progress meter:
    private int progress;

    // Image source:
    private Image source;

    // Cleared when the loader thread shall quit.
    private volatile boolean running;

    // 'structors:
    public BackgroundLoader(final WaterCanvas canvas, final Image source)
    {
        this.canvas = canvas;
        this.source = source;
        // Cleared from the UI thread by stopLoading; the resize loop then ends early.
        running = true;
    }
    
    // Methods:
    public final void run()
    {
        final int sw = source.getWidth();
        final int sh = source.getHeight();

        // Source already fits the canvas?
        if (sw == canvas.getWidth() && sh == canvas.getHeight())
        {
            // An image of exactly the canvas size is used as is.
            water.m_Background = source;
        }
        else
        {
            // The image is resized to match the visible area of the canvas.
            final Image canvasImage = Image.createImage(canvas.getWidth(), canvas.getHeight());
            
            final Graphics canvasGfx = canvasImage.getGraphics();
            
            // Clear image:
            canvasGfx.setColor(0);
            // Areas the scaled image does not cover stay black.
            canvasGfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            
            // Determine scale factor and resize image:            
            final int sourceSize;
            final int canvasSize;            
            
            // Compares aspect ratios without division, so the whole image fits: a 200x100 source
            // on 176x208 gives 41600 > 17600, so the width sets the scale 200 / 176.
            if (sw * canvas.getHeight() > sh * canvas.getWidth())
            {
                sourceSize = sw;
                canvasSize = canvas.getWidth();
            }
            else
            {
                sourceSize = sh;
                canvasSize = canvas.getHeight();
            }
            
            // Scale around the centres of both images:
            final int x0 = sw / 2, y0 = sh / 2;
            final int u0 = canvas.getWidth() / 2, v0 = canvas.getHeight() / 2;
            
            int u, v;
            
            final int[] rgb = new int[1];
            
            for (u = 0; u < canvas.getWidth() && running; u++)
            {
                // Progress is published every 10 columns, matching the 10-pixel bars of
                // paintProgress.
                if (u % 10 == 0)
                {
                    progress = u;
                    canvas.repaint();
                }
                
                // Get source x-coordinate:
                final int x = x0 + (u - u0) * sourceSize / canvasSize;
                
                // Nearest-neighbour mapping around both centres; a column outside the source is
                // left black.
                if (0 <= x && x < sw)
                {
                    for (v = 0; v < canvas.getHeight() && running; v++)
                    {
                        // Get source y-coordinate:
                        final int y = y0 + (v - v0) * sourceSize / canvasSize;
                        
                        if (0 <= y && y < sh)
                        {
                            // Copy color from source image:
                            source.getRGB(rgb, 0, 1, x, y, 1, 1);
                            // Copies one pixel at a time.
                            canvasGfx.drawRGB(rgb, 0, 1, u, v, 1, 1, false);
                        }
                    }
                }
            }
            
            // Use the resized image as background:
            water.m_Background = canvasImage;
        }

        // Optimize memory:
        source = null;
        // Must come before startTimer, which does nothing while a loader is set; paint also
        // switches to water.
        WaterCanvas.clearLoader(canvas);

        // Start timer if continue wanted:
        if (running)
        {            
            canvas.startTimer();
        }
        else
        {
            // A stopped load leaves no background, so the next canvas loads it again.
            water.m_Background = null;
        }
    }

    // Stops the loader and waits for it to finish.
    public final void stopLoading()
    {
        running = false;
        // Cleared here as well, so paint stops showing progress.
        WaterCanvas.clearLoader(canvas);
        
        try
        {
            // Blocks the caller until run has returned.
            join();
        }
        catch(final InterruptedException e)
        {
        }
    }
    
    // Paints the resize progress.
    public final void paintProgress(final Graphics gfx)
    {
        gfx.setColor(0);
        gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        
        gfx.setColor(0xff0000);
        // One 8-pixel bar per 10 columns done.
        for (int i = 0; i < progress; i += 10)
        {
            gfx.fillRect(i, canvas.getHeight() - 20, 8, 19);
        }
    }
}
