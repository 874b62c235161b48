/*
 * A Swing panel that hosts an NControlContainer filling its centre. On each paint, the panel clips
 * the embedded control's native window to its own visible rectangle through a .NET helper's
 * SetWindowRgn, and only then paints normally. Focus requests and user-control lookups go straight
 * to the container.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.peer.ComponentPeer;
import java.lang.reflect.Field;

import javax.swing.JPanel;

public class NControlJContainer extends JPanel {
    private static final long serialVersionUID = 1L;

    private NControlContainer container;
    private NType embedControlHelper;

    public NControlContainer getNControlContainer() {
        return container;
    }

    public void configureTabFocus(NObject firstFocus, NObject lastFocus) {
        container.setFocusCycleItems(firstFocus, lastFocus);
    }

    public NControlJContainer(NObject control) throws MelritiaException {
        container = new NControlContainer(control);
        this.setLayout(new BorderLayout());
        add(container, BorderLayout.CENTER);
        // The helper type is looked up once per panel and reused by every paint.
        embedControlHelper = Melritia.getType("SicsClrController.SupportingLibs.EmbedControlHelper");
    }

    public void paint(Graphics g) {
        // Set Region on the internal control hwnd
        Rectangle vr = getVisibleRect();
        try {
            // The handle belongs to the inner container, not this panel. For example, a visible
            // rect of (0, 20, 300, 100) sends SetWindowRgn(handle, 0, 20, 300, 100), with each
            // double cut to an int. A handle of -1 skips the call.
            Long handle = getHandle(container);
            if (handle != -1)
                embedControlHelper.invoke("SetWindowRgn", handle, (int) vr.getX(), (int) vr.getY(),
                        (int) vr.getWidth(), (int) vr.getHeight());
        } catch (MelritiaException ex) {
            ex.printStackTrace();
        }
        super.paint(g);
    }

    private static long getHandle(Component c) {
        try {
            // This class exists only in the Windows AWT toolkit. Elsewhere forName throws, and the
            // catch returns -1.
            Class<?> cl = Class.forName("sun.awt.windows.WComponentPeer");
            Field f = cl.getDeclaredField("hwnd");
            f.setAccessible(true);
            // A component that is not yet displayable has no peer, so -1 is returned without
            // reading hwnd.
            ComponentPeer cp = c.getPeer();
            if (cp == null)
                return -1;
            else
                return f.getLong(cp);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Parent window native handle cannot be retrieved.");
            return -1;
        }
    }

    public void requestFocus() {
        container.requestFocus();
    }

    public NObject getUserControl() {
        return container.getUserControl();
    }

}
