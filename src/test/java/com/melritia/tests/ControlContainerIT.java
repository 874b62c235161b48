/*
 * Hosts Windows Forms controls inside Swing windows through NControlJContainer and
 * NControlContainer and checks the bridge. The control is docked into a borderless host form,
 * mnemonic keys pressed in Swing reach the .NET control, focus can leave the control for the next
 * Swing component, and the static dispose detaches the control. Containers and Swing windows are
 * built and disposed on the event dispatch thread with invokeAndWait, and one-element arrays carry
 * each container out of the anonymous Runnables.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NControlContainer;
import com.melritia.api.NControlJContainer;
import com.melritia.api.NEnum;
import com.melritia.api.NEventListener;
import com.melritia.api.NObject;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class ControlContainerIT {

    @BeforeClass
    public static void referenceWindowsForms() throws Exception {
        // Runs once for both tests, since each creates Windows Forms controls.
        Melritia.addReference("System.Windows.Forms");
    }

    @Test(timeout = 30000)
    public void aDotNetControlIsHostedInASwingWindow() throws Exception {
        final NObject button = Melritia.New("System.Windows.Forms.Button");
        final AtomicInteger clicks = new AtomicInteger();
        // Counts Click events, so the test can tell a programmatic click apart from one triggered
        // by a Swing key press.
        button.addEventListener("Click", new NEventListener() {
            @Override
            public void eventOccurred(Object[] eventArgs) {
                clicks.incrementAndGet();
            }
        });
        final NControlJContainer[] container = new NControlJContainer[1];
        final JFrame frame = new JFrame("Melritia");
        final JTextField field = new JTextField();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    container[0] = new NControlJContainer(button);
                } catch (MelritiaException e) {
                    // Runnable.run cannot throw the checked exception; invokeAndWait rethrows it
                    // wrapped, which fails the test.
                    throw new IllegalStateException(e);
                }
            }
        });
        // The inner container registers the mnemonics and forwards set and invoke to the hosted
        // control.
        NControlContainer inner = container[0].getNControlContainer();
        try {
            // A key may be registered for only one side, so G in both arrays is refused.
            inner.RegisterMnemonics(new String[] { "G" }, new String[] { "G" });
            fail("a key was registered on both sides");
        } catch (MelritiaException e) {
            assertEquals("Cannot use the same key both in .NET and Java as mnemonic shortcut", e.getMessage());
        }
        inner.RegisterMnemonics(new String[] { "J" }, new String[] { "G" });
        container[0].configureTabFocus(button, button);
        // Set through the container, the text lands on the hosted button, as its ToString below
        // confirms; the ampersand makes G the button's mnemonic in Windows Forms.
        inner.set("Text", "&Go");

        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                frame.add(field, BorderLayout.NORTH);
                frame.add(container[0], BorderLayout.CENTER);
                frame.setSize(320, 200);
                frame.setVisible(true);
            }
        });
        // Meanwhile the event pump calls .NET on the event thread every few milliseconds.
        Thread.sleep(2000);
        // The pause above lets the frame appear and the host form get created before its layout is
        // checked.
        NObject host = button.getRef("Parent");
        // The button has been reparented into a borderless host form and docked to fill it.
        assertEquals("SicsClrController.SupportingLibs.NControlContainerForm", host.<NObject>invoke("GetType").get("FullName"));
        assertEquals("Fill", button.<NEnum>get("Dock").getValueName());
        assertEquals("None", host.<NEnum>get("FormBorderStyle").getValueName());
        assertTrue(button == inner.getUserControl() && button == container[0].getUserControl());

        assertEquals("System.Windows.Forms.Button, Text: &Go", inner.invoke("ToString"));

        // The window-handle embedding, which would show the host, needs Windows: the test shows it.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    button.getRef("Parent").invoke("Show");
                } catch (MelritiaException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // The listener runs before PerformClick returns, so the count is already 1.
        inner.invoke("PerformClick");
        assertEquals(1, clicks.get());
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // An Alt+G press on the Swing text field, not on the .NET control, must still
                // click the button through the registered mnemonic.
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                        InputEvent.ALT_DOWN_MASK, KeyEvent.VK_G, 'g'));
            }
        });
        assertEquals(2, clicks.get());

        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // dispose is static and runs on the event thread; afterwards the button has no
                // parent, so the host form has released it.
                NControlContainer.dispose();
                frame.dispose();
            }
        });
        assertNull(button.getRef("Parent"));
    }

    @Test(timeout = 30000)
    public void aControlInAnInternalFrameHandsTheFocusToTheNextComponent() throws Exception {
        final NObject box = Melritia.New("System.Windows.Forms.TextBox");
        final NControlContainer[] container = new NControlContainer[1];
        final JFrame frame = new JFrame("Melritia");
        final JTextField next = new JTextField();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    container[0] = new NControlContainer(box);
                } catch (MelritiaException e) {
                    throw new IllegalStateException(e);
                }
                // The internal frame is in no window yet when the container joins it.
                JInternalFrame internal = new JInternalFrame("Inner");
                internal.add(container[0], BorderLayout.CENTER);
                internal.add(next, BorderLayout.SOUTH);
                internal.setBounds(0, 0, 300, 150);
                internal.setVisible(true);
                JDesktopPane desktop = new JDesktopPane();
                desktop.add(internal);
                frame.add(desktop);
                frame.setSize(320, 200);
                frame.setVisible(true);
            }
        });
        Thread.sleep(2000);
        // The container hosts the text box even though it joined the internal frame before any
        // window existed.
        assertEquals("SicsClrController.SupportingLibs.NControlContainerForm", box.getRef("Parent").<NObject>invoke("GetType").get("FullName"));

        // What the host form's FocusNextItem event calls when Tab leaves the .NET control.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // Moves focus out of the hosted control to the next Swing component, the text
                // field below it in the internal frame.
                container[0].transferFocus(true);
            }
        });
        // Focus changes arrive asynchronously, so this polls up to 50 times at 100 ms, about five
        // seconds in all, before asserting.
        for (int i = 0; i < 50 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != next; i++) {
            Thread.sleep(100);
        }
        assertSame(next, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());

        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                NControlContainer.dispose();
                frame.dispose();
            }
        });
    }
}
