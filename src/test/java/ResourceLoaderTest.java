/*
 * Builds a resource folder once per class (an index file, a plain file and a catalog packing two
 * files) and passes it to ResourceLoader.init. The tests then check index lookups, catalog reads
 * by name hash, null for unlisted names and a record round trip.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceLoaderTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Skips index 0, the leading '/', starts at 5381 and multiplies by 33 per character; int
	 * overflow wraps.
	 */
	static int hash(String name)
	{
		int k = 5381;
		for (int i = 1; i < name.length(); i++)
			k = k * 33 + name.charAt(i);
		return k;
	}

	@BeforeClass
	public static void files() throws Exception
	{
		File dir = tmp.getRoot();
		// a catalog holding /a.bin (3 bytes) then /b.bin (2 bytes)
		byte[] cat = { 'D', '!', 2, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 2, 0, 10, 11, 12, 20, 21 };
		int[] h = { hash("/a.bin"), hash("/b.bin") };
		// Fills each entry's 6-byte slot at 4 + 6e with its hash, low byte first; the 2-byte sizes
		// 3 and 2 follow, then both files' bytes in entry order.
		for (int e = 0; e < 2; e++)
			for (int i = 0; i < 4; i++)
				cat[4 + e * 6 + i] = (byte) (h[e] >> (8 * i));
		Emulator.write(dir, "pack.cat", cat);
		Emulator.write(dir, "Data.bin", new byte[] { 1, 2, 3, 4 });
		// the index also lists a catalog that is not there
		Emulator.write(dir, "flen.txt", "/data.bin 4\r\n/pack.cat 21\r\n/gone.cat 10\r\n".getBytes("ISO-8859-1"));
		ResourceLoader.init(Emulator.reading(dir));
	}

	@Test
	public void indexLookupIgnoresCaseAndMatchesTheWholeName()
	{
		assertEquals(4, ResourceLoader.lookupInt("/DATA.BIN"));
		assertEquals(-1, ResourceLoader.lookupInt("/data.bin.more"));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ResourceLoader.loadBytes("/Data.bin"));
	}

	@Test
	public void catalogEntriesAreFoundByNameHash()
	{
		assertArrayEquals(new byte[] { 20, 21 }, ResourceLoader.loadBytes("/b.bin"));
		assertArrayEquals(new byte[] { 10, 11, 12 }, ResourceLoader.loadBytes("/a.bin"));
	}

	@Test
	public void fileListedNowhereGivesNull()
	{
		assertNull(ResourceLoader.loadBytes("/none.bin"));
	}

	@Test
	public void recordIsSavedAndReadBack()
	{
		assertNull(ResourceLoader.loadRecord("BBF"));
		// Saving "BBF" twice leaves only the second contents.
		assertTrue(ResourceLoader.saveRecord("BBF", new byte[] { 7, 8, 9 }, 2));
		assertTrue(ResourceLoader.saveRecord("BBF", new byte[] { 5, 6, 9 }, 3));
		assertArrayEquals(new byte[] { 5, 6, 9 }, ResourceLoader.loadRecord("BBF"));
	}
}
