/*
 * Checks JCI.encode on fixed inputs: ASCII letters and digits pass unchanged, a space becomes '+',
 * and every other character is percent-encoded.
 */
package com.dranevel.mserver.jci;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JCIEncodeTest {

	@Test
	public void lettersAndDigitsAreKeptSpaceIsPlus() {
		assertEquals("azAZ09", JCI.encode("azAZ09"));
		assertEquals("a+b+", JCI.encode("a b "));
		assertEquals("", JCI.encode(""));
	}

	@Test
	public void otherAsciiIsPercentEncoded() {
		// Even '-', '.', '_' and '~' become %XX, in upper-case hex.
		assertEquals("%2D%2E%5F%7E%2F%26%3D%25%2B%0A", JCI.encode("-._~/&=%+\n"));
	}

	@Test
	public void nonAsciiIsPercentEncodedUtf8() {
		assertEquals("caf%C3%A9", JCI.encode("caf\u00e9"));
		// U+20AC and U+FFFF each encode as three UTF-8 bytes.
		assertEquals("%E2%82%AC%EF%BF%BF", JCI.encode("\u20ac\uffff"));
	}
}
