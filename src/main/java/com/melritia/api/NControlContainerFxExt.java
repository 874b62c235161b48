/*
 * Ties an NControlContainer to the first open JavaFX window. RetrieveScene stores that window's
 * scene in javaFxWindow. It must return true before RegisterFxWindowEvents, getWindowHandle or
 * getWindowWidth, since all three dereference the stored scene. ScheduleEmbedInvoke queues
 * container.invokeFxEmbed to run later on the JavaFX application thread. getJavaFxHandle reaches
 * the native window handle through a chain of reflective calls and returns -1 if any step fails.
 */
package com.melritia.api;

import com.melritia.MelritiaException;

import java.lang.reflect.Method;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

class NControlContainerFxExt {

    private Scene javaFxWindow;

    public NControlContainerFxExt() {
    }

    public void ScheduleEmbedInvoke(final NControlContainer container) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    container.invokeFxEmbed();
                } catch (MelritiaException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean RetrieveScene() {
        try {
            // Only the first listed window is used. If it is not a Stage, the cast throws and the
            // catch returns false, leaving javaFxWindow unchanged.
            if (Window.getWindows() != null && Window.getWindows().size() > 0) {
                Stage w = (Stage) Window.getWindows().get(0);
                javaFxWindow = w.getScene();
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    public void RegisterFxWindowEvents(final NControlContainer container) {
        Window w = javaFxWindow.getWindow();
        // Setting the handler replaces any close-request handler already on the window, so closing
        // the window calls container.Close().
        w.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                container.Close();
            }
        });
    }

    public long getWindowHandle() {
        return NControlContainerFxExt.getJavaFxHandle(javaFxWindow.getWindow());
    }

    public double getWindowWidth() {
        return javaFxWindow.getWidth();
    }

    private static long getJavaFxHandle(Window window)

    {

        // -1 is returned whenever any reflective step below throws, including a missing method or
        // a null peer.
        long retval = -1;

        try {

            Method m = window.getClass().getMethod("impl_getPeer");

            Object tkStage = m.invoke(window);

            // getDeclaredMethod searches only the peer's runtime class itself, and setAccessible
            // allows the call even if that method is not public.
            m = tkStage.getClass().getDeclaredMethod("getPlatformWindow");

            m.setAccessible(true);

            Object platformWindow = m.invoke(tkStage);

            m = platformWindow.getClass().getMethod("getNativeHandle");

            // The result is cast to Long. Any other type throws, which the catch turns into -1.
            retval = (Long) m.invoke(platformWindow);

        } catch (Throwable t)

        {

            System.err.println("Error getting Window Pointer");
        }

        return retval;

    }

}
