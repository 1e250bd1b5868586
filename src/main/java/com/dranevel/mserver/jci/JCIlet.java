package com.dranevel.mserver.jci;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base MIDlet that shows a license screen instead of starting.
 */
public abstract class JCIlet extends MIDlet {
	public String appName; // To be assigned in derived midlet
	private String drmLicense = getAppProperty("Mserver-DRM-License"); // Mserver-DRM-License application property
	public JCI jci = new JCI(this);
	
	protected JCIlet() {
	}
	
	protected final void startApp() throws MIDletStateChangeException {
		try {
			// Checked first, so a missing name fails startup without showing the license screen.
			if(appName == null)
				throw new MIDletStateChangeException("appName == null");
			// This always throws, so startup never completes and only the license screen remains.
			destroyApp("No license");
		}
		catch(Exception e) { // rethrow as a state change failure
			throw new MIDletStateChangeException(e.getMessage());
		}
	}

	/**
	 * Does nothing, so exit() amounts to notifyDestroyed().
	 */
	protected final void destroyApp(boolean uncon) throws MIDletStateChangeException {
	}

	public final void exit() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch(MIDletStateChangeException e) {}
	}
	
	private void destroyApp(String str) throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(new JCIletScreen(this, this, str));
		throw new MIDletStateChangeException(str);
	}

}
