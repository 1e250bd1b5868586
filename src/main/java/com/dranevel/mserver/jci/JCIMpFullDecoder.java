package com.dranevel.mserver.jci;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Mserver Produce decoder
 */
public class JCIMpFullDecoder extends JCIMpDecoder {
	protected Hashtable handlers = new Hashtable();
	protected Vector groups, entries, names;
	protected String data;
	protected int count;

	/**
	 * Parse message according to Mserver Produce protocol
	 * @return message type code, or -1 if the message is not recognised
	 */
	public final int parse(String msg) {
		// Base tags are tried first and only a -1 falls through, so tags handled there cannot be
		// redefined here.
		int type = super.parse(msg);
		if (type != -1)
			return type;
		if (msg.length() == 0) // Protocol error
			return -1;
		int tag = msg.charAt(0);
		// Tags not listed below leave -1.
		type = -1;
		switch (tag) {
		case 'R':
			count = Integer.parseInt(msg.substring(1));
			type = 9;
			break;
		case 'd':
		case 's':
			type = 10;
			int i = msg.indexOf(":");
			int subs = Integer.parseInt(msg.substring(1, i));
			Vector handler = new Vector();
			// The handler entry is [5 for 's' or 6 for 'd', word list], keyed by subscription
			// number; "s3:a,b" stores 3 -> [5, [a, b]].
			handler.addElement(new Integer(tag == 's' ? 5 : 6));
			Vector words = splitList(msg.substring(msg.indexOf(":") + 1));
			// An empty list, as in "s3:", removes the subscription instead.
			if (words.size() > 0) {
				handler.addElement(words);
				handlers.put(new Integer(subs), handler);
			} else
				handlers.remove(new Integer(subs));
			break;
		case '!':
			type = 12;
			int j = msg.indexOf(',');
			name = msg.substring(1, j);
			break;
		case '?':
			type = 11;
			j = msg.indexOf(',');
			name = msg.substring(1, j);
			data = msg.substring(msg.indexOf(',') + 1);
			break;
		case 'G':
			groups = splitList(msg.substring(1));
			type = 14;
			break;
		case 'L':
			names = splitList(msg.substring(1));
			// A new name list discards the history entries received so far.
			entries = null;
			type = 8;
			break;
		case 'y': {
			int comma = msg.indexOf(",");
			// A comma means a whole history list replacing the current one; otherwise a single
			// entry is added.
			if (comma != -1) { // History entries list
				entries = splitList(msg.substring(1));
				type = 15;
				break;
			} else {
				if (entries == null)
					entries = new Vector();
				name = msg.substring(1);
				// Duplicates are not added and report 15 instead of 17.
				if (entries.indexOf(name) < 0) {
					entries.addElement(name);
					type =  17;
					break;
				} else
					type = 15;
			}
			break;
		}
		case 'Y': {
			type = 16;
			name = msg.substring(1);
			// Before any history entry, or after a name list, there are no entries to remove from.
			if (entries != null)
				entries.removeElement(name);
			break;
		}
		case 'X':
			type = 13;
			name = msg.substring(1);
			break;
		}
		return type;
	}
	
	/**
	 * Get the names from the last list message
	 * @return Vector containing the names, or {@code null} if none were received
	 */
	public final Vector getNames() {
		return names;
	}
	
	/**
	 * Get history entries
	 * @return Vector containing history entries, or {@code null} if none were received
	 */
	public final Vector getEntries() {
		return entries;
	}
	
	/**
	 * Get number of records
	 * @return record count, 0 otherwise.
	 */
	public final int getCount() {
		return count;
	}
	
	/**
	 * Get subscription handlers
	 * @return hash table with current handlers assigned
	 */
	public final Hashtable getHandlers() {
		return handlers;
	}
}
