/*
 * Builds the application window, with a MapCanvas in the centre, a Visibility menu and mouse
 * control for dragging the player. Each menu item calls one ObjectLayer method and then repaints
 * the canvas. A single listener handles the drag: a press that hits the player turns on moving,
 * each drag moves the player by the distance since the last event, and the release applies any
 * remaining distance before dropping the player onto the canvas grid.
 */
package synoria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import synoria.map.MapCanvas;
import synoria.map.ObjectLayer;

public class Main extends JFrame
    implements Constants
{
    public static final int INITIAL_STATE    = 0;
    public static final int BROWSER_STATE    = 1;
    public static final int CLIENT_STATE     = 2;
    public static final int SERVER_STATE     = 3;

    private static final int  WINDOW_WIDTH  = 800;
    private static final int  WINDOW_HEIGHT = 640;
    private static final int  BUTTON_SIZE   = 64;

    private String name               = "Visibility Prototype";

    private MapCanvas canvas;
    private JMenuBar menuBar;
    private JMenu menu;
    private JMenuItem incrmItem;
    private JMenuItem decrmItem;
    private JMenuItem resetItem;
    private JMenuItem quitItem;

    /**
     * initializeControllers dereferences canvas, so it must run after initializeLayout. The menu
     * listeners only read canvas when they fire, so building the menu first is fine. pack comes
     * last so the frame fits the canvas's preferred size.
     */
    public Main()
    {
        initializeMenuBar();
        initializeLayout();
        initializeControllers();
        pack();
    }

    public void refresh()
    {
        canvas.repaint();
    }

    private void initializeLayout()
    {
        canvas = new MapCanvas();
        // pack uses this preferred size, 796 by 596, to size the frame.
        canvas.setPreferredSize(new Dimension(CANVAS_WIDTH, CANVAS_HEIGHT));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(canvas, BorderLayout.CENTER);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle(name);
    }

    private void initializeMenuBar()
    {
        menuBar = new JMenuBar();
        menu = new JMenu("Visibility");
        incrmItem = new JMenuItem("Increment");
        decrmItem = new JMenuItem("Decrement");
        resetItem = new JMenuItem("Reset");
        quitItem  = new JMenuItem("Quit");

        // Each item gets a Meta-key accelerator: I, D, R and Q.
        incrmItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
            InputEvent.META_MASK));
        incrmItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // The repaint makes paint read the visible and visited areas again from the object
                // layer, so the radius change shows on screen.
                canvas.getObjects().incrementRadius();
                canvas.repaint();
            }
        });
        decrmItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
            InputEvent.META_MASK));
        decrmItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                canvas.getObjects().decrementRadius();
                canvas.repaint();
            }
        });
        resetItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
            InputEvent.META_MASK));
        resetItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                canvas.getObjects().clearVisibility();
                canvas.repaint();
            }
        });
        quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
            InputEvent.META_MASK));
        quitItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // This exits with status 1, while closing the window goes through EXIT_ON_CLOSE.
                System.exit(1);
            }
        });

        menu.add(incrmItem);
        menu.add(decrmItem);
        menu.add(resetItem);
        menu.add(new JSeparator());
        menu.add(quitItem);

        menuBar.add(menu);
        setJMenuBar(menuBar);
    }

    private void initializeControllers()
    {
        // One instance is registered for both interfaces, so press, drag and release share the
        // same origin and previous points.
        MapMouseListener listener = new MapMouseListener();
        canvas.addMouseListener(listener);
        canvas.addMouseMotionListener(listener);
    }

    /////////////
    // Inner
    /////////

    /**
     * Map canvas mouse listener implementation.
     */
    private class MapMouseListener
        implements MouseListener, MouseMotionListener
    {
        /**
         * origin is where the press happened; previous is the last point whose movement has
         * already been applied to the player.
         */
        private Point origin;
        private Point previous;

        public MapMouseListener()
        {
            origin   = new Point();
            previous = new Point();
        }

        public void mousePressed(MouseEvent event)
        {
            ObjectLayer objects = canvas.getObjects();
            Point point = event.getPoint();
            // The move only starts when the press lands on the player; otherwise isMoving stays as
            // it was, and drag and release return early while it is false.
            if ( objects.isPlayer(point.x, point.y) )
                objects.setMoving(true);
            // Both points are reset on every press, even one that misses the player.
            previous.x = event.getX();
            previous.y = event.getY();
            origin.x = previous.x;
            origin.y = previous.y;
        }

        public void mouseReleased(MouseEvent event)
        {
            ObjectLayer objects = canvas.getObjects();
            if ( ! objects.isMoving() )
                return;
            Point point = event.getPoint();
            // The leftover movement is applied only if the release is more than one pixel from the
            // press by Manhattan distance. For example, a press at (10,10) and a release at
            // (11,10) give 1, so no drag happens; a release at (12,10) gives 2, so the player
            // moves by the release point minus previous.
            if ( Math.abs(origin.x - point.x) +
                 Math.abs(origin.y - point.y) > 1 )
                objects.dragPlayer(point.x - previous.x, point.y - previous.y);
            // The player is dropped with the canvas's Grid whether or not the final drag ran.
            objects.dropPlayer(canvas.getGrid());
            canvas.repaint();
        }

        public void mouseClicked(MouseEvent event)
        { }

        public void mouseDragged(MouseEvent event)
        {
            ObjectLayer objects = canvas.getObjects();
            if ( ! objects.isMoving() )
                return;
            Point point = event.getPoint();
            // Moving by the difference from previous and then updating previous applies each bit
            // of motion exactly once. For example, drags at 20 and then 25 move the player by 5 on
            // the second event.
            objects.dragPlayer(point.x - previous.x, point.y - previous.y);
            previous.x = point.x;
            previous.y = point.y;
            canvas.repaint();
        }

        public void mouseEntered(MouseEvent event)
        { }

        public void mouseExited(MouseEvent event)
        { }

        public void mouseMoved(MouseEvent event)
        { }
    }

    /////////////////
    // Main
    ///////

    public static void main(String[] args)
    {
        (new Main()).setVisible(true);
    }
}
