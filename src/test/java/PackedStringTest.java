import static org.junit.Assert.*;

import org.junit.Test;

public class PackedStringTest
{
	@Test
	public void substituteFillsPlaceholdersAndUnescapesBackslash()
	{
		// a two-byte string, as /hdr's are, filled with one-byte ones
		String t = "\\1 has \\0 \\\\ ok";
		PackedString template = new PackedString(t.toCharArray(), 0, t.length());
		PackedString r = template.substitute(new PackedString[] { new PackedString("5"), new PackedString("Ann") });
		assertEquals("Ann has 5 \\ ok", r.toString());
		assertEquals(14, r.getLength());
	}

	@Test
	public void builtFromARangeOfCharsOrAStringOutsideTheOneByteCodes()
	{
		assertEquals("ab", new PackedString("xab".toCharArray(), 1, 2).toString());
		// one byte per character: what the code page lacks becomes '?'
		assertEquals("5 ?", new PackedString("5 \u20AC").toString());
	}

	@Test
	public void appendGrowsPastTheInitialSize()
	{
		PackedString s = new PackedString(3, 1);
		s.append("abcd").append(new PackedString("ef"));
		assertEquals("abcdef", s.toString());
	}
}
