package synoria.map;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import synoria.Constants;

/**
 * Panel that draws the map with fog. An opaque black buffer has visited and visible areas cut out
 * of it and is laid over the background, grid and walls.
 */
public class MapCanvas extends JPanel
    implements Constants
{
    /**
     * Fully transparent. The port and move graphics use the Src composite, so filling with it
     * erases pixels rather than doing nothing.
     */
    private static Color CLEAR_COLOR = new Color(0x00, true);
    // Encapsulated layer of non-composite objects
    private ObjectLayer objectLayer;
    // Encapsulated background grid
    private Grid grid;
    // Manager for background images
    private MediaTracker media;
    // Temporary buffer for movable objects
    private BufferedImage moveBuffer;
    // In-view image with background and grid
    private BufferedImage viewBuffer;
    // Out-of-view image
    private BufferedImage portBuffer;
    // Greyscale image of visited areas
    private BufferedImage greyBuffer;
    // Isolated vector graphics instances
    private Graphics2D viewGraphics, portGraphics, greyGraphics, moveGraphics;
    private Area visibleCache;
    private Rectangle window;
    private AffineTransform forward;

    public MapCanvas()
    {
        this(null);
    }

    public MapCanvas(BufferedImage image)
    {
        setBackground(MAP_BACKGROUND_COLOR);
        objectLayer = new ObjectLayer(this);
        media = new MediaTracker(this);
        grid = new Grid();
        // getWidth and getHeight are 0 before layout; adjustSize sets the real size next.
        window = new Rectangle(0, 0, getWidth(), getHeight());
        forward = new AffineTransform();

        adjustSize(new Dimension(CANVAS_WIDTH, CANVAS_HEIGHT));

        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent event)
            {
                // Regenerate window dimensions for visibility clipping;
                // Regenerate backing image buffers
                window = new Rectangle(0, 0, getWidth(), getHeight());
                generateImageBuffers(window);
            }
        });
    }

    /**
     * Synchronized with paint so a size change cannot interleave with a frame. The buffers are
     * rebuilt by componentResized, not here.
     */
    public synchronized void adjustSize(Dimension size)
    {
        setPreferredSize(size);
        setSize(size);
        window.width = size.width;
        window.height = size.height;
    }

    public synchronized Grid getGrid()
    {
        return this.grid;
    }

    public synchronized ObjectLayer getObjects()
    {
        return this.objectLayer;
    }

    /**
     * The four buffers are always created or nulled together, so checking viewBuffer alone tells
     * whether all of them exist. A zero width or height leaves them null for paint to retry.
     */
    private void generateImageBuffers(Rectangle bounds)
    {
        // If a buffer exists, flush its memory
        if (viewBuffer != null)
        {
            viewBuffer.flush();
            viewBuffer = null;

            portBuffer.flush();
            portBuffer = null;

            greyBuffer.flush();
            greyBuffer = null;

            moveBuffer.flush();
            moveBuffer = null;

            viewGraphics.dispose();
            portGraphics.dispose();
            greyGraphics.dispose();
            moveGraphics.dispose();
        }
        if (bounds.width > 0 && bounds.height > 0)
        {   // Generate new buffers
            viewBuffer = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
            portBuffer = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
            greyBuffer = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_BYTE_GRAY);

            moveBuffer = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
            // Retrieve consistent graphics instances for copying instead of instantiating
            viewGraphics = viewBuffer.createGraphics();
            portGraphics = portBuffer.createGraphics();
            greyGraphics = greyBuffer.createGraphics();

            moveGraphics = moveBuffer.createGraphics();
            // Don't composite port and move buffers
            portGraphics.setComposite(AlphaComposite.Src);
            moveGraphics.setComposite(AlphaComposite.Src);
        }
        else
        {   // No dimensions; null everything and check later
            viewBuffer = null;
            portBuffer = null;
            greyBuffer = null;

            moveBuffer = null;
        }
    }

    /**
     * Redraws the entire canvas using offscreen buffers
     * for alpha composite visibility.
     */
    public synchronized void paint(Graphics g)
    {
        try
        {
            Graphics2D g2 = (Graphics2D)g;
            
            // Buffers are missing on the first paint or after a zero-size resize. window takes the
            // component's size at (0,0), not its position in the parent.
            if (viewBuffer == null)
            {
                // Resize canvas, re-capture view
                Rectangle dirty = new Rectangle(0, 0, getWidth(), getHeight());
                if (window.width != dirty.width || window.height != dirty.height)
                {
                    window.width = dirty.width;
                    window.height = dirty.height;
                }
                window = dirty;
                generateImageBuffers(window);
            }

            // Ready the transform for window offsets
            forward.setToTranslation(-window.x, -window.y);

            Area visitedArea = objectLayer.getVisitedArea(forward);
            Area visibleArea = objectLayer.getVisibleArea(forward);

            // Fill the opaque buffer with black
            portGraphics.setClip(null);
            portGraphics.setColor(Color.black);
            portGraphics.fill(window);

            // Inside the visited area, the port buffer gets a greyscale copy of the background and
            // walls. The grey buffer's TYPE_BYTE_GRAY drops colour. The clip must still be
            // visitedArea at the copy back, so only that region is replaced.
            if (visitedArea != null)
            {
                // Cutout previously visible paths from opaque buffer
                portGraphics.setClip(visitedArea);
                portGraphics.setColor(CLEAR_COLOR);
                portGraphics.fill(window);

                // Reset grey buffer to the background
                greyGraphics.setClip(null);
                greyGraphics.setColor(getBackground());
                greyGraphics.fill(window);

                // Lay down the wall geometry
                objectLayer.drawWalls(greyGraphics, forward);

                greyGraphics.drawImage(portBuffer, null, 0, 0);
                portGraphics.drawImage(greyBuffer, null, 0, 0);

                portGraphics.setClip(null);
            }

            // Outline visited and visible areas
            portGraphics.setStroke(STROKE_MEDIUM);

            if (visitedArea != null)
            {
                portGraphics.setColor(VISITED_BOUNDARY_COLOR);
                portGraphics.draw(visitedArea);
            }

            if (visibleArea != null)
            {
                portGraphics.setColor(VISIBLE_BOUNDARY_COLOR);
                portGraphics.draw(visibleArea);
            }

            // Render visible grid to opaque buffer before cutting out again
            portGraphics.setStroke(STROKE_THIN);
            portGraphics.setColor(grid.getColor());
            // Assumes an increment of at least 1. A smaller one truncates to 0 and the % below
            // throws ArithmeticException, which ends the frame in the catch.
            int increment = (int)grid.getIncrement();
            int shiftX    = (window.x % increment);
            int shiftY    = (window.y % increment);
            // Lines are shifted by the window offset modulo the increment. For example, increment
            // 50 and window.x 120 give a shift of 20, so lines fall at 30, 80 and so on.
            for (int ix = grid.nextX(-1); ix < window.width + shiftX; ix = grid.nextX(ix))
                portGraphics.drawLine(ix - shiftX, 0, ix - shiftX, window.height);
            for (int iy = grid.nextY(-1); iy < window.height + shiftY; iy = grid.nextY(iy))
                portGraphics.drawLine(0, iy - shiftY, window.width, iy - shiftY);

            // Cutout visible paths from opaque buffer
            portGraphics.setClip(visibleArea);
            portGraphics.setColor(CLEAR_COLOR);
            portGraphics.fill(window);

            // Render canvas background to view buffer
            viewGraphics.setColor(getBackground());
            viewGraphics.fill(window);

            // Repeating grid pattern
            viewGraphics.setStroke(STROKE_THIN);
            viewGraphics.setColor(grid.getColor());

            increment = (int)grid.getIncrement();
            shiftX    = (window.x % increment);
            shiftY    = (window.y % increment);
            for (int ix = grid.nextX(-1); ix < window.width + shiftX; ix = grid.nextX(ix))
                viewGraphics.drawLine(ix - shiftX, 0, ix - shiftX, window.height);
            for (int iy = grid.nextY(-1); iy < window.height + shiftY; iy = grid.nextY(iy))
                viewGraphics.drawLine(0, iy - shiftY, window.width, iy - shiftY);

            // Layer order from the bottom: background and grid, walls, fog, move buffer, then the
            // player. The player is therefore never hidden by fog.
            g2.setClip(window);

            g2.drawImage(viewBuffer, null, window.x, window.y);

            // Render wall objects beneath the opaque buffer
            objectLayer.drawWalls(g2, IDENTITY_TRANSFORM);

            g2.drawImage(portBuffer, null, window.x, window.y);

            // Clear the temporary move buffer
            moveGraphics.setClip(null);
            moveGraphics.setColor(CLEAR_COLOR);
            moveGraphics.fill(window);

            moveGraphics.setClip(visibleArea);
            moveGraphics.setColor(CLEAR_COLOR);
            moveGraphics.fill(window);

            g2.drawImage(moveBuffer, null, window.x, window.y);

            objectLayer.drawPlayer(g2, forward);
            forward.setToTranslation(window.x, window.y);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
