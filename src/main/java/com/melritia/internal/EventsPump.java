/*
 * Each run makes one call to System.Windows.Forms.Application.DoEvents through the bridge and then
 * clears a processing flag. The constructor looks up that type into a static field shared by all
 * instances, and a failed lookup is only printed.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NType;

public class EventsPump implements Runnable {

    private static NType application;
    private boolean processing = false;

    public EventsPump() {
        try {
            application = Melritia.getType("System.Windows.Forms.Application");
        } catch (MelritiaException e) {
            e.printStackTrace();
        }
    }

    public void setProcessing(boolean value) {
        this.processing = value;
    }

    public boolean getProcessing() {
        return processing;
    }

    @Override
    public void run() {
        try {
            application.invoke("DoEvents");
        } catch (MelritiaException e) {
            e.printStackTrace();
        }
        processing = false;
    }
}
