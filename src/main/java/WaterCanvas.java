/*
 * Renders the rippling water. The screen is split into 3x3-pixel cells, and each cell's offset is
 * the summed wave displacement of all live particles. Each region is drawn as a copy of the
 * background shifted by that offset. The constructor builds the particles and cells, then either
 * starts the timer or passes the raw image to a BackgroundLoader thread. That thread later clears
 * loader and starts the timer, and until then paint shows only its progress. RepaintTask steps the
 * animation every 100 ms, and frameCount ties cell recalculation to frames.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class WaterCanvas extends Canvas
{
    private Random random;    
    private Timer timer;                        
    
    private Particle[] particles;

    // Water field:
    private int cellCols;
    private int cellRows;        
    private WaterCell[][] cells;

    // Frame counter:  
    public static int frameCount;

    // Loader and drawing fields:
    private BackgroundLoader loader;
    /**
     * paint sets this before calling drawCell, and drawCell draws through it at every level of its
     * recursion.
     */
    private Graphics gfx; // graphics context of the current paint call
    
    // The fire key opens the settings form.
    protected final void keyPressed(int keyCode)
    {
        if (getGameAction(keyCode) == FIRE)
        {
            // Stopping and joining the loader first keeps it from starting the timer after
            // stopTimer has run.
            if (loader != null)
                loader.stopLoading();
            stopTimer();
            new SettingsForm();
        }
    }

    // 'structors:

    public WaterCanvas()
    {
        setFullScreenMode(true);

        // Rebuilds the wave table and lifetime from the current settings each time a canvas is
        // created.
        WaveParticle.initTable();

        random = new Random();

        particles = new Particle[water.m_nParticles];

        for (int i = 0; i < particles.length; i++)
        {
            particles[i] = new WaveParticle();
            // Random start frames 0..29, measured against the initial frameCount of -10, delay
            // each drop's first wave by a different amount.
            particles[i].reset(random.nextInt(30), getWidth(), getHeight(), random);
        }

        // The extra column and row cover the partial edge cell and let getCell accept x + w ==
        // getWidth(). For example, width 240 gives 81 columns.
        cellCols = getWidth() / 3 + 1;
        cellRows = getHeight() / 3 + 1;
        cells = new WaterCell[cellCols][cellRows];

        for (int i = 0; i < cellCols; i++)
            for (int j = 0; j < cellRows; j++)
            {
                cells[i][j] = new WaterCell();
                // Frame 0 is not below the initial frameCount of -10, so a cell is first
                // recomputed only when frameCount reaches 1. Setting dirty to true makes sure
                // every cell is drawn meanwhile.
                cells[i][j].frame = 0;
                cells[i][j].dirty = true;
            }  

        frameCount = -10;

        water.setDisplayable(this);

        // Initialise background if none is prepared yet:
        if (water.m_Background == null)
        {
            Image background = null;
            
            // Load or create background image:
            try
            {
                // Object 0 (sea bottom) and any other value outside 1..8 fall to the default
                // image.
                switch (water.m_nObject)
                {
                    // Bitmap-Image:
                    default:
                        background = Image.createImage("/bottom.png");
                        break;
                    case 1:
                        background = Image.createImage("/scull.png");
                        break;
                    case 2:
                        background = Image.createImage("/pentagram.png");
                        break;
                    case 3:
                        background = Image.createImage("/smiley.png");
                        break;
                    case 4:
                        background = Image.createImage("/dragon.png");
                        break;
                    case 5:
                        background = Image.createImage("/yinyang.png");
                        break;
                    case 6:
                        background = Image.createImage("/peace.png");
                        break;
                    // Text-String:
                    case 7:
                    {
                        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                                       Font.SIZE_LARGE);

                        // An empty string still needs an image at least one pixel wide.
                        final int width = Math.max(1, font.stringWidth(water.m_String));
                        final int height = font.getHeight();

                        background = Image.createImage(width, height);
                        
                        final Graphics gfx = background.getGraphics();
                        gfx.setFont(font);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, width, height);
                        
                        gfx.setColor(0xffffff);
                        gfx.drawString(water.m_String, 0, 0, Graphics.TOP | Graphics.LEFT);
                        
                        break;
                    }
                    // File-Browser:
                    case 8:
                        background = water.m_Image;
                        break;
                }
            }
            catch (final IOException e)
            {
                // The ErrorAlert becomes the current screen and quits when it is dismissed.
                new ErrorAlert("error", "could not load background image.");
            }

            // Start loader thread: (the loader will start the timer on completion)
            (loader = new BackgroundLoader(this, background)).start();
        }
        else
        {
            // A background prepared for an earlier canvas is reused without resizing it again.
            startTimer();
        }
    }

    // Support methods:

    // Returns the cell at a pixel position (null outside the field) and
    // recalculates its displacement once per frame.
    private WaterCell getCell(int x, int y)
    {
        // drawCell passes only non-negative coordinates, so only the upper bounds are checked.
        final int cellX = x / 3;
        final int cellY = y / 3;

        if (cellX < cellCols && cellY < cellRows)
        {
            final WaterCell cell = cells[cellX][cellY];

            // A cell is recomputed at most once per frame even though drawCell queries it many
            // times. The pixel that queries it first in a frame is the point used for sampling.
            if (cell.frame < frameCount)
            {
                // Accumulate displacement of all active particles:
                cell.frame = frameCount;
                final byte oldX = cell.dx;
                final byte oldY = cell.dy;

                // Both offsets start from zero because applyWave adds to them with +=.
                cell.dx = 0;
                cell.dy = 0;
                for (int i = 0; i < particles.length; i++)
                {
                    final Particle particle = particles[i];

                    if (!particle.expired)
                    {                        
                        particle.applyWave(x, y, cell);                        
                    }
                }

                // Wave form changed?
                cell.dirty = oldX != cell.dx || oldY != cell.dy;
            }
                
            return cell;
        }
        
        return null;
    }



    // Draws one region of water surface optimized.
    private void drawCell(int x, int y, int w, int h)
    {
        WaterCell cell;
        
        // The loop replaces recursion on the second half of a split. The first half is drawn
        // recursively, then x or y and w or h move to the remainder and it is checked again.
        while ((cell = getCell(x, y)) != null)
        {
            // Compares the top-left cell with the bottom-right one. Here x + w may equal the
            // screen width and still fall inside the field.
            final WaterCell other = getCell(x + w, y + h);

            if (other != null)
            {
                // Cell quite concave?
                final int dx = cell.dx - other.dx;
                final int dy = cell.dy - other.dy;

                // A squared offset difference above 2 means one shifted copy would visibly tear,
                // so the region is halved. For example, dx 2 and dy 0 give 4. Halving goes on
                // until the region fits or is 3 pixels or less, so a 24-pixel tile splits into 12,
                // 6 and 3.
                if (dx * dx + dy * dy > 2)
                {
                    // Split:
                    if (w >= h && w > 3)
                    {                
                        // Divide horizontally:
                        final int sub = w >> 1;
                        drawCell(x, y, sub, h);
                        x += sub;
                        w -= sub;
                        continue;
                    }
                    else if (h > 3)
                    {                        
                        // Divide vertically:                                          
                        final int sub = h >> 1;
                        drawCell(x, y, w, sub);
                        y += sub;
                        h -= sub;
                        continue;
                    }
                }
            }

            // Only the top-left cell decides. An unchanged offset skips drawing and leaves the
            // previous frame's pixels in place.
            if (cell.dirty)
            {
                final int xSrc = x + cell.dx;

                // drawRegion requires the source rectangle to lie inside the image, so a region
                // whose shifted source would leave the background is not drawn.
                if (0 <= xSrc && xSrc + w <= getWidth())
                {
                    final int ySrc = y + cell.dy;

                    if (0 <= ySrc && ySrc + h <= getHeight())
                    {
                        // Draw water cell:
                        gfx.drawRegion(water.m_Background, xSrc, ySrc, w, h, Sprite.TRANS_NONE, x, y,
                                       Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            break;
        }
    }

    // Methods:

    // Paints current visible screen area.
    protected final void paint(final Graphics gfx)
    {
        if (loader == null)
        {            
            this.gfx = gfx;

            // Update water field:
            final int tileSize = 24;            
            // Tiles are 24 pixels, with the last one clipped at the right and bottom edges. For
            // example, width 250 ends with a tile 10 pixels wide at x 240.
            for (int x = 0; x < getWidth(); x += tileSize)
            {
                final int w = x + tileSize < getWidth() ? tileSize : getWidth() - x;
                for (int y = 0; y < getHeight(); y += tileSize)
                {                
                    final int h = y + tileSize < getHeight() ? tileSize : getHeight() - y;
                    
                    drawCell(x, y, w, h);
                }
            }                        
        }
        else
        {
            loader.paintProgress(gfx);
        }
    }

    // Stops the animation timer.
    public final void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    // Starts the animation timer unless a background is still loading.
    public final void startTimer()
    {
        // Does nothing while a loader exists or a timer already runs, so repeated calls from
        // resume and from the loader create only one timer.
        if (loader == null && timer == null)
        {
            timer = new Timer();
            // The first frame comes after 100 ms, then one every 100 ms at a fixed rate.
            timer.scheduleAtFixedRate(new RepaintTask(this), 100, 100);
        }
    }

    /**
     * Clears the canvas's loader reference.
     */
    static void clearLoader(final WaterCanvas canvas)
    {
        // Called by the loader when it finishes and when it is stopped. startTimer refuses to run
        // while this is set.
        canvas.loader = null;
    }

    /**
     * These static accessors give RepaintTask the canvas's private particles and random source.
     */
    static Particle[] getParticles(final WaterCanvas canvas)
    {
        return canvas.particles;
    }

    static Random getRandom(final WaterCanvas canvas)
    {
        return canvas.random;
    }
}
