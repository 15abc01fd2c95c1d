import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Resource loading class
 * - loading from the jar and from packed catalog files
 * - loading and saving record stores
 * - reading and writing binary data
 */
final class ResourceLoader
{
	/**
	 * Build resource catalogs at startup
	 */
	public static void init( MIDlet midlet )
	{
		ResourceLoader.midlet = midlet;
		readBuffer = new byte[ 6 ];

		// read table of contents
		try
		{
			InputStream inStream = ResourceLoader.midlet.getClass().getResourceAsStream( ResourceLoader.resourceDescFile );
			int bytesRead = 0;
			int bytesBuffer = 256;
			int b;
			StringBuffer sb = new StringBuffer( 256 );
			while ( (b=inStream.read()) >= 0 )
			{
				if ( bytesRead > bytesBuffer )
					sb.ensureCapacity( ( bytesBuffer += 64 ) );
				sb.append( (char)b );
				bytesRead++;
			}
			resourceInfo = sb.toString();
			inStream.close();
		}
		catch ( Exception ignored )
		{
		}
		// build resource tables
		loadTable();
	}

	/**
	 * Integer lookup wrapper
	 */
	public static int lookupInt( String id )
	{
		int i;
		int j = 0;

		// check resourceInfo
		do
		{
			i = resourceInfo.indexOf( ' ', j );
			if ( i > 0 && id.length() == i - j && id.regionMatches( true, 0, resourceInfo, j, i - j ) )
			{
				j = i+1;
				i = resourceInfo.indexOf( '\n', j ) - 1;
				return Integer.parseInt( resourceInfo.substring( j, i) );
			}
		}
		while ( ( j = resourceInfo.indexOf( '\n', j )+1 ) > 0 );
		// check catalog resources
		if ( ( i = findEntry( id ) ) >= 0 )
		{
			return entryInfo[ i >> 16] [ ( i & 0xffff ) + 1];
		}

		return -1;
	}

	// load an image directly, or from a catalog if that fails
	public static Image loadImage( String name)
	{
		Image image = null;

		try
		{
			// load as PNG (raster data)
			image = Image.createImage( name);
		}
		catch ( Exception e)
		{
			int size;

			// try to load in table
			if (( size = lookupInt( name)) > 0)
			{
				byte[] bytes = readResource( name, size);
				if ( bytes != null)
					image = Image.createImage( bytes, 0, size);
			}
		}

		return image;
	}

	private static byte[] readResource( String name, int size)
	{
		byte[] b = null;

		InputStream strm = openResource(name);
		if (strm != null)
		{
			b = new byte[ size];
			ResourceLoader.readFully( strm, b, 0, size);
			try
			{
				strm.close();
			}
			catch( Exception ignored ) {}
		}
		return b;
	}

	public static byte[] loadBytes( String name)
	{
		int size;

		if ( (size = lookupInt( name) ) > 0 )
			return readResource( name, size );

		return null;
	}

