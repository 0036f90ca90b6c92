package synoria.map;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import synoria.Constants;

/**
 * Basic abstraction for all visual map objects.
 */
public abstract class MapObject
    implements Constants
{
    private static final long serialVersionUID = 8524965459876234556L;

    /** Resizing boxes */
    protected static Rectangle corner = new Rectangle(0, 0, EDIT_BOX_SIZE, EDIT_BOX_SIZE);
    /** Clear translucence color. */
    protected static final Color CLEAR = new Color(0.0f, 0.0f, 0.0f, 0.0f);

    protected Color foreground;
    protected Color background;
    protected Rectangle bounds;

    public MapObject()
    {
        // The default 50 by 50 size equals one cell at GRID_INCREMENT_DEFAULT.
        bounds = new Rectangle(0, 0, 50, 50);
        setForeground(null);
        setBackground(null);
    }

    /**
     * Sets the foreground color of this object.
     * @param color Object inherent foreground color
     */
    public void setForeground(Color color)
    {
        // Null maps to black, so getForeground never returns null.
        foreground = (color == null) ? Color.black : color;
    }

    /**
     * Accesses the object color.
     * @return Object color
     */
    public Color getForeground()
    {
        return foreground;
    }

    /**
     * Sets the background surface color.
     * @param color Surface background color.
     */
    public void setBackground(Color color)
    {
        // Null maps to fully transparent, so getBackground never returns null.
        background = (color == null) ? CLEAR : color;
    }

    public Color getBackground()
    {
        return background;
    }

    public Rectangle getBounds()
    {
        // Returns a copy, so callers cannot move the object through it. translate is the only
        // method that edits bounds in place.
        return (Rectangle)bounds.clone();
    }

    /**
     * Updates the object bounds without repainting.
     * @param x Rectangular x value
     * @param y Rectangular y value
     * @param width Rectangle width
     * @param height Rectangle height
     */
    public void setBounds(int x, int y, int width, int height)
    {
        this.bounds = new Rectangle(x, y, width, height);
    }

    public void setBounds(Rectangle rect)
    {
        setBounds(rect.x, rect.y, rect.width, rect.height);
    }

    public int getX()
    {
        return this.bounds.x;
    }

    public int getY()
    {
        return this.bounds.y;
    }

    public int getWidth()
    {
        return this.bounds.width;
    }

    public int getHeight()
    {
        return this.bounds.height;
    }

    public void moveTo(int x, int y)
    {
        setBounds(x, y, bounds.width, bounds.height);
    }

    public boolean contains(int x, int y)
    {
        return this.bounds.contains(x, y);
    }

    public void translate(int dx, int dy)
    {
        this.bounds.x += dx;
        this.bounds.y += dy;
    }

    /**
     * length becomes the width and width becomes the height.
     */
    public void setSize(int length, int width)
    {
        setBounds(this.bounds.x, this.bounds.y, length, width);
    }

    /**
     * Passes the shared IDENTITY_TRANSFORM. A subclass that modifies the transform it receives
     * would alter it for every caller.
     */
    public void draw(Graphics g)
    {
        draw(g, IDENTITY_TRANSFORM);
    }

    protected abstract void draw(Graphics g, AffineTransform forward);
}
