/*
 * Hosts a .NET Windows Forms or WPF control inside an AWT panel. It creates a borderless .NET host
 * form, parents it to the panel's native window handle, and keeps the host's size, position and
 * focus in step with the Java window around it. A static registry flags each live container as
 * open or closed. That registry drives a daemon thread that queues an EventsPump on the AWT event
 * thread every few milliseconds until every container is closed. Embedding starts from hierarchy
 * changes once the panel, its ancestor and the main frame are all visible; window, internal-frame
 * and component listeners then re-embed, resize or close the host. A global key dispatcher
 * forwards registered Alt mnemonics to .NET hosts and routes Tab and Shift+Tab into the hosted
 * control, while the host's focus events hand focus back to Java components.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.internal.EventsPump;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.peer.ComponentPeer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.FocusManager;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class NControlContainer extends Panel 
{
	private static ILogger log = new Logger(NControlContainer.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set by the first constructor call and never cleared. While it is false the pump thread keeps
	 * running even with no containers; once it is true, the next constructor restarts the pump
	 * whenever every tracked container is closed or none is tracked.
	 */
	private static boolean firstCreated = false;
    /**
     * Zero-size, borderless .NET form built in the static initializer, kept out of the taskbar,
     * with a back colour equal to its transparency key. It is shown and hidden at once whenever a
     * parent JInternalFrame is deactivated.
     */
    private static NObject dummyForm;
    /**
     * Value false means open and true means closed by Close(). Keys are weak, so containers no
     * longer referenced drop out. The pump thread and the event thread both use this map, so it is
     * synchronized and walked through copies.
     */
    private static Map<NControlContainer, Boolean> instances = Collections.synchronizedMap(new WeakHashMap<NControlContainer, Boolean>());
    /**
     * Ancestor window cached by getAncestor(). It stays set until the hierarchy listener or
     * Close() clears it, so later lookups return it without searching again.
     */
    private Component parentFrame;
    /**
     * The .NET NControlContainerForm that owns the hosted control. It is null until
     * initializeHost() runs and null again after Close(), so a later embed builds a new one.
     */
    private NObject host;
	private NObject userControl;
    /**
     * Per-instance .NET EmbedControlHelper whose EmbedControl call parents the host form to a
     * native window handle.
     */
    private NObject embedControlHelper;
    /**
     * True while the pump thread's loop runs; initializeHost() starts a new pump only when this is
     * false.
     */
    private static boolean pumpEventsRunning = false;    
    /**
     * ElementHost used only when the user control is not a WinForms Control. It is kept after
     * Close() and replaced on the next host build if it has been disposed.
     */
    private NObject elementHost;
    /**
     * Guard for registerMainFrameEvents(). It is reset when the window adapter is removed and by
     * invokeFxEmbed(), so the listeners can be added again.
     */
    private boolean mainFrameEventsRegistered = false;
    /**
     * Set on the first call of registerInternalFrameEvents(), so the internal-frame and component
     * listeners are built once per instance.
     */
    private boolean internalFrameEventsRegistered = false;
    /**
     * Set only by finalize(). It blocks embedding from the hierarchy and internal-frame listeners,
     * resizing, and the .NET Close/Dispose calls in Close().
     */
    private boolean disposing = false;
    /**
     * Result of the last EmbedControl call. The hierarchy listener embeds only while this is false
     * and otherwise just shows the frame and resizes.
     */
    private boolean embedded = false;
    /**
     * Whether the ancestor found last is a JInternalFrame: -1 before any lookup, 1 for a
     * JInternalFrame, 0 otherwise. getAncestor() and checkAncestor() write it.
     */
    private int isJInternalFrame = -1;
    /**
     * JavaFX extension chosen by embed() when JavaFX classes load and a scene is found. Once set,
     * embedding and main-frame events go through it.
     */
    private NControlContainerFxExt fxExt;
    /**
     * .NET item focused when Tab enters the control. It reaches the host only when the host is
     * built, so setFocusCycleItems() must come before the first embed to take effect there.
     */
    private NObject firstFocusItem;
    /**
     * .NET item focused when Shift+Tab enters the control from the component after this container.
     */
    private NObject lastFocusItem;
    /**
     * Always this panel. requestFocus() on it runs this class's override, which also focuses the
     * .NET side.
     */
    private Panel currentPanel;
    /**
     * True when the user control is wrapped in an ElementHost; the Activated handler then skips
     * its TabStop/Enabled toggle.
     */
    private boolean wpf = false;
    /**
     * Static handle to the EmbedControlHelper type, used by the key dispatcher to call SendKey on
     * a container's host.
     */
    private static NType embedControlHelperType;

    /**
     * Calls the named method on the hosted .NET object and returns its result.
     */
    public <T extends Object> T invoke(String methodName, Object... parameters) throws MelritiaException {
        return userControl.invoke(methodName, parameters);
    }
    
    public <T extends Object> T invoke(String methodName) throws MelritiaException {
        return userControl.invoke(methodName);
    }
    
    /**
     * Sets a field or property on the hosted .NET object.
     */
    public NObject set(String fieldName, Object fieldValue) throws MelritiaException {
        return userControl.set(fieldName, fieldValue);
    }

    /**
     * Creates the .NET object of the given type name through the bridge and hosts it.
     */
    public NControlContainer(String typeName) throws MelritiaException
    {
       this(Melritia.New(typeName));
    }

    public NControlContainer(NObject userControlArg) throws MelritiaException {
        super();
        
        // Restarts the pump when an earlier container exists and every tracked one is closed, or
        // the registry is empty, as after dispose(). The very first container relies on the pump
        // started by the static initializer, whose loop waits for firstCreated.
        if (firstCreated && (all(instances.values()) || instances.size() == 0)) {
            PumpWinFormsEventsWithPause();
        }
        
        // Registered as open before firstCreated is set, so a running pump loop already sees an
        // open container when it first sees firstCreated true.
        instances.put(this, false);

        if (!firstCreated) {
            firstCreated = true;
        }

        userControl = userControlArg;

        currentPanel = this;

        // Focusable so the panel can be a focus traversal target for the Tab handling in setup()
        // and for restoreFocus().
        this.setFocusable(true);

        this.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent arg0) {

			}

			public void focusLost(FocusEvent arg0) {
				NControlContainer.log.Debug("JNCJC03: Focus lost.");
			}
		});
        
        // Created per container; the static initializer resolves the same type separately for
        // SendKey.
        embedControlHelper = Melritia.New("SicsClrController.SupportingLibs.EmbedControlHelper");

        // Drives the lifecycle: removal from every window closes the host, and becoming visible
        // inside a visible main frame embeds it.
        this.addHierarchyListener(new HierarchyListener() {
            
			public void hierarchyChanged(HierarchyEvent arg0) {
        		log.Debug("01: Hierarchy changed");
        		// checkAncestor() searches afresh, unlike getAncestor(), so a removed panel is
        		// detected even while parentFrame still holds the old window. The cache is dropped
        		// only after the handlers are removed, because that removal finds the windows
        		// through it.
        		if (checkAncestor() == null) {
                    log.Debug("02: Ancestor is null. Clearing Parent Window Handlers...");
        			clearParentWindowHandlers();
        			parentFrame = null;
        			Close();
        		}
        		            
                // Without any window ancestor there is nothing to embed into or listen on.
                if (getAncestor() == null) return;

                Component mainFrame = getMainFrame();

                if (mainFrame != null) {
                    log.Debug("Main frame visible: " + mainFrame.isVisible());
                }

                // Embeds only once everything on the path is visible, since embed() needs the
                // panel's native peer handle and, for positioning, its screen location.
                if (!embedded && !disposing && getAncestor().isVisible() && currentPanel.isVisible() && mainFrame != null && mainFrame.isVisible()) {
                    log.Debug("03: Embedding UI component in parent window...");
                    embed();                    
                }
                else if (embedded && mainFrame != null && mainFrame.isVisible()) {
                    // Already embedded: the frame is shown again and the host is resized to match.
                    mainFrame.setVisible(true);
                    resize();
                }
				
                log.Debug("04: Parent window is: " + (mainFrame != null ? mainFrame.getName() : null));

                // Both register calls are guarded by flags, so repeated hierarchy events add each
                // listener at most once until a flag is reset.
                registerMainFrameEvents();
                registerInternalFrameEvents();
            }
		});							
    }
    
    /**
     * Undoes registerMainFrameEvents() and registerInternalFrameEvents(). It removes the window
     * adapter, the focus-owner listener, the internal-frame listener and the ancestor's component
     * listener, then drops all four references. It must run while parentFrame still points at the
     * old window, since getMainFrame() and getAncestor() resolve the windows from it.
     */
    private void clearParentWindowHandlers() {

    	Component mainFrame = getMainFrame();
    	
    	if (mainFrame != null) {
    		log.Debug("05: Clearing parent windoow events listeners... Window: " + mainFrame.getName());
    	}
    	else {
    		log.Debug("05: Clearing parent windoow events listeners... Window: null");
    	}
    	
    	// The adapter is removed only if it was registered, and the guard flag is reset so
    	// registerMainFrameEvents() can add a new one.
    	if (mainFrameEventsRegistered && mainFrame != null && mainFrame instanceof Window) {
    		((Window)mainFrame).removeWindowListener(mainWindowAdapter);
        	mainFrameEventsRegistered = false;
        	log.Debug("06: Main window WindowAdapter removed.");
    	}    	

    	log.Debug(": Clearing focus manager handlers");
    	if (focusManager != null && focusPropertyChangeListener != null) {
    		log.Debug("Focus Manager was set. Removing listener...");
    		focusManager.removePropertyChangeListener(focusPropertyChangeListener);
    	}
    	
    	focusPropertyChangeListener = null;
    	focusManager = null;
    	previousFocusComponent = null;
    	
    	// getAncestor() may run a fresh lookup here and refill parentFrame when it is null.
    	if (getAncestor() != null) {
    		
    		if (getAncestor() instanceof JInternalFrame) {	                    
                JInternalFrame jfr = (JInternalFrame)getAncestor();
                jfr.removeInternalFrameListener(internalFrameListener);
                log.Debug("07: Internal frame internalFrameListener removed.");
    		}
    		
    		getAncestor().removeComponentListener(componentListener);
    		log.Debug("08: Top ancestor component listener removed.");
    	
    	}    	
    	
    	mainWindowAdapter = null;
    	internalFrameListener = null;
    	componentListener = null;
    }

    /**
     * Builds the .NET host form once per open period. It reopens this container in the registry,
     * makes sure the pump runs, creates the host, and passes it the Java mnemonics and focus
     * items. It then subscribes to the host's focus events, places the control directly or inside
     * an ElementHost, and removes the border. Nothing happens while a host already exists.
     */
    private void initializeHost() throws MelritiaException
    {        
        if (host == null) {
            
            // Close() flips the flag to true; setting it to false again keeps the pump loop
            // running for the new host.
            instances.put(this, false);

            if (!pumpEventsRunning) {
                PumpWinFormsEventsWithPause();
            }

            final NObject controlType = Melritia.New("System.Windows.Forms.Control");

            host = Melritia.New("SicsClrController.SupportingLibs.NControlContainerForm");

            log.Debug(": New NCCF created oid: " + host.getOid());
            
            // Mnemonics and focus items are sent only here, at creation, so RegisterMnemonics()
            // and setFocusCycleItems() must run before the host is built.
            Object[] mnemonics = registeredJavaMnemonics.toArray(new String[0]);
            host.invoke("RegisterJavaMnemonic", new Object[] {mnemonics});

            try {
                log.Debug(": setting focus items");
                host.invoke("SetFocusItems", firstFocusItem, lastFocusItem );    
                
                // When the host raises FocusNextItem or FocusPreviousItem, transferFocus() moves
                // Java focus to the component after or before this container.
                host.addEventListener("FocusNextItem", new INEventListener() {
					
					@Override
					public void eventOccurred(Object[] arguments) {
						NControlContainer.log.Debug(": focus next item called");
						transferFocus(true);		
					}

					@Override
			    	protected void finalize() throws Throwable {
						NControlContainer.log.Debug("FocusNextITem listener finalized **************");
			    		super.finalize();
			    	}
				});   
                
                host.addEventListener("FocusPreviousItem", new INEventListener() {
					
					@Override
					public void eventOccurred(Object[] arguments) {
						NControlContainer.log.Debug(": focus previous item called");
						transferFocus(false);		
					}

					@Override
			    	protected void finalize() throws Throwable {
						NControlContainer.log.Debug("FocusPreviousItem listener finalized **************");
			    		super.finalize();
			    	}
				});   
                            
            }
            catch (MelritiaException e) {
                e.printStackTrace();
            }

	        // Picks the hosting path by asking .NET whether the user control's runtime type is
	        // assignable to System.Windows.Forms.Control. A WinForms control is added directly;
	        // any other type is treated as WPF content.
	        boolean isAssignableFrom = (boolean)((NObject)controlType.invoke("GetType"))
	                .invoke("IsAssignableFrom", new Object[]{userControl.invoke("GetType")});
	        
	        
	        if (!isAssignableFrom) {
	            wpf = true;
	            
	            // A disposed ElementHost left by an earlier Close() cannot be reused, so a new
	            // Fill-docked one is made; a live one just gets the child again.
	            if (elementHost == null || (Boolean)elementHost.get("IsDisposed")) {
	                elementHost = Melritia.New("System.Windows.Forms.Integration.ElementHost");
	                elementHost.set("Dock", new NEnum("DockStyle", "Fill"));
	                elementHost.set("Child", userControl);
	            }
	            else {
	                elementHost.set("Child", userControl);
	            }
	            
	                        
	            host.getRef("Controls").invoke("Add", elementHost);
	        }
	        else {
	                      
	            // Fill docking makes the control follow the host size that resize() sets.
	            userControl.set("Dock", new NEnum("DockStyle","Fill"));
	            
	            host.getRef("Controls").invoke("Add", userControl);
	        }
	        
	       host.set("FormBorderStyle", new NEnum("FormBorderStyle", "None"));	       
	       
	       // A click anywhere in the host gives the panel Java focus. It also selects a parent
	       // JInternalFrame that is not selected yet; a veto is printed and ignored.
	       host.addEventListener("AnywhereClicked", new INEventListener() {
			
				@Override
				public void eventOccurred(Object[] arg0) {
					currentPanel.requestFocusInWindow();
	                
	                if (getAncestor() != null && getAncestor().isVisible()) {
	                	
	                	try {
			                if (getAncestor() instanceof JInternalFrame) {
			                	JInternalFrame jfr = (JInternalFrame)getAncestor();
		                    	if (!jfr.isSelected()) {
		                    		jfr.setSelected(true);
		                    	}
		                    }
	                	}
	                	catch(PropertyVetoException e) {
	                		e.printStackTrace();
	                	}
	                }				
				}
			});
	       
	       // On activation the panel takes Java focus. If FocusHelper reports that the host is not
	       // the foreground window and the control is WinForms, TabStop is cleared, Enabled is
	       // toggled off and on, and the saved TabStop is put back, leaving both properties as
	       // they were. A parent JInternalFrame is then selected as in AnywhereClicked.
	       host.addEventListener("Activated", new INEventListener() {
				
				@Override
				public void eventOccurred(Object[] arg0) {                                        
	                currentPanel.requestFocusInWindow();
	                
	                log.Debug("09: .NET control activated called.");

	                try {
	                    if (!(boolean)Melritia.getType("SicsClrController.SupportingLibs.FocusHelper")
	                            .invoke("IsForegroundWindow", host)
	                        &&
	                        !wpf) {
	                        
                            Boolean isTabStop = (Boolean)userControl.get("TabStop");
	                        
	                        userControl.set("TabStop", false);
	                        userControl.set("Enabled", false);
	                        userControl.set("Enabled", true);
	                        userControl.set("TabStop", isTabStop);	                        
	                    }
	                }
	                catch (MelritiaException e1) {
	                    e1.printStackTrace();
	                }
	                
	                if (getAncestor() != null && getAncestor().isVisible()) {
	                	
	                	
	                	try {
			                if (getAncestor() instanceof JInternalFrame) {
			                	JInternalFrame jfr = (JInternalFrame)getAncestor();
		                    	if (!jfr.isSelected()) {
		                    		jfr.setSelected(true);
		                    	}
		                    }
	                	}
	                	catch(PropertyVetoException e) {
	                		e.printStackTrace();
	                	}
	                }				
				}
			});	       	      
        }
    }
    
    /**
     * Hands focus from the .NET control back to Java. It finds the component after (forward) or
     * before this container, or its NControlJContainer wrapper, in the focus cycle and requests
     * focus on it. It then raises the window and finally asks .NET FocusHelper to set native focus
     * on the window's handle.
     */
    public void transferFocus(boolean forward) {
            
        // When wrapped in an NControlJContainer, the wrapper is the unit used in the traversal
        // order and in the window lookup.
        Component container = this;
        
        if (getParent() instanceof NControlJContainer) {
            container = getParent();
        }
        
        log.Debug("JNCJC01: Transfering focus back to Java...");
        
        Component next = forward ? findNextFocus() : findPreviousFocus();
        
        log.Debug("JNCJC01: Next component is: " + next.getName() + " " + next.toString() + " " + next.getClass().getName());
        
        next.requestFocus();
        next.requestFocusInWindow();
        

        Window window = SwingUtilities.getWindowAncestor(container);
        
        // The window (a dialog, or the frame that holds the panel or its internal frame) is made
        // always-on-top only briefly and reset below. Focus on the next component is requested
        // both before and after the window is brought to the front. Native SetFocus on the window
        // handle comes last.
        window.setAlwaysOnTop(true);
        window.requestFocus();
        window.requestFocusInWindow();
        window.toFront();
        window.setVisible(true);
        
        next.requestFocus();
        next.requestFocusInWindow();

        window.setAlwaysOnTop(false);

        try {
            log.Debug("JNCJ: Calling set focus on window");
            log.Debug("JNCJC: Setting focus: " + getHandle(window));
            // getHandle() yields -1 when no Windows peer handle is available, and that value is
            // passed on unchanged.
            Melritia.getType("SicsClrController.SupportingLibs.FocusHelper").invoke("SetFocus", getHandle(window));
        }
        catch (MelritiaException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Finds the Java component that Tab should reach after leaving the .NET control.
     */
    private Component findNextFocus() {
        Component container = this;
        
        if (getParent() instanceof NControlJContainer) {
            container = getParent();
        }
        
        Container root = container.getFocusCycleRootAncestor();
        FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
        // Advances past the container, and once more when that lands on this panel inside its
        // wrapper. With traversal order [container, X, B] the result is X. If nothing follows,
        // the root's default component is used.
        Component nextFocus = policy.getComponentAfter(root, container);
        
        if (nextFocus == this) {
            nextFocus = policy.getComponentAfter(root, nextFocus);
        }
        
        if (nextFocus == null) {
            nextFocus = policy.getDefaultComponent(root);
        }
        
        return nextFocus;
    }
    
    /**
     * Unlike findNextFocus(), no second step is taken when the result is this panel. With the
     * order [A, container, B] the result is A, and setFocusAfterTab() compares against this same
     * value.
     */
    private Component findPreviousFocus() {
        
        Component container = this;
        
        if (getParent() instanceof NControlJContainer) {
            container = getParent();
        }
        
        Container root = container.getFocusCycleRootAncestor();
        FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
        Component previousFocus = policy.getComponentBefore(root, container);
        
        if (previousFocus == null) {
            previousFocus = policy.getDefaultComponent(root);
        }
        
        return previousFocus;
    }

    /**
     * Returns the window whose events matter. When the ancestor is a Frame or JDialog, that is the
     * ancestor itself, because getAncestor() has just filled parentFrame. Otherwise it is the
     * nearest Frame above the ancestor, such as the frame around a JInternalFrame or Applet.
     */
    private Component getMainFrame() {
        
        Component ancestor = getAncestor();
        
        if (ancestor instanceof Frame) {
            return parentFrame;
        }
        
        if(ancestor instanceof JDialog) {
            return parentFrame;
        }

        return SwingUtilities.getAncestorOfClass(Frame.class, getAncestor());
    }

    public NObject getUserControl()
    {
        return userControl;
    }
    
    /**
     * Tears down the host. It marks this container closed so the pump can stop and the key
     * dispatcher skips it, releases the host's event subscriptions and detaches the control. It
     * then closes and disposes the .NET host and ElementHost unless finalization has begun. host
     * becomes null, so a later embed() builds a new host; a second call only re-marks the flag and
     * logs.
     */
    protected void Close() {
    	try {
    	    log.Debug("Closing...");
    		// Only an existing entry is flipped, so a container already cleared from the registry
    		// is not re-added.
    		if (instances.containsKey(this)) {
    			instances.put(this, true);
    		}
    		
    		if (host != null) {
    			
    			host.releaseEventsSubscriptions();
    			
    			// Handlers are cleared here only when the old window is no longer displayable;
    			// otherwise the listeners stay registered for a later re-embed.
    			if (getAncestor() != null && !getAncestor().isDisplayable()) {
    				clearParentWindowHandlers();    				
    			}
    			
    			parentFrame = null;
    			
                // The control is taken out of the host before disposal, and on the WPF path the
                // ElementHost's child is set to null as well.
                if (elementHost != null) {
                    host.getRef("Controls").invoke("Remove", elementHost);
                    elementHost.set("Child", null);
                }
                else {
                    host.getRef("Controls").invoke("Remove", userControl);
                }
                
                // Once finalize() has set disposing, the .NET Close/Dispose calls are skipped.
                if (!disposing) {
                    host.invoke("Close");
                	host.invoke("Dispose");
                    
                    if (elementHost != null) {
                        elementHost.invoke("Dispose");	
                    }
                }
                
    			
                host = null;
    		}
    		else {
    		    log.Debug("Host is already null");
    		}
    	}
    	catch(MelritiaException e1) {
    		e1.printStackTrace();
    	}
    }    
    
    /**
     * JavaFX embedding: builds the host and parents it to the FX window handle from fxExt. Left is
     * set to minus the panel's screen x minus half the FX window width, and Top to 0; x 100 and
     * width 800 give Left -500. The handle is held in a local here, not in the canvasHwnd field.
     */
    protected void invokeFxEmbed() throws MelritiaException {    
        initializeHost();    	
    	
    	Long canvasHwnd = fxExt.getWindowHandle();    	

		// A handle of -1 means there is no native handle; embedding is skipped, but the event
		// registration below still runs.
		if (canvasHwnd != -1) {
			try {

				embedded = (boolean) embedControlHelper.invoke("EmbedControl", canvasHwnd, host);

				int left = -getLocationOnScreen().x;
								
				host.set("Left", left - (int)(fxExt.getWindowWidth() / 2.0));
				host.set("Top", 0);
			} catch (MelritiaException e1) {
				e1.printStackTrace();
			}
		}
		
		// Resetting the guard forces registerMainFrameEvents() to register the FX window events
		// again.
		if (fxExt != null) {
			mainFrameEventsRegistered = false;
			registerMainFrameEvents();
		}
    }

    /**
     * Runs once per instance and expects getAncestor() to be non-null, since the component
     * listener is added to it unconditionally. A JInternalFrame ancestor also gets a listener that
     * re-embeds on deiconify, shows and hides dummyForm on deactivation, and closes the host on
     * closing.
     */
    private void registerInternalFrameEvents() {

        if (internalFrameEventsRegistered) return;

        internalFrameEventsRegistered = true;

        log.Debug("10: Registering internal frame events listeners.");

        if (getAncestor() instanceof JInternalFrame) {

            log.Debug("10: Parent JInternalFrame detected.");
            JInternalFrame jfr = (JInternalFrame)getAncestor();
            internalFrameListener = new InternalFrameListener() {
                @Override
                public void internalFrameOpened(InternalFrameEvent arg0) {

                }

                @Override
                public void internalFrameIconified(InternalFrameEvent arg0) {
                }

                @Override
                public void internalFrameDeiconified(InternalFrameEvent arg0) {
                    if (!disposing) {
                        embed();
                        resize();
                    }
                }

                @Override
                public void internalFrameDeactivated(InternalFrameEvent arg0) {
                    try {
                        // The zero-size dummyForm is shown and hidden at once; failures are
                        // printed.
                        dummyForm.invoke("Show");
                        dummyForm.invoke("Hide");
                    }
                    catch (MelritiaException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void internalFrameClosing(InternalFrameEvent arg0) {
                    Close();
                }

                @Override
                public void internalFrameClosed(InternalFrameEvent arg0) {
                }

                @Override
                public void internalFrameActivated(InternalFrameEvent arg0) {

                }
            };
            // The listener reference is kept so clearParentWindowHandlers() can remove it.
            jfr.addInternalFrameListener(internalFrameListener);
        }

        log.Debug("11: Adding global component listener for parent.");

        componentListener = new ComponentListener() {
            
            @Override
            public void componentShown(ComponentEvent e) {
                
                // A handle different from canvasHwnd means the panel now has another native
                // window, so the host is embedded into it again and resized.
                Long handle = getHandle(NControlContainer.this);
                
                log.Debug("12: Component shown container canva handle: " + canvasHwnd + " Current handle: " + handle);
                                                
                if (handle.longValue() != canvasHwnd.longValue()) {
                    log.Debug("13: CReembedded after handle changed.");
                    embed();
                    resize();
                }                                                               
            }

            @Override
            public void componentResized(ComponentEvent e) {
                log.Debug("14: Component Resized.");
                resize();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                log.Debug("15: Component moved.");                
            }

            @Override
            public void componentHidden(ComponentEvent e) {
         
            }
        };
        
        getAncestor().addComponentListener(componentListener);
    }

    /**
     * Keys the .NET side handles, in the form the key dispatcher builds: an upper-cased character
     * such as "F".
     */
    private ArrayList<String> registeredMnemonics = new ArrayList<String>();
    /**
     * Keys kept for Java, passed to the host through RegisterJavaMnemonic when the host is built.
     */
    private ArrayList<String> registeredJavaMnemonics = new ArrayList<String>();
    /**
     * Last focus owner that was neither one of these containers nor a wrapper, kept by the
     * focus-owner listener. setFocusAfterTab() uses it to tell Tab from Shift+Tab.
     */
    private Object previousFocusComponent;

    /**
     * Adds the .NET keys first, then rejects the call if any Java key is among all .NET keys
     * registered so far. On rejection both lists are emptied, including earlier registrations.
     * Java {"S"} with .NET {"F","S"} throws and leaves both lists empty, while Java {"S"} with
     * .NET {"F"} keeps .NET [F] and Java [S].
     */
    public void RegisterMnemonics(String[] javaMnemonicKeys, String[] dotnetMnemonicKeys) throws MelritiaException{   
        
        Collections.addAll(registeredMnemonics, dotnetMnemonicKeys);
        
        for(String key : javaMnemonicKeys) {
            if (registeredMnemonics.contains(key)) {
                registeredMnemonics.clear();
                registeredJavaMnemonics.clear();
                throw new MelritiaException("Cannot use the same key both in .NET and Java as mnemonic shortcut");
            }
        }
        
        Collections.addAll(registeredJavaMnemonics, javaMnemonicKeys);
    }
    
    static {
    	 
        // Process-wide listener: when a JFrame or JDialog whose default close operation is
        // EXIT_ON_CLOSE starts closing, every container is closed through dispose().
        Toolkit.getDefaultToolkit()
                .addAWTEventListener(new AWTEventListener() {

                    public void eventDispatched(AWTEvent event) {

                        switch (event.getID()) {

                            case WindowEvent.WINDOW_CLOSING:
                                Object source = event.getSource();

                                if (source instanceof JFrame) {
                                    if (((JFrame) source).getDefaultCloseOperation() == JFrame.EXIT_ON_CLOSE) {
                                        dispose();
                                    }
                                }

                                if (source instanceof JDialog) {
                                    if (((JDialog) source).getDefaultCloseOperation() == JDialog.EXIT_ON_CLOSE) {
                                        dispose();
                                    }
                                }

                                break;
                        }
                    }
                }, AWTEvent.WINDOW_EVENT_MASK);        
        
        // Loads the .NET assemblies needed for the host form, WinForms, WPF and ElementHost. A
        // failure is printed and the rest of the initializer still runs.
        try {
            Melritia.addReference("System.Drawing");
            Melritia.addReference("System.Windows.Forms");
            Melritia.addReference("PresentationFramework");
            Melritia.addReference("WindowsFormsIntegration.dll");
        }
        catch (MelritiaException e1) {
            e1.printStackTrace();            
        }        

        try {            
            dummyForm = Melritia.New("Form");
            dummyForm.set("Width", 0);
            dummyForm.set("Height", 0);
            dummyForm.set("ShowInTaskbar", false);
            dummyForm.set("FormBorderStyle", new NEnum("FormBorderStyle","None"));

            dummyForm.set("BackColor", Melritia.getType("System.Drawing.Color").getRef("Black"));
            dummyForm.set("TransparencyKey", Melritia.getType("System.Drawing.Color").getRef("Black"));
            
            embedControlHelperType = Melritia.getType("SicsClrController.SupportingLibs.EmbedControlHelper");
        }
        catch (MelritiaException e) {
            e.printStackTrace();
        }
                
        // Starts the first pump. firstCreated is still false here, so its loop keeps running until
        // a container exists and all containers are closed.
        PumpWinFormsEventsWithPause();
        
        // Installs the global key dispatcher once, when the class is first initialized.
        setup();
    }
    
    /**
     * Adds one KeyEventDispatcher to the current KeyboardFocusManager, shared by all containers.
     * It returns false on every path, so the focus manager keeps dispatching; handled keys are
     * only marked consumed.
     */
    private static void setup(){
     
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        
        kfm.addKeyEventDispatcher( new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent( KeyEvent e )
            {
                KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(e);
                
                // Mnemonic branch for the Alt modifier. The Alt key alone maps to "Menu", any
                // other key to its upper-cased character.
                if (keyStroke.getModifiers() == (InputEvent.ALT_DOWN_MASK | InputEvent.ALT_MASK) && keyStroke.getKeyCode() != KeyEvent.VK_ALT && !e.isConsumed() && e.getID() == KeyEvent.KEY_PRESSED) {
                    
                    // Reached only for a plain Alt chord, because the modifier set must equal the
                    // Alt masks exactly; Alt+Shift+F falls through to the end. Alt with f gives
                    // the key char 'f', upper-cased to "F".
                    String key = "";
                    
                    if (e.getKeyCode() == KeyEvent.VK_ALT) {
                        key = "Menu";
                    }
                    else {
                        key = e.getKeyChar() + "";
                        key = key.toUpperCase();
                    }
                                        
                    try {						
                        log.Debug(": instances collection size: " + instances.size());
                        // Each open container whose .NET mnemonics include the key gets it through
                        // SendKey together with "Menu", so one key press can reach several hosts.
                        // Closed containers are skipped.
                        for (NControlContainer container : new ArrayList<NControlContainer>(instances.keySet())) {
                        	
                            log.Debug(": instances flag state: " + instances.get(container));

                            if (instances.get(container)) {
                            	log.Debug(": container closed. skipping...");
                                continue;
                            }

                            if (container.registeredMnemonics.contains(key)) {						
	                            log.Debug("44: Consuming");
	                            e.consume();
	                            log.Debug("45: Sending key: " + key);	                            	                            
	                            embedControlHelperType.invoke("SendKey", container.host, key, "Menu");
                            }
                            else {
                            	log.Debug(": container has no mnemonics registered. skipping...");
                            }
                        }
                        
                        return false;
                    }
                    catch (NException ne) {
                    	log.Debug("16:", ne);	
                    }
                    catch (MelritiaException je) {
                    	log.Debug("17:", je);
                    }
                }
                else if (keyStroke.getKeyCode() == KeyEvent.VK_TAB && !e.isConsumed() && e.getID() == KeyEvent.KEY_PRESSED) {
                                        
                    // Tab handling applies only to an unconsumed KEY_PRESSED with no modifiers or
                    // with exactly Shift.
                    log.Debug("Tab detected.");
                    
                    // Plain Tab: if the next component after the focus owner is one of these
                    // containers or its NControlJContainer wrapper, focus enters the .NET control
                    // through setFocusAfterTab(). The event is then marked consumed.
                    if (keyStroke.getModifiers() == 0) {
                        
                        log.Debug("Tab detected without shift.");
                        
                        Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

                        Container root = focusOwner.getFocusCycleRootAncestor();
                        FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
                        Component nextFocus = policy.getComponentAfter(root, focusOwner);
                        
                        log.Debug("Current focus owner: " + focusOwner.toString() + " next: " + nextFocus.toString());
                        
                        if (nextFocus != null && (nextFocus instanceof NControlJContainer || nextFocus instanceof NControlContainer)) {
                            if (nextFocus instanceof NControlJContainer) {                            
                                NControlJContainer ncjc = (NControlJContainer)nextFocus;
                                ncjc.getNControlContainer().setFocusAfterTab();
                                e.consume();                        
                            }
                            else if (nextFocus instanceof NControlContainer) {
                                NControlContainer ncjc = (NControlContainer)nextFocus;
                                ncjc.setFocusAfterTab();
                                e.consume();
                            }
                        }

                        
                    }
                    else if (keyStroke.getModifiers() == (InputEvent.SHIFT_DOWN_MASK | InputEvent.SHIFT_MASK)){
                        // Shift+Tab does the same with the component before the focus owner.
                        log.Debug("Shift Tab detected.");
                        
                        Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                        
                        Container root = focusOwner.getFocusCycleRootAncestor();
                        FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
                        Component previousFocus = policy.getComponentBefore(root, focusOwner);
                                                                        
                        if (previousFocus != null && (previousFocus instanceof NControlJContainer || previousFocus instanceof NControlContainer)) {
                            
                            if (previousFocus instanceof NControlJContainer) {
                            
                            	NControlJContainer ncjc = (NControlJContainer)previousFocus;
                                ncjc.getNControlContainer().setFocusAfterTab();
                                e.consume();
                            }
                            else if (previousFocus instanceof NControlContainer) {
                                
                                NControlContainer ncjc = (NControlContainer)previousFocus;
                                
                                ncjc.setFocusAfterTab();
                                
                                e.consume();
                            }
                        }                        
                    }
                }

                return false;
            }
        });
    }

    private WindowAdapter mainWindowAdapter;

    /**
     * Succeeds at most once until the guard is reset. For JavaFX it delegates to fxExt. Otherwise
     * it needs a Window main frame and adds the window adapter plus a focus-owner listener on the
     * current KeyboardFocusManager. With no Window main frame the guard stays false and the next
     * hierarchy event tries again.
     */
    private void registerMainFrameEvents() {

    	if (mainFrameEventsRegistered) return;

        log.Debug("18: Registering main frame events.");

        if (fxExt != null) {
        	fxExt.RegisterFxWindowEvents(this);
        	mainFrameEventsRegistered = true;
        }
        else {
        	
            final Component mainFrame = getMainFrame();

            if (mainFrame != null && mainFrame instanceof Window) {
                
                mainWindowAdapter = new WindowAdapter() {

                    // Closing is ignored when the window uses DO_NOTHING_ON_CLOSE, since it stays
                    // open; any other setting closes the host now.
                    public void windowClosing(WindowEvent e) {

                        log.Debug("18: Closing...");

                        if (mainFrame instanceof JFrame) {
                            
                            if (((JFrame) mainFrame).getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) {
                                log.Debug("19: Parent JFrame has DO_NOTHING_ON_CLOSE ignoring closure...");
                                return;
                            }
                        }

                        if (mainFrame instanceof JDialog) {
                            if (((JDialog) mainFrame).getDefaultCloseOperation() == JDialog.DO_NOTHING_ON_CLOSE) {
                                log.Debug("20: Parent JDialog has DO_NOTHING_ON_CLOSE ignoring closure...");
                                return;
                            }
                        }
                        
                        Close();
                    }

                    // Reached after the window is disposed. Close() only logs there if
                    // windowClosing already released the host.
                    public void windowClosed(WindowEvent e) {

                        super.windowClosed(e);

                        log.Debug("21: Closed.");
                        
                        Close();
                    }

                    @Override
                    public void windowIconified(WindowEvent e) {

                    }

                    // Activation and deiconify return focus to the panel, and through it to the
                    // .NET control, when it held focus before.
                    @Override
                    public void windowActivated(WindowEvent e) {
                        
                        restoreFocus();
                    }

                    
                    @Override
                    public void windowDeiconified(WindowEvent e) {
                                                                                                                                
                        restoreFocus();
                    }

                    
                    @Override
                    public void windowStateChanged(WindowEvent e) {

                        log.Debug("22: State changed...");                        
                    }
                };

                ((Window)mainFrame).addWindowListener(mainWindowAdapter);
                
                focusPropertyChangeListener = new PropertyChangeListener() {
                    
                    @Override
                    public void propertyChange(PropertyChangeEvent e) {
                        
                        String prop = e.getPropertyName();

                        // Records every new Java focus owner except these containers and their
                        // wrappers. It keeps the old value when focus goes to null, so
                        // previousFocusComponent is the last ordinary component that had focus.
                        if ("focusOwner".equals(prop)) {
                            
                            if ((e.getNewValue() instanceof NControlContainer) || e.getNewValue() instanceof NControlJContainer) {
                                
                                if (previousFocusComponent != null) {
                                    log.Debug(" current value of last focus component: " + previousFocusComponent.toString() + " " + previousFocusComponent.getClass().getName());
                                }
                                else {
                                    log.Debug(" current value of last component: null");
                                }
                            }
                            else {
                                
                                if (e.getNewValue() != null) {
                                    previousFocusComponent = e.getNewValue();
                                }

                                if (previousFocusComponent != null) {
                                    log.Debug(" setting last focus component: " + previousFocusComponent.toString() + " "  + previousFocusComponent.getClass().getName());						
                                }
                                else {
                                    log.Debug(" setting last focus component: null");
                                }
                            }
                        }
                    }
                };
                
                focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                focusManager.addPropertyChangeListener(focusPropertyChangeListener);
                                                
                mainFrameEventsRegistered = true;
            }
        }
    }
    
    /**
     * Called when Tab or Shift+Tab would land on this container; it does nothing unless
     * firstFocusItem is set, though the caller consumes the key either way. It picks the entry
     * point by comparing previousFocusComponent with the component before this container. With
     * order [A, this, B], Tab from A matches and focuses firstFocusItem; Shift+Tab from B does not
     * match and focuses lastFocusItem.
     */
    private void setFocusAfterTab() {
         
        log.Debug("Set focus after tab");

        if (firstFocusItem != null) {
            // This runs the override below, which also raises the host and focuses the user
            // control before the chosen item.
            this.requestFocus();

            try {
                log.Debug("Setting focus.");

                if ((previousFocusComponent == findPreviousFocus())) {
                    log.Debug("focusing first item");
                    firstFocusItem.invoke("Focus");
                }
                else {
                    log.Debug("focusing last item");
                    lastFocusItem.invoke("Focus");
                }
            }
            catch( MelritiaException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listener references kept so clearParentWindowHandlers() can remove exactly what was added.
     * The first two come from registerMainFrameEvents(), the last two from
     * registerInternalFrameEvents().
     */
    private KeyboardFocusManager focusManager;
    private PropertyChangeListener focusPropertyChangeListener;
    private InternalFrameListener internalFrameListener;
    private ComponentListener componentListener;

    /**
     * Re-requests focus on the panel later on the event thread. It does so only when the panel has
     * focus, is the window's focus owner, or was its most recent owner while the window has none.
     * getMainFrame() must return a Window here; the only caller is the adapter, which is added
     * only to a Window.
     */
    private void restoreFocus() {

        final Window mainFrame= (Window)getMainFrame();

        log.Debug("46: Restore focus called");

        if (currentPanel.hasFocus() || (mainFrame.getFocusOwner() == null && mainFrame.getMostRecentFocusOwner() == currentPanel) || mainFrame.getFocusOwner() == currentPanel) {

            // Deferred with invokeLater so it runs after the events already queued.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    currentPanel.requestFocus();
                }
            });
        }
    }

    /**
     * Native handle the host was last parented to on the non-FX path, -1 until embed() reads one.
     * The component listener compares against it to detect a new native window.
     */
    private Long canvasHwnd = -1L;

    /**
     * Makes sure the host exists, then picks the JavaFX path if JavaFX classes load and a scene is
     * found. Otherwise it parents the host to this panel's own native handle. When the panel is
     * showing, Left is set to minus its screen x and Top to 0, so a panel at x 250 gives Left
     * -250.
     */
    private void embed() {
        
        try {
            initializeHost();
        }
        catch (MelritiaException e1) {
            e1.printStackTrace();
        }
        
        // Checked on every call, but fxExt is only ever set, so once the FX path is chosen it
        // stays.
        if (IsJavaFxEnv(getClass().getClassLoader())) {

            NControlContainerFxExt nccfe = new NControlContainerFxExt();

            if(nccfe.RetrieveScene()) {
                fxExt = nccfe;
            }
        }

        if (fxExt != null) {

            fxExt.ScheduleEmbedInvoke(this);
        }
        else {

            canvasHwnd = getHandle(this);

            log.Debug("23: Canva: " + canvasHwnd);

            if (canvasHwnd != -1) {

                try {

                    embedded = (boolean)embedControlHelper.invoke("EmbedControl", canvasHwnd,host);
                    // The handle is also stored on the host as ParentHandle.
                    host.set("ParentHandle", canvasHwnd);

                    if (isShowing()) {
                        
                        int left = -getLocationOnScreen().x;
                        
                        host.set("Left", left);

                        host.set("Top", 0);
                    }
                    else {
                        log.Debug("Control is not showing yet... skipping resize");
                    }
                }
                catch (MelritiaException e1) {
                    
                	e1.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Copies the Java size to the host. Inside a JInternalFrame the panel's current size is used
     * unless the frame is iconified. Elsewhere an explicitly set preferred size wins over the
     * current size: setPreferredSize(400x300) on a 500x350 panel sends 400x300.
     */
    protected void resize() {

        log.Debug("24: Resize called...");

        try {

            if (host != null) {

                // Checked before the ancestor, so a closed or unregistered container stops
                // resizing even while its window is still visible.
                if (!instances.containsKey(this) || instances.get(this)) return;

                if (disposing || getAncestor() == null || !getAncestor().isVisible()) {
                    return;
                }

                // && binds tighter than ||: either the last lookup found a JInternalFrame, or no
                // lookup has run yet and the ancestor is one. The getAncestor() call in the
                // early-return check normally has set the flag already.
                if (isJInternalFrame == 1 || isJInternalFrame == -1 && getAncestor() instanceof JInternalFrame) {

                    JInternalFrame jfr = (JInternalFrame)getAncestor();
                                        
                    if (!jfr.isIcon()) {
                        host.set("Width", getWidth());
                        host.set("Height", getHeight());
                    }
                }
                else {
                                        
                    if (isPreferredSizeSet()) {
                        
                        log.Debug("25: Resize isPrefferedSizeSet called...");                        

                        Dimension preferredSize = getPreferredSize();

                        int width = preferredSize.width;
                        int height = preferredSize.height;

                        host.set("Width", width);
                        host.set("Height", height);
                    }
                    else {
                        
                        log.Debug("26: Resize isPrefferedSizeSet else called...");                        

                        int width = getWidth();
                        int height = getHeight();

                        host.set("Width", width);
                        host.set("Height", height);
                    }

                    // On the JavaFX path the host is repositioned at most 20 times, counted by
                    // fxRepositionCount.
                    if (fxRepositionCount < 20 && fxExt != null) {
                        
                        log.Debug("27: Resize setting location called...");

                        int left = -getLocationOnScreen().x;
                        host.set("Left", left);

                        fxRepositionCount++;

                        host.set("Top", 0);
                    }
                }                                
            }
        }
        catch (MelritiaException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Overrides Component.requestFocus(). It takes Java focus for the panel in its window, raises
     * and focuses the .NET host when one exists, then focuses the user control. Calls such as
     * currentPanel.requestFocus() also go through here.
     */
    public void requestFocus() {

        try {

            log.Debug("28: Request focus called.");

            currentPanel.requestFocusInWindow();

            if (host != null) {

                Melritia.getType("SicsClrController.SupportingLibs.FocusHelper")
                        .invoke("BringWindowToFront", host);
                
                host.invoke("Focus");                                  
            }

            userControl.invoke("Focus");
        }
        catch (MelritiaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stored here. The host receives them once, when initializeHost() builds it, and
     * setFocusAfterTab() reads them on every Tab entry.
     */
    public void setFocusCycleItems(NObject firstItem, NObject lastItem) {
        firstFocusItem = firstItem; 
        lastFocusItem = lastItem;
    }

    /**
     * Fresh ancestor search that leaves parentFrame alone. The order is JDialog, Applet,
     * JInternalFrame, JFrame, Frame, so a dialog anywhere above wins over a nearer JInternalFrame.
     * It rewrites isJInternalFrame at each step taken, ending with the kind found, or 0 when none
     * is found.
     */
    private Component checkAncestor() {

        log.Debug("29: Checking ancestor.");

        Component result = null;

        if (result == null) {

            log.Debug("30: Checking ancestor: testing JDialog.");

            result = SwingUtilities.getAncestorOfClass(JDialog.class, this);
            
            isJInternalFrame = 0;
        }

        if (result == null) {

            log.Debug("31: Checking ancestor: testing Applet.");

            result = SwingUtilities.getAncestorOfClass(Applet.class, this);
            
            isJInternalFrame = 0;
        }

        if (result == null) {

            log.Debug("32: Checking ancestor: testing JInternalFrame.");

            result = SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
            
            isJInternalFrame = 1;
        }        


        if (result == null) {

            log.Debug("33: Checking ancestor: testing JFrame.");

            result = SwingUtilities.getAncestorOfClass(JFrame.class, this);
            
            isJInternalFrame = 0;
        }

        if (result == null) {

            log.Debug("34: Checking ancestor: testing Frame.");

            result = SwingUtilities.getAncestorOfClass(Frame.class, this);
            
            isJInternalFrame = 0;
        }

        if (result != null) {

            log.Debug("35: Checking ancestor: not null selected:" + result.getClass().getName());
        }

        return result;
    }

    /**
     * Same search order as checkAncestor(), but cached in parentFrame. When the cache is set no
     * step runs and isJInternalFrame keeps its earlier value, so a removed panel keeps returning
     * the old window until parentFrame is cleared.
     */
    private Component getAncestor() {

        log.Debug("36: Getting ancestor.");

        if (parentFrame == null) {
            
            log.Debug("37: Getting ancestor: testing JDialog.");

            parentFrame = SwingUtilities.getAncestorOfClass(JDialog.class, this);
            
            isJInternalFrame = 0;
        }

        if (parentFrame == null) {
            
            log.Debug("38: Getting ancestor: testing Applet.");

            parentFrame = SwingUtilities.getAncestorOfClass(Applet.class, this);
            
            isJInternalFrame = 0;
        }

        if (parentFrame == null) {
            
            log.Debug("39: Getting ancestor: testing JInternalFrame.");

            parentFrame = SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
            
            isJInternalFrame = 1;
        }        
        

        if (parentFrame == null) {

            log.Debug("40: Getting ancestor: testing JFrame.");

            parentFrame = SwingUtilities.getAncestorOfClass(JFrame.class, this);
            
            isJInternalFrame = 0;
        }
        
        if (parentFrame == null) {

            log.Debug("41: Getting ancestor: testing Frame.");

            parentFrame = SwingUtilities.getAncestorOfClass(Frame.class, this);
            
            isJInternalFrame = 0;
        }

        if (parentFrame != null) {

            log.Debug("42: Getting ancestor: not null selected:" + parentFrame.getClass().getName());
        }

        return parentFrame;
    }

    /**
     * Finalization only sets disposing, so later hierarchy, resize and Close() paths skip their
     * .NET work; it releases nothing itself.
     */
    @Override
    public void finalize() throws Throwable
    {
        disposing = true;
        log.Debug("43: *********** Finalized ***********.");
    	super.finalize();
    }
    
    // Reads the native window handle (hwnd) from the Windows AWT peer; -1 if unavailable.
    private static long getHandle(final Component c) {

		try {
		
			// Only the Windows peer class has this field. On other toolkits, or when reflection
			// fails, the catch prints the error and returns -1.
			Class<?> cl = Class.forName("sun.awt.windows.WComponentPeer");
			Field f = cl.getDeclaredField("hwnd");
			f.setAccessible(true);
			ComponentPeer cp = c.getPeer();
		
			// No peer means the panel has no native window yet, as before it is added to a
			// displayable container.
			if (cp == null) {
				return -1;
			}
		
			return f.getLong(cp);
		
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Parent window native handle cannot be retrieved.");
			return -1;
		}
	}

    /**
     * Package-visible counter for the FX repositioning limit in resize(), never reset in this
     * class.
     */
    int fxRepositionCount = 0;

    /**
     * Starts a daemon thread that, every 3 ms, queues the EventsPump on the AWT event thread
     * unless the pump still reports processing. It sets the flag first, so no second runnable is
     * queued while the flag stays true. It loops while any container is open or none has been
     * created yet: {a:false, b:true} keeps it running, while {a:true, b:true}, or an empty map
     * after firstCreated, stops it.
     */
    private static void PumpWinFormsEventsWithPause(){

        log.Debug(".NET Message pump starts ********* START");

        final EventsPump pump = new EventsPump();	    
        
        final Thread th = new Thread(
                new Runnable() {
                    public void run() {
                        pumpEventsRunning = true;	                
                        while (!all(instances.values()) || !firstCreated) {
                            try {Thread.sleep(3);} catch (InterruptedException e1) {
                            e1.printStackTrace();}	                    
                            if (!pump.getProcessing()) {
                                pump.setProcessing(true);
                                java.awt.EventQueue.invokeLater(pump);
                            }
                        }
                        pumpEventsRunning = false;
                        log.Debug(".NET Message pump stopes ********* STOP");
                    }
                }
                );
        // Daemon, so this loop never keeps the JVM alive on its own.
        th.setDaemon(true);
        th.start();
    }

    /**
     * True for an empty collection. It walks a copy, which a synchronized collection makes under
     * its lock.
     */
    private static boolean all(Collection<Boolean > list)
    {
        for(boolean b : list.toArray(new Boolean[0])) if(!b) return false;
        return true;
    }

    /**
     * Only tries to load JFXPanel through the given loader. True means the class is reachable, not
     * that a JavaFX scene exists.
     */
    private static boolean IsJavaFxEnv(ClassLoader classLoader)
    {
        boolean isJavaFxAvailable;

        try {

            classLoader.loadClass("javafx.embed.swing.JFXPanel");

            isJavaFxAvailable = true;
        }
        catch (ClassNotFoundException e) {

            isJavaFxAvailable = false;
        }

        return isJavaFxAvailable;
    }
    
    /**
     * Closes every tracked container, iterating a copy because Close() writes to the map, then
     * empties the map. An empty map lets the pump loop end and makes the next constructor start a
     * new pump.
     */
    public static void dispose() {
        for(NControlContainer ncc : new ArrayList<NControlContainer>(instances.keySet())) {
            ncc.Close();
        }

        instances.clear();
    }
}
