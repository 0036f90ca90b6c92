package synoria.map;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;

import synoria.Constants;

/**
 * Simple view-level implementation for grid layouts.
 */
public class Grid
    implements Constants
{
    /**
     * Unit codes. Only UNIT_PIXEL is assigned in this class, as the default.
     */
    public static final int UNIT_NONE  = -1;
    public static final int UNIT_PIXEL = 0;
    public static final int UNIT_INCH  = 1;
    public static final int UNIT_CM    = 2;

    private static final long serialVersionUID = 6531297865145123L;

    private Point2D.Float origin = new Point2D.Float();
    private float increment   = GRID_INCREMENT_DEFAULT;
    private int unit          = UNIT_PIXEL;
    private boolean snap      = true;
    private boolean hide      = false;
    private Color color       = GRID_LINE_COLOR;
    private boolean modified = true;

    public Grid()
    {
        this(0.0f, 0.0f, GRID_INCREMENT_DEFAULT);
    }

    public Grid(float ox, float oy, float increment)
    {
        this.origin.x = ox; this.origin.y = oy; setIncrement(increment);
    }

    /**
     * @param increment Distance between gridlines
     */
    public void setIncrement(float increment)
    {
        modified = true;
        // Only non-positive values are replaced by the minimum of 5. A positive increment below 5
        // is kept as given.
        this.increment = (increment <= 0) ? GRID_INCREMENT_MINIMUM : increment;
    }

    /**
     * Accesses the grid increment.
     * @return Grid increment
     */
    public float getIncrement()
    {
        return increment;
    }

    /**
     * @param x Origin horizontal location
     * @param y Origin vertical location
     */
    public void setOrigin(float x, float y)
    {
        modified = true;
        this.origin = new Point2D.Float(x, y);
    }

    /**
     * Returns the live origin. setOrigin replaces the object, so a reference held from here stops
     * tracking later changes.
     */
    public Point2D getOrigin()
    {
        return origin;
    }

    public float getX()
    {
        return this.origin.x;
    }

    public float getY()
    {
        return this.origin.y;
    }

    /**
     * @param snap True to activate magnetic snapping
     */
    public void setSnap(boolean snap)
    {
        modified = true;
        this.snap = snap;
    }

    public boolean getSnap()
    {
        return this.snap;
    }

    /**
     * Sets the color used for gridlines.
     * @param color Grid line color
     */
    public void setColor(Color color)
    {
        modified = true;
        this.color = color;
    }

    /**
     * Accesses the grid color.
     * @return Grid line color
     */
    public Color getColor()
    {
        return color;
    }

    ///////////////////////////
    // Unit Conversions
    ///////////////////

    /**
     * Converts a screen location into grid coordinates.
     * @param point Point in screen space
     * @return Point in grid space
     */
    public Point2D.Float screenToGrid(Point point)
    {
        return screenToGrid(point.x, point.y);
    }

    /**
     * Converts a screen location into grid coordinates.
     * @param x Horizontal coordinate
     * @param y Vertical coordinate
     * @return Point in grid space
     */
    public Point2D.Float screenToGrid(int x, int y)
    {
        // With scale fixed at 1 this is a pure shift by the origin. For example, origin (10,20)
        // and screen (35,45) give grid (25,25).
        float scale = 1.0f;
        return new Point2D.Float((x / scale) - origin.x, (y / scale) - origin.y);
    }

    /**
     * Converts a location in grid coordinates to screen coordinates.
     * @param point Point in grid space
     * @return Point in screen space
     */
    public Point gridToScreen(Point2D.Float point)
    {
        return gridToScreen(point.x, point.y);
    }

    /**
     * Converts a location in grid coordinates to screen coordinates.
     * @param x Horizontal location
     * @param y Vertical location
     * @return Point in screen space
     */
    public Point gridToScreen(float x, float y)
    {
        float scale = 1.0f;
        return new Point(Math.round((x + origin.x) * scale), Math.round((y + origin.y) * scale));
    }

    ///////////////////////////////////
    // Matching
    ///////////

    /**
     * Returns the next grid line's x coordinate.
     * @return Grid-snapped x value
     */
    public int nextX(int x)
    {
        float scale = 1.0f;
        // Always returns a line strictly greater than x. With origin 0 and increment 50, x=49
        // gives 50, x=50 gives 100, and x=-1 gives 0.
        float nudge = (float)Math.floor(((x/scale) - origin.x) / increment);
        return Math.round((origin.x + ((nudge + 1) * increment)) * scale); 
    }

    /**
     * Returns the next grid line's y coordinate.
     * @return Grid-snapped y value
     */
    public int nextY(int y)
    {
        float scale = 1.0f;
        float nudge = (float)Math.floor(((y/scale) - origin.y) / increment);
        return Math.round((origin.y + ((nudge + 1) * increment)) * scale);
    }

    /**
     * Returns the nearest x-coordinate at the centre of a grid square.
     * @return Grid-snapped x value
     */
    private int getNearestCenterX(int x)
    {
        float scale = 1.0f;
        // floor selects the cell containing x, then moves half a cell in. With origin 0 and
        // increment 50, x=70 gives 75.
        int nudge = (int)Math.floor(((x/scale) - origin.x) / increment);
        return Math.round((origin.x + (increment * (nudge + 0.5f))) * scale);
    }

    /**
     * Returns the nearest x value that aligns with a grid line.
     * @return Grid-snapped x value
     */
    private int getNearestGridX(int x)
    {
        float scale = 1.0f;
        // Rounds to the closer line. With origin 0 and increment 50, x=70 gives 50 and x=80 gives
        // 100.
        int nudge = Math.round(((x/scale) - origin.x) / increment);
        return Math.round((origin.x + (increment * nudge)) * scale);
    }

    /**
     * Returns the nearest y-coordinate at the centre of a grid square.
     * @return Grid-snapped y value
     */
    private int getNearestCenterY(int y)
    {
        float scale = 1.0f;
        int nudge = (int)Math.floor(((y/scale) - origin.y) / increment);
        return Math.round((origin.y + (increment * (nudge + 0.5f))) * scale);
    }

    /**
     * Returns the nearest y value that aligns with a grid line.
     * @return Grid-snapped y value
     */
    private int getNearestGridY(int y)
    {
        float scale = 1.0f;
        int nudge = Math.round(((y/scale) - origin.y) / increment);
        return Math.round((origin.y + (increment * nudge)) * scale);
    }

    /**
     * Moves an existing point onto the nearest grid line crossing.
     * @param point Point to snap
     */
    private void snapGrid(Point point)
    {
        point.x = getNearestGridX(point.x);
        point.y = getNearestGridY(point.y);
    }

    /**
     * Moves an existing point onto the nearest center of a grid square.
     * @param point Point to snap
     */
    private void snapCenter(Point point)
    {
        point.x = getNearestCenterX(point.x);
        point.y = getNearestCenterY(point.y);
    }

    /**
     * Objects that are neither Wall nor Token are left where they are.
     */
    public void snap(MapObject object)
    {
        if (object instanceof Wall)
            snapWall((Wall)object);
        else if (object instanceof Token)
            snapToken((Token)object);
    }

    private void snapWall(Wall wall)
    {
        Point origin = wall.getOrigin();
        Point target = wall.getTarget();

        snapGrid(origin);
        snapGrid(target);

        // The snapped points are written back through the setters, so this works whether the
        // getters return copies or live points.
        wall.setOrigin(origin);
        wall.setTarget(target);
    }

    private void snapToken(Token token)
    {
        // Each axis is handled separately. An even cell span centres on a line so the edges land
        // on lines. An odd span centres in a square. With increment 50, width 100 gives 2 cells
        // (centre on a line) and width 50 gives 1 cell (centre of a square).
        int wcells = Math.round(token.getWidth()  / increment);
        int hcells = Math.round(token.getHeight() / increment);

        if ((wcells % 2 == 0) && (hcells % 2 == 0))
        {
            Point place = token.getCenter();
            snapGrid(place);
            token.setCenter(place.x, place.y);
        }
        else if ((wcells % 2 == 0) && (hcells % 2 != 0))
        {
            Point place = token.getCenter();
            place.x = getNearestGridX(place.x);
            place.y = getNearestCenterY(place.y);
            token.setCenter(place.x, place.y);
        }
        else if ((wcells % 2 != 0) && (hcells % 2 == 0))
        {
            Point place = token.getCenter();
            place.x = getNearestCenterX(place.x);
            place.y = getNearestGridY(place.y);
            token.setCenter(place.x, place.y);
        }
        else
        {
            Point place = token.getCenter();
            snapCenter(place);
            token.setCenter(place.x, place.y);
        }
    }

}