	/**
	 * Reads the first record of the named record store; null on failure
	 */
	public static byte[] loadRecord( String name)
	{
		byte[] b = null;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore( name, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			b = rs.getRecord( re.nextRecordId());
		}
		catch ( Exception e)
		{
		}
		if ( rs != null)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch ( Exception ex)
			{
			}
		}
		return b;
	}

	/**
	 * Replaces the named record store with one holding the data; false on failure
	 */
	public static boolean saveRecord( String name, byte[] data, int dataSize)
	{
		RecordStore rs = null;
		boolean succeed = true;

		// delete any existing record store before trying to save the new one
		try
		{
			RecordStore.deleteRecordStore( name);
		}
		catch ( Exception e)
		{
		}

		try
		{
			rs = RecordStore.openRecordStore( name, true);
            rs.addRecord( data, 0, dataSize);
		}
		catch ( Exception e)
		{
			succeed = false;
		}
		if ( rs != null)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch ( Exception e)
			{
				succeed = false;
			}
		}
		return succeed;
	}

	private static void readFully( InputStream inStream, byte[] buffer, int offset, int length)
	{
		try
		{
			int k;

			while ( length > 0 && ( k = inStream.read( buffer, offset, length)) >= 0)
			{
				offset += k;
				length -= k;
			}
		}
		catch( Exception ignored ) {}
	}

	private static InputStream openResource( String name )
	{
		InputStream inStream = null;
		// check if it's a file and access it
		try
		{
			inStream = midlet.getClass().getResourceAsStream( name);
		}
		catch( Exception ignored ) {}

		if ( inStream == null )
		{
			inStream = openPackedResource( name );
		}
		return inStream;
	}

	// first pass counts the catalogs listed in resourceInfo, second pass reads their entry tables
	private static void loadTable()
	{
		final String initExt = ".cat";

		for ( int pass = 0; pass < 2; pass++ )
		{
			int i;
			int j = 0;
			int index = 0;
			do
			{
				i = resourceInfo.indexOf( ' ', j );
				if ( i > 0 && initExt.regionMatches( true, 0, resourceInfo, i - 4, 4 ) )
				{
					if ( pass == 1 )
					{
						resourceNames[ index ] = resourceInfo.substring( j, i );
						try
						{
							InputStream inStream = midlet.getClass().getResourceAsStream( resourceNames[ index ] );
							readFully( inStream, readBuffer, 0, 4 );	// read catalog header
							if ( readBuffer[ 0 ] == 'D' && readBuffer[ 1 ] == '!' )
							{
								// pairs of (name hash, size)
								entryInfo[ index ] = new int[ ( readBuffer[ 2 ] & 0xff | ( readBuffer[ 3 ] & 0xff ) << 8 ) << 1 ];
								for ( int k = 0; k < entryInfo[ index ].length >> 1; k++ )
								{
									readFully( inStream, readBuffer, 0, 6 );
									entryInfo[ index ][ k << 1 ] =
										( readBuffer[ 0 ] & 0xff | ( readBuffer[ 1 ] & 0xff ) << 8 |
										( readBuffer[ 2 ] & 0xff ) << 16 | ( readBuffer[ 3 ] & 0xff ) << 24 );
									entryInfo[ index ][ ( k << 1 ) + 1 ] =
										( readBuffer[ 4 ] & 0xff | ( readBuffer[ 5 ] & 0xff ) << 8 );
								}
							}
							inStream.close();
						}
						catch ( Exception ignored ) {}
					}
					index++;
				}
			}
			while ( ( j = resourceInfo.indexOf( '\n', j ) + 1 ) > 0 );
			if ( pass == 0 )
			{
				resourceNames = new String[ index ];
				entryInfo = new int[ index ][];
			}
		}
	}

	// open the catalog holding the named resource, positioned at its data
	private static InputStream openPackedResource( String name )
	{
		InputStream inStream = null;
		int i;

		// check resourceInfo
		if ( ( i = findEntry( name ) ) >= 0)
		{
			int j = i & 0xffff;
			i >>= 16;
			int seek;

			// open file and skip the header, entry table and preceding entries
			try
			{
				inStream = midlet.getClass().getResourceAsStream( resourceNames[ i ] );
				seek = 4 + entryInfo[ i ].length * 3;
				for ( int k = 0; k < j; k += 2)
					seek += entryInfo[ i ] [ k + 1];

				// skip bytes from input stream until seek position reached
				while ( seek > 0 && ( j = (int) inStream.skip( seek ) ) >= 0 )
					seek -= j;
			}
			catch ( Exception ignored ) {}
		}

		return inStream;
	}

	// returns catalog index << 16 | entry position, or -1
	private static int findEntry( String name )
	{
		// hash of the name without its first character
		int hash = 5381;
		for ( int i = 1; i < name.length(); i++ )
			hash = hash * 33 + name.charAt( i );
		for ( int i = 0; i < entryInfo.length; i++ )
			for ( int j = 0; entryInfo[ i ] != null && j < entryInfo[ i ].length; j += 2 )
			{
				if ( entryInfo[ i ][ j ] == hash )
					return ( i << 16 | j );
			}
		return -1;
	}

	/**
	 * Functions for reading and writing binary data.
	 */
	// signed 32 bit int (big endian)
	public static int readInt( byte[] buffer, int offset)
	{
		return ( ( buffer[ offset] & 0xff ) << 24 | ( buffer[ offset + 1] & 0xff ) << 16 |
			( buffer[ offset + 2] & 0xff ) << 8 | ( buffer[ offset + 3] & 0xff ) );
	}
	public static void writeInt( byte[] buffer, int offset, int integer)
	{
		buffer[ offset] = (byte)( integer >> 24 );
		buffer[ offset + 1] = (byte)( integer >> 16 );
		buffer[ offset + 2] = (byte)( integer >> 8 );
		buffer[ offset + 3] = (byte) integer;
	}

	// signed 16 bit short (can be read big or little endian)
	public static short readShort( byte[] buffer, int offset, boolean littleEndian)
	{
		return ( littleEndian ) ?
			(short)( ( buffer[ offset + 1] & 0xff ) << 8 | ( buffer[ offset] & 0xff ) ) :
			(short)( ( buffer[ offset] & 0xff ) << 8 | ( buffer[ offset + 1] & 0xff ) );
	}
	public static void writeShort( byte[] buffer, int offset, short integer)
	{
		buffer[ offset] = (byte)( integer >> 8 );
		buffer[ offset + 1] = (byte) integer;
	}

	private static String[] resourceNames;
	private static int[][] entryInfo;
	private static MIDlet midlet;
	private static String resourceInfo = "";
	private static byte[] readBuffer;
	private static final String resourceDescFile = "/flen.txt";
}
