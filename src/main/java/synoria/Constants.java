/*
 * Holds the shared stroke, color, grid, size and transform values that classes pick up by
 * implementing this interface, so each field is a public static final constant they can use
 * unqualified.
 */
package synoria;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * A group of useful rendering constants.
 */
public interface Constants
{
    /**
     * Java 2D draws a zero-width stroke as the thinnest line the device can render, not as
     * nothing.
     */
    public static final BasicStroke STROKE_EMPTY  =
        new BasicStroke(0.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);    
    public static final BasicStroke STROKE_THIN   =
        new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);    
    public static final BasicStroke STROKE_MEDIUM =
        new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    public static final BasicStroke STROKE_THICK  =
        new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    public static final BasicStroke STROKE_SELECT =
        new BasicStroke(10.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    public static final BasicStroke STROKE_WALL   =
        new BasicStroke(5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    // Dashed outlines
    public static final BasicStroke STROKE_DASH   =
        new BasicStroke(1.0f, BasicStroke.CAP_BUTT, 
            BasicStroke.JOIN_MITER, 1, new float[] { 4, 4 }, 0);

    /**
     * MapCanvas.paint draws the visited area's outline in blue and the visible area's outline in
     * red, both with STROKE_MEDIUM.
     */
    public static final Color VISIBLE_BOUNDARY_COLOR = Color.red;
    public static final Color VISITED_BOUNDARY_COLOR = Color.blue;
    /**
     * MapCanvas uses this as its component background, so it fills both the view buffer and the
     * grey buffer that sits under the walls.
     */
    public static final Color MAP_BACKGROUND_COLOR   = new Color(0.8f, 0.8f, 0.5f, 1.0f);
    public static final Color GRID_LINE_COLOR        = new Color(0.5f, 0.5f, 0.5f, 1.0f);

    public static final int TOKEN_BACKGROUND_ALPHA = 192;
    public static final float TOKEN_ALPHA_RATIO = 0.50f;

    /**
     * Grid starts at 50, and setIncrement puts 5 in place of any increment of zero or less, so the
     * grid-line loops in paint always step forward.
     */
    public static final float GRID_INCREMENT_DEFAULT = 50.0f;
    public static final float GRID_INCREMENT_MINIMUM = 5.0f;

    /**
     * Passed wherever drawing needs no offset, such as MapObject.draw(Graphics) and the on-screen
     * wall pass in paint.
     */
    public static final AffineTransform IDENTITY_TRANSFORM = new AffineTransform();

    // A shared border for JComponent elements
    public static final int JCOMPONENT_BORDER = 5;

    /**
     * Sets the side of MapObject's square corner box, 6 by 6.
     */
    public static final int EDIT_BOX_SIZE = 6;

    // Visible canvas size
    public static final int CANVAS_WIDTH  = 796;
    public static final int CANVAS_HEIGHT = 596;

}
