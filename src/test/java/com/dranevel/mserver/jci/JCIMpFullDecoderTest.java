/*
 * Feeds JCIMpFullDecoder.parse one message per call and checks the code it returns and the fields
 * it sets. The first character picks the message kind. The player list, handlers and history
 * entries carry over between calls, so each test starts from a new decoder and relies on the order
 * of its calls.
 */
package com.dranevel.mserver.jci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class JCIMpFullDecoderTest {

	/**
	 * Builds the expected Vector, since Vector.equals compares elements in order.
	 */
	private static Vector list(String[] words) {
		Vector v = new Vector();
		for (int i = 0; i < words.length; i++)
			v.addElement(words[i]);
		return v;
	}

	@Test
	public void playerListAddsAndRemovesNames() {
		JCIMpFullDecoder d = new JCIMpFullDecoder();
		// before any 'P' the list is not created
		assertEquals(3, d.parse("+early"));
		assertNull(d.items);
		// Empty names between commas are dropped, so "ann,,bob," yields two names.
		assertEquals(1, d.parse("Pann,,bob,"));
		assertEquals(list(new String[] { "ann", "bob" }), d.items);
		assertEquals(3, d.parse("+cid"));
		assertEquals("cid", d.getName());
		// Removing ann keeps the order of the rest, with cid appended last.
		assertEquals(4, d.parse("-ann"));
		assertEquals("ann", d.getName());
		assertEquals(list(new String[] { "bob", "cid" }), d.items);
		// 'G' fills groups, not the player list.
		assertEquals(14, d.parse("Groom1,room2"));
		assertEquals(list(new String[] { "room1", "room2" }), d.groups);
	}

	@Test
	public void messageTagsSetNameValueAndExtra() {
		JCIMpFullDecoder d = new JCIMpFullDecoder();
		// The name ends at the first colon, and the value keeps any later colons.
		assertEquals(2, d.parse("Mbob:hi:there"));
		assertEquals("bob", d.getName());
		assertEquals("hi:there", d.getValue());
		assertEquals(2, d.parse("M:v"));
		assertEquals("", d.getName());
		assertEquals("v", d.getValue());
		assertEquals(-1, d.parse("Mnocolon"));
		// The text after the first comma becomes the extra field.
		assertEquals(7, d.parse(">ann,CXQ1,x"));
		assertEquals("ann", d.getName());
		assertEquals("CXQ1,x", d.getExtra());
		assertEquals(12, d.parse("!cid,ignored"));
		assertEquals("cid", d.getName());
		assertEquals(11, d.parse("?dan,a,b"));
		assertEquals("dan", d.getName());
		assertEquals("a,b", d.data);
		assertEquals(13, d.parse("Xeve"));
		assertEquals("eve", d.getName());
		assertEquals(5, d.parse("S"));
		assertEquals(6, d.parse("D"));
		assertEquals(9, d.parse("R42"));
		assertEquals(42, d.getCount());
	}

	@Test
	public void subscriptionsAreAddedAndRemoved() {
		JCIMpFullDecoder d = new JCIMpFullDecoder();
		// Each id maps to a Vector of the code, 5 for 's' or 6 for 'd', and the name list.
		assertEquals(10, d.parse("s3:a,b"));
		assertEquals(10, d.parse("d4:c"));
		Hashtable h = d.getHandlers();
		Vector s = (Vector) h.get(new Integer(3));
		assertEquals(new Integer(5), s.elementAt(0));
		assertEquals(list(new String[] { "a", "b" }), s.elementAt(1));
		Vector t = (Vector) h.get(new Integer(4));
		assertEquals(new Integer(6), t.elementAt(0));
		assertEquals(list(new String[] { "c" }), t.elementAt(1));
		// An 's' with no names removes that id.
		assertEquals(10, d.parse("s3:"));
		assertFalse(h.containsKey(new Integer(3)));
		assertEquals(1, h.size());
	}

	@Test
	public void historyEntriesListSingleDuplicateRemoveAndReset() {
		JCIMpFullDecoder d = new JCIMpFullDecoder();
		// A single name without a comma returns 17, and a list returns 15.
		assertEquals(17, d.parse("ya"));
		assertEquals(list(new String[] { "a" }), d.getEntries());
		assertEquals(15, d.parse("yb,c"));
		assertEquals(list(new String[] { "b", "c" }), d.getEntries());
		assertEquals(17, d.parse("yd"));
		assertEquals("d", d.getName());
		// Sending "d" a second time returns 15, and d appears only once in the entries.
		assertEquals(15, d.parse("yd"));
		assertEquals(list(new String[] { "b", "c", "d" }), d.getEntries());
		assertEquals(16, d.parse("Yc"));
		assertEquals("c", d.getName());
		assertEquals(list(new String[] { "b", "d" }), d.getEntries());
		// 'L' sets the names and clears the history entries.
		assertEquals(8, d.parse("Lx,y"));
		assertEquals(list(new String[] { "x", "y" }), d.getNames());
		assertNull(d.getEntries());
		// a removal with no entries is still parsed
		assertEquals(16, d.parse("Yb"));
		assertEquals("b", d.getName());
	}

	@Test
	public void unknownAndEmptyMessagesGiveMinusOne() {
		JCIMpFullDecoder d = new JCIMpFullDecoder();
		// An empty message, or an unknown first character, gives -1.
		assertEquals(-1, d.parse(""));
		assertEquals(-1, d.parse("W"));
		assertEquals(-1, d.parse("Zzz"));
	}
}
