/*
 * Demonstrates a system tray icon. It builds a popup menu, initializes the manager's native
 * support and loads an icon, then attaches the menu to right clicks and an empty frame to left
 * clicks. The RealTest instance is the click listener and prints each click position. Meanwhile
 * the main thread blocks in a wait loop until it is interrupted, then hides the icon and exits.
 * The Exit menu item ends the program directly.
 */
import com.gc.systray.SystemTrayIconListener;
import com.gc.systray.SystemTrayIconManager;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class RealTest implements SystemTrayIconListener
{
    public static void main(String[] args)
    {
        System.out.println("----------------------------------------------------");
        System.out.println("JVM version: " + System.getProperty("java.vm.version"));
        System.out.println("----------------------------------------------------");


        // System tray icon test
        // Creating menu
        JPopupMenu jPopupMenu1 = new JPopupMenu();
        JMenuItem jMenuItem1 = new JMenuItem();
        JMenuItem jMenuItem2 = new JMenuItem();
        JMenuItem jMenuItem3 = new JMenuItem();
        JMenu jMenu = new JMenu();
        jMenu.add( new JMenuItem( "One item" ) );
        jMenu.add( new JMenuItem( "Another one" ) );
        jMenuItem2.setText("Show Main Window");
        jPopupMenu1.add(jMenuItem2);
        jMenuItem3.setText("Properties");
        jPopupMenu1.add(jMenuItem3);
        jMenu.setText("Sub-menu");
        jPopupMenu1.add(jMenu);
        jMenuItem1.setText("Exit");
        jPopupMenu1.add(jMenuItem1);

        // Loading system tray icon
        if (!SystemTrayIconManager.initializeSystemDependent())
        {
            System.out.println("DLL error");
            return;
        }
        // -1 marks a failed load; any other value is the handle passed to the manager constructor
        // below.
        int imageLoad = SystemTrayIconManager.loadImage("icon.ico");
        if (imageLoad == -1)
        {
            System.out.println("image icon.ico error");
            return;
        }

        // Creating and configuring system tray icon
        final RealTest rt = new RealTest();
        final SystemTrayIconManager mgr = new SystemTrayIconManager(imageLoad, "Test tooltip");
        mgr.addSystemTrayIconListener(rt);
        jMenuItem1.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        System.out.println("Event: " + e.getSource());
                        mgr.setVisible(false);
                        System.exit(0);
                    }
                }
        );
        // Right clicks pop up the menu built above; left clicks use the frame, which has no
        // content or size set.
        mgr.setRightClickView(jPopupMenu1);
        JFrame jFrame1 = new JFrame("Frame Title");

        mgr.setLeftClickView(jFrame1);

        // Shown only after both views and the listener are attached.
        mgr.setVisible(true);

        // Keep the main thread alive until interrupted
        try
        {
            // wait(1) returns after about a millisecond, so this loop polls. Only an interrupt of
            // the main thread reaches the cleanup below. The synchronized block is needed because
            // wait throws IllegalMonitorStateException unless the caller holds rt's monitor.
            while (true)
            {
                synchronized(rt)
                {
                    rt.wait(1);
                }
            }
        }
        catch (InterruptedException x)
        {
            // Cleanup mirrors setup: hide the icon, detach the listener, then end the JVM.
            mgr.setVisible(false);
            mgr.removeSystemTrayIconListener(rt);
            System.err.println("Bye bye!");
            System.exit(0);
        }
    }

    /**
     * Each of the four callbacks only logs the position it receives; the source argument is not
     * used.
     */
    public void mouseClickedLeftButton(Point pos, SystemTrayIconManager source)
    {
        System.out.println("left click at (" + pos.getX() + ", " + pos.getY() + ")");
    }

    public void mouseClickedRightButton(Point pos, SystemTrayIconManager source)
    {
        System.out.println("right click at (" + pos.getX() + ", " + pos.getY() + ")");
    }

    public void mouseLeftDoubleClicked(Point pos, SystemTrayIconManager source)
    {
        System.out.println("left double click at (" + pos.getX() + ", " + pos.getY() + ")");
    }

    public void mouseRightDoubleClicked(Point pos, SystemTrayIconManager source)
    {
        System.out.println("right double click at (" + pos.getX() + ", " + pos.getY() + ")");
    }
}
