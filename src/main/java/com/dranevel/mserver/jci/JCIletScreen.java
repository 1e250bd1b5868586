/*
 * License form that shows a message with one EXIT command, built when JCIlet refuses to start;
 * choosing EXIT calls the midlet's exit, which destroys it.
 */
package com.dranevel.mserver.jci;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

class JCIletScreen extends Form implements CommandListener {
	private final JCIlet self;
	private JCIlet midlet;

	JCIletScreen(JCIlet self, JCIlet m, String errorMsg) {
		super("License");
		this.self = self;
		midlet = m;
		append(new StringItem("", errorMsg));
		addCommand(new Command("EXIT", Command.EXIT, 1));
		setCommandListener(this);
	}
	
	/**
	 * Any command ends the midlet without checking c, since EXIT is the only command added.
	 */
	public final void commandAction(Command c, Displayable d) {
		midlet.exit();
	}
}
