package com.dranevel.mserver.jci;

import java.util.Vector;

/**
 * Decode Mserver Produce messages
 */
public class JCIMpDecoder {

	protected String value, name, extra;
	// items holds the last posted list
	protected Vector items;

	protected final Vector splitList(String msg) {
		StringBuffer sb = new StringBuffer();
		// The appended comma flushes the last word like any other, so "a,b" yields [a, b].
		msg = msg + ",";
		Vector target = new Vector();
		for (int i = 0; i < msg.length(); i++) {
			char c = msg.charAt(i);
			// Empty words are dropped, so ",," or an empty string give an empty vector.
			if (c == ',') {
				// store word into vector
				if (sb.length() > 0) {
					target.addElement(sb.toString());
				}
				sb.setLength(0);
			} else
				sb.append(c);
		}
		return target;
	}

	/**
	 * Parse Mserver produce message
	 * @param msg raw message, first character is the message tag
	 * @return message type code, or -1 if the message is not recognised
	 */
	public int parse(String msg) {
		if (msg.length() == 0) // Protocol error
			return -1;
		int tag = msg.charAt(0);
		switch (tag) {
		// 'W' is recognised but reported as -1, the same as an unknown tag.
		case 'W':
			return -1;
		case 'P':
			items = splitList(msg.substring(1));
			return 1;
		case 'M':
			// A message without ':' is rejected; "M:v" is accepted with an empty name.
			int ix = msg.indexOf(':');
			if (ix <= 0)
				return -1;
			name = msg.substring(1, ix);
			value = msg.substring(ix + 1);
			return 2;
		case '+':
			name = msg.substring(1);
			// Additions and removals only touch the list once a 'P' message has created it.
			if (items != null)
				items.addElement(name);
			return 3;
		case '-':
			name = msg.substring(1);
			if (items != null)
				items.removeElement(name);
			return 4;
		case 'S':
			return 5;
		case 'D':
			return 6;
		case '>':
			name = msg.substring(1, msg.indexOf(','));
			extra = msg.substring(msg.indexOf(',') + 1);
			return 7;
		default:
			return -1;
		}
	}

	public final String getName() {
		return this.name;
	}

	public final String getValue() {
		return this.value;
	}

	public final String getExtra() {
		return this.extra;
	}
}
