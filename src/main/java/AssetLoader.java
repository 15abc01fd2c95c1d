/*
 * Finds game assets by name, either as plain files among the application's resources or packed
 * inside catalog files listed in the text index /flen.txt; it also stores byte arrays in record
 * stores and packs integers into bytes. init must run first: it reads the index into indexText,
 * then parseIndex reads each catalog's header into resourceNames and entryInfo. lookupValue and
 * findEntry search that state to get a resource's size. When a name is not a plain resource,
 * openStream falls back to openStreamAtOffset, which skips to the entry inside its catalog.
 * loadImage, loadBytes and loadResource build on these to return decoded images or raw bytes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

class AssetLoader
{
    /**
     * Resource paths of the catalogs named in the index, in index order; entryInfo uses the same
     * positions.
     */
    private static String[] resourceNames;
    /**
     * Per catalog, the table read from its header as pairs: a name hash at each even slot and that
     * entry's byte size at the next odd slot; null when the header lacks the 'D!' mark.
     */
    private static int[][] entryInfo;
    private static MIDlet midlet;
    /**
     * Whole contents of the index; stays empty if the index cannot be read, which makes every
     * line-by-line search stop after one step.
     */
    private static String indexText = "";
    /**
     * Six bytes hold one catalog table record (a 4-byte hash plus a 2-byte size) or the 4-byte
     * catalog header.
     */
    private static byte[] scratch;

    public static void init(MIDlet app)
    {
        midlet = app;
        scratch = new byte[6];
        loadIndex();
        parseIndex();
    }

    public static int lookupValue(String name)
    {
        // Scans the index line by line; each line is a name, a space and a decimal number.
        int pos = 0;
        do
        {
            int spaceIndex = indexText.indexOf(' ', pos);
            // Compares the name case-insensitively with the whole text before the space. The loop
            // ends once no '\n' remains, since indexOf then returns -1 and pos becomes 0.
            if (spaceIndex > 0 && name.length() == spaceIndex - pos && name.regionMatches(true, 0, indexText, pos, spaceIndex - pos))
            {
                int valueStart = spaceIndex + 1;
                // The value excludes the character just before '\n', so index lines carry one
                // extra character before the newline, such as the '\r' of a CRLF ending.
                int valueEnd = indexText.indexOf('\n', valueStart) - 1;
                return Integer.parseInt(indexText.substring(valueStart, valueEnd));
            }
            pos = indexText.indexOf('\n', pos) + 1;
        }
        while (pos > 0);
        // A name not listed in the index falls back to the catalogs, where the odd slot after the
        // matching hash holds the entry's byte size; -1 means unknown.
        int index = findEntry(name);
        if (index >= 0)
	       return entryInfo[index >> 16][(index & 0xffff) + 1];
        else
	       return -1;
    }

    public static Image loadImage(String name)
    {
        Image image = null;
        try
        {
            // Tries a plain resource first; any failure, including a missing file, falls through
            // to the catalog path below.
            image = Image.createImage(name);
            System.gc();
        }
        catch (Exception e)
        {
            // A size of zero or -1 leaves the result null.
            int size = lookupValue(name);
            if (size > 0)
            {
                byte[] bytes = loadBytes(name, size);
                if (bytes != null)
                {
                    image = Image.createImage(bytes, 0, size);
                    System.gc();
                }
            }
        }
        return image;
    }

    public static byte[] loadBytes(String name, int size)
    {
        byte[] buffer = null;
        // The stream is either a plain resource or a catalog stream already positioned at the
        // entry's first byte.
        InputStream resource = openStream(name);
        if (resource != null)
        {
            // The buffer length comes from the caller; if the stream ends early, readFully stops
            // quietly and the tail stays zero.
            buffer = new byte[size];
            readFully(resource, buffer, 0, size);
            closeStream(resource);
        }
        return buffer;
    }

    public static byte[] loadResource(String name)
    {
        byte[] buffer = null;
        int size = lookupValue(name);
        if (size > 0)
            buffer = loadBytes(name, size);
        return buffer;
    }

    public static byte[] readRecord(String name)
    {
        RecordStore rs = null;
        byte[] b = null;
        try
        {
            // Passing false means a missing store throws, and null is returned instead of an empty
            // store being created.
            rs = RecordStore.openRecordStore(name, false);
            System.gc();
            // Reads only the first record the enumeration yields; writeRecord leaves exactly one
            // record per store.
            b = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        }
        catch (Exception re) {}
        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e) {}
        }
        return b;
    }

    public static boolean writeRecord(String name, byte[] b, int size)
    {
        RecordStore rs = null;
        boolean ok = true;
        try
        {
            // Deleting first leaves the new store with just the one record added below; when no
            // store exists this throws, and the error is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {}
        try
        {
            rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(b, 0, size);
        }
        catch (Exception e)
        {
            ok = false;
        }
        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
                ok = false;
            }
        }
        return ok;
    }

    private static void loadIndex()
    {
        try
        {
            // Any failure here, including a missing file (a null stream), is swallowed and leaves
            // indexText empty.
            InputStream is = midlet.getClass().getResourceAsStream("/" + "flen.txt");
            int c;
            int i = 0;
            int size = 256;
            StringBuffer sb = new StringBuffer(size);
            while ((c = is.read()) >= 0)
            {
                if (i > size)
                {
                    size += 64;
                    sb.ensureCapacity(size);
                }
                // Each byte becomes one char, so the index is read as single-byte text.
                sb.append((char)c);
                i++;
            }
            indexText = sb.toString();
            is.close();
        }
        catch (Exception e) {}
        System.gc();
    }

    private static void readFully(InputStream istream, byte[] buffer, int offset, int count)
    {
        try
        {
            int nread;
            // Reads until count bytes are in place or the stream returns -1; errors end the loop
            // silently.
            while (count > 0 && (nread = istream.read(buffer, offset, count)) >= 0)
            {
                offset += nread;
                count -= nread;
            }
        }
        catch (Exception e) {}
    }

    private static InputStream openStream(String name)
    {
        InputStream is = null;
        try
        {
            is = midlet.getClass().getResourceAsStream(name);
        }
        catch (Exception e) {}
        if (is == null)
        {
            is = openStreamAtOffset(name);
        }
        return is;
    }

    private static void closeStream(InputStream istream)
    {
        try
        {
            istream.close();
        }
        catch (Exception e) {}
    }

    private static void parseIndex()
    {
        String ext = ".cat";
        // Pass 0 counts the index lines whose name ends in ".cat" and sizes the arrays; pass 1
        // walks the same lines again and fills them at the same positions.
        for (int pass = 0; pass < 2; pass++)
        {
            int index = 0;
            int spaceIndex;
            int pos = 0;
            do
            {
                spaceIndex = indexText.indexOf(' ', pos);
                // Checks the four characters before the space; a name shorter than four gives a
                // negative offset, for which regionMatches returns false.
                if (spaceIndex > 0 && ext.regionMatches(true, 0, indexText, spaceIndex - 4, 4))
                {
                    if (pass == 1)
                    {
                        String file;
                        file = resourceNames[index] = indexText.substring(pos, spaceIndex);
                        try
                        {
                            InputStream resource = midlet.getClass().getResourceAsStream(file);
                            readFully(resource, scratch, 0, 4);
                            if (scratch[0] == (byte)'D' && scratch[1] == (byte)'!')
                            {
                                // The header is 'D', '!' and a little-endian 16-bit entry count.
                                // For example, count bytes 03 00 give 3 entries and a 6-int table.
                                entryInfo[index] = new int[2 * ((scratch[2] & 0xff) | (scratch[3] & 0xff) << 8)];
                                // Each entry fills two table slots.
                                for (int i = 0; i < entryInfo[index].length / 2; i++)
                                {
                                    readFully(resource, scratch, 0, 6);
                                    // Each 6-byte record holds a little-endian 32-bit name hash
                                    // followed by a little-endian 16-bit size.
                                    entryInfo[index][i * 2 + 0] = (scratch[0] & 0xff) << 0 | (scratch[1] & 0xff) << 8 | (scratch[2] & 0xff) << 16 | (scratch[3] & 0xff) << 24;
                                    entryInfo[index][i * 2 + 1] = (scratch[4] & 0xff) << 0 | (scratch[5] & 0xff) << 8;
                                }
                            }
                            resource.close();
                        }
                        catch (Exception e) {}
                    }
                    // index counts catalog lines in both passes, so pass 1 writes to the slots
                    // that pass 0 allocated.
                    index++;
                }
                pos = indexText.indexOf('\n', pos) + 1;
            }
            while (pos > 0);
            if (pass == 0)
            {
                resourceNames = new String[index];
                entryInfo = new int[index][];
            }
        }
    }

    private static InputStream openStreamAtOffset(String name)
    {
        InputStream is = null;
        int index = findEntry(name);
        if (index >= 0)
        {
            int slot = index & 0xffff;
            int catalog = index >> 16;
            int skip;
            int nskip;
            try
            {
                is = midlet.getClass().getResourceAsStream(resourceNames[catalog]);
                // Entry data begins after the 4-byte header and the table of 6 bytes per entry;
                // length*3 equals (length/2)*6. The sizes of all earlier entries are then added.
                // Example: a 3-entry catalog (length 6) and slot 4 give 4 + 18 + size0 + size1.
                skip = 4 + entryInfo[catalog].length * 3;
                for (int i = 0; i < slot; i += 2)
                    skip += entryInfo[catalog][i + 1];
                // skip may skip fewer bytes than asked, so the call repeats until the remainder
                // reaches zero.
                while (skip > 0 && (nskip = (int)is.skip(skip)) >= 0)
                    skip -= nskip;
            }
            catch (Exception e) {}
        }
        return is;
    }

    private static int findEntry(String name)
    {
        // The hash starts at 5381 and, for each character, multiplies by 33 and adds that
        // character, with int overflow wrapping. The first character is skipped, so "/a" and "xa"
        // hash alike. Example: "/a" gives 5381*33+97 = 177670.
        int hash = 5381;
        for (int i = 1; i < name.length(); i++)
        {
            hash = hash * 33 + name.charAt(i);
        }
        for (int f = 0; f < entryInfo.length; f++)
        {
            // A catalog without the header has no table and lists nothing.
            for (int i = 0; entryInfo[f] != null && i < entryInfo[f].length; i += 2)
            {
                if (entryInfo[f][i + 0] == hash)
                {
                    // Packs the catalog number into the high 16 bits and the even table slot into
                    // the low 16; the first match in catalog order wins.
                    return (f << 16) | i;
                }
            }
        }
        return -1;
    }

    /**
     * Big-endian, unlike the little-endian catalog tables parsed above.
     */
    public static int readInt(byte[] b, int o)
    {
        return ((b[o + 0] & 0xff) << 24) |
               ((b[o + 1] & 0xff) << 16) |
               ((b[o + 2] & 0xff) << 8) |
               ((b[o + 3] & 0xff) << 0);
    }

    public static void writeInt(byte[] b, int o, int n)
    {
        b[o + 0] = (byte)((n >> 24) & 0xff);
        b[o + 1] = (byte)((n >> 16) & 0xff);
        b[o + 2] = (byte)((n >> 8) & 0xff);
        b[o + 3] = (byte)((n >> 0) & 0xff);
    }

    /**
     * littleEndian picks the byte order; the 16-bit result is signed, so raw values from 0x8000 up
     * come back negative.
     */
    public static short readShort(byte[] b, int o, boolean littleEndian)
    {
        return littleEndian ?
               (short)(((b[o + 1] & 0xff) << 8) | ((b[o + 0] & 0xff) << 0)) :
               (short)(((b[o + 0] & 0xff) << 8) | ((b[o + 1] & 0xff) << 0));
    }

    /**
     * Writes big-endian only, matching readShort with littleEndian false.
     */
    public static void writeShort(byte[] b, int o, short n)
    {
        b[o + 0] = (byte)((n >> 8) & 0xff);
        b[o + 1] = (byte)((n >> 0) & 0xff);
    }
}
