// compact string stored as bytes, either one or two bytes per character
//
// substring() returns a new PackedString sharing the same underlying
// buffer
//
// characters above 127 are translated through CharTable when stored
// with one byte per character
public final class PackedString
{
	// internal buffer
	byte[] bytes;
	// text begins at offset
	int offset;
	// text is this many characters long
	short length;
	// low 7 bits hold the encoding:
	// 0: two bytes per character, high byte first
	// 1: one byte per character
	// bit 0x80: this PackedString is mutable
	private byte flags;

	// copy len characters from src to dst, converting between encodings
	// return number of bytes copied
	private static int copyChars( byte[] src, int srcOff, byte[] dst, int dstOff, short len, int srcEnc, int dstEnc)
	{
		short s;

		int bytes = ( dstEnc == 0) ? len << 1 : len;
		if ( srcEnc == dstEnc || ( srcEnc == 1 && dstEnc != 0))
		{
			System.arraycopy( src, srcOff, dst, dstOff, bytes);

		} else
		{
			for ( int i = srcOff; i < srcOff + len;)
			{
				if (( s = (short)( src[ i++] & 0xFF)) > 0x7F)
					s = TextRenderer.toUnicode( s);
				dst[ dstOff++] = (byte)( s >> 8);
				dst[ dstOff++] = (byte) s;
			}
		}
		return bytes;
	}

	public PackedString()
	{
	}

	public PackedString( String str)
	{
		flags = 1;
		offset = 0;
		length = (short) str.length();
		bytes = new byte[ length];
		for (int i = 0; i < length; i++)
		{
			bytes[ i] = ( byte) str.charAt( i);
			if ( str.charAt( i) > 127)
				bytes[ i] = ( byte) TextRenderer.fromUnicode( ( short) str.charAt( i));
		}
	}

	public PackedString( char[] chr, int offset, int len)
	{
		flags = 0; // two bytes per character
		this.offset = 0;
		length = (short) len;
		bytes = new byte[ len << 1];
		for ( int i = 0; i < len;)
		{
			int di = i << 1;
			bytes[ di] = ( byte)( chr[ offset + i] >> 8);
			bytes[ di + 1] = ( byte) chr[ offset + i];
			i++;
		}
	}

	public PackedString( int initialSize, int bytesPerChar)
	{
		flags = (byte)( 0x80 | bytesPerChar); // flags=0x80=mutable
		bytes = new byte[ ( bytesPerChar == 0) ? initialSize << 1 : initialSize];
		offset = 0;
		length = 0;
	}

	private boolean isMutable()
	{
		if (( flags & 0x80) != 0)
			return true;
		return false;
	}

	public final PackedString append( PackedString str)
	{
		if ( !isMutable())
			return this;

		byte enc, strEnc;
		if ((( enc = (byte)( this.flags & 0x7F)) == (( strEnc = (byte)( str.flags & 0x7F)) & 0x7F)) || strEnc == 1 || enc == 0)
		{
			int tot = this.offset;
			tot += ( enc == 0) ? this.length << 1 : this.length;
			ensureCapacity( this.length + str.length);
			copyChars( str.bytes, str.offset, this.bytes, tot, str.length, strEnc, enc);
			this.length += str.length;
		}
		return this;
	}

	public final PackedString append( String str)
	{
		if ( !isMutable())
			return this;

		short cur = this.length;
		ensureCapacity( cur + str.length());
		this.length += str.length();
		for ( int i = 0; i < str.length(); i++)
			setChar( cur + i, str.charAt( i));
		return this;
	}

	// grow the buffer to hold len characters, as append needs
	private void ensureCapacity( int len)
	{
		int size = offset + (( ( flags & 0x7F) == 0) ? len << 1 : len);
		if ( size > bytes.length)
		{
			byte[] tmp = new byte[ size];
			System.arraycopy( bytes, 0, tmp, 0, bytes.length);
			bytes = tmp;
		}
	}

	// store character c at index i of a mutable PackedString
	// characters above 127 are translated when stored in one byte
	public final void setChar( int i, char c)
	{
		if ( !isMutable())
			return;

		short chr = (short) c;
		byte flagMasked = (byte)( flags & 0x7F);
		if ( chr > 127 && flagMasked != 0)
			chr = TextRenderer.fromUnicode( chr);
		int idx = offset;
		idx += ( flagMasked == 0) ? i << 1 : i;
		if ( flagMasked == 0)
			bytes[ idx++] = (byte)( chr >> 8);
		bytes[ idx] = (byte) chr;
	}

	// return translated character at index i, read-only
	public final char charAt( int i)
	{
		short chr = rawCharAt( i);
		if ( chr > 127 && ( flags & 0x7F) != 0)
			return (char) TextRenderer.toUnicode( chr);
		return (char) chr;
	}

	// return the stored character value at index i without translation
	final short rawCharAt( int i)
	{
			if (( flags & 0x7F) == 0)
			{
				int idx = offset;
				idx += i << 1;
				return (short)(( bytes[ idx] & 0xFF) << 8 | ( bytes[ idx + 1] & 0xFF));

			} else
				return (short)( bytes[ offset + i] & 0xFF);
	}

	// return a copy where \X (X from '0' to 'Z') is replaced with params[ X - '0']
	// and \\ with a single backslash; other escapes are kept as written
	public final PackedString substitute( PackedString[] params)
	{
		byte thisEnc = (byte)( this.flags & 0x7F);
		PackedString str, res = new PackedString();
		res.flags = thisEnc;
		res.offset = 0;

		int total = 0;
		for ( int slot = 0; slot < params.length; slot++)
			if ( params[ slot] != null)
			{
				total += params[ slot].length - 2;
				byte enc;
				if (( enc = (byte)( params[ slot].flags & 0x7F)) != res.flags && enc != 1)
					res.flags = 0;
			}
		int shift = ( res.flags == 0) ? 1 : 0;
		if ( total < 0)
			total = 0;
		res.bytes = new byte[ ( this.length + total) << shift];

		// char index in this.bytes
		int pos = 0;
		// bytes written to res.bytes
		int copied = 0;
		// first character of this not yet copied
		int start = 0;
		int i;
		short ch, lenCopy;
		int shiftOriginal = ( thisEnc == 0) ? 1 : 0; // shift number for divide by 2
		while ( pos < this.length)
		{
			// read character
			i = this.offset;
			i += ( pos << shiftOriginal);
			if ( thisEnc == 0)
				ch = (short)(( this.bytes[ i] & 0xFF) << 8 | ( this.bytes[ i + 1] & 0xFF));
			else
				ch = (short)( this.bytes[ i] & 0xFF);

			// detect pattern
			if ( ch == '\\')
			{
				// copy string (lenCopy characters)
				lenCopy = (short)( pos - start);
				if ( copied + ( lenCopy << shift) > res.bytes.length) // overwrite end of buffer
				{
					byte[] tmp = new byte[ copied + ( lenCopy << shift)];
					System.arraycopy( res.bytes, 0, tmp, 0, copied);
					res.bytes = tmp;
				}
				copied += copyChars( this.bytes, this.offset + ( start << shiftOriginal),
					res.bytes, copied, lenCopy, thisEnc, res.flags);
				start = pos++;

				// read character
				if ( pos < this.length)
				{
					i = this.offset;
					i += pos << shiftOriginal;
					if ( thisEnc == 0)
						ch = (short)(( this.bytes[ i] & 0xFF) << 8 | ( this.bytes[ i + 1] & 0xFF));
					else
						ch = (short)( this.bytes[ i] & 0xFF);

					if ( ch == '\\') // \\ means \
						start = pos;
					else if ( ch >= '0' && ch <= 'Z')
					{
						str = params[ ch - '0'];
						if ( str == null) // an empty slot stands for no text
							str = new PackedString( "");
						if ( copied + ( str.length << shift) > res.bytes.length) // overwrite end of buffer
						{
							byte[] tmp = new byte[ copied + ( str.length << shift)];
							System.arraycopy( res.bytes, 0, tmp, 0, copied);
							res.bytes = tmp;
						}
						copied += copyChars( str.bytes, str.offset, res.bytes, copied, str.length, str.flags & 0x7F, res.flags);
						start = pos + 1;
					}
				}
			}
			++pos;
		}

		// copy tail
		lenCopy = (short)( this.length - start);
		if ( copied + ( lenCopy << shift) > res.bytes.length) // overwrite end of buffer
		{
			byte[] tmp = new byte[ copied + ( lenCopy << shift)];
			System.arraycopy( res.bytes, 0, tmp, 0, copied);
			res.bytes = tmp;
		}
		copied += copyChars( this.bytes, this.offset + ( start << shiftOriginal), res.bytes, copied, lenCopy, thisEnc, res.flags);

		if ( copied < res.bytes.length) // copied less than allocated: reallocate
		{
			byte[] tmp = new byte[ copied];
			System.arraycopy( res.bytes, 0, tmp, 0, copied);
			res.bytes = tmp;
		}
		res.length = (short)( copied >> shift);

		return res;
	}

	public final String toString()
	{
		StringBuffer strb = new StringBuffer( this.length);
		for ( int i = 0; i < this.length; i++)
			strb.append( charAt( i));
		return strb.toString();
	}

	// return the number of characters
	public final int getLength()
	{
		return length;
	}

	// return the encoding of the string data
	public final int getEncoding()
	{
		return flags & 0X7F;
	}

	// Returns a substring of the string, sharing the buffer; the result is not mutable.
	// start The beginning index, inclusive and 0-based
	// end The index past the last character (0-based)
	// return the specified substring.
	public final PackedString substring( int start, int end)
	{
		PackedString str = new PackedString();
		str.flags = (byte)( this.flags & 0x7F);
		int shift = (str.flags == 0) ? 1 : 0;
		str.length = (short)( end - start);
		str.offset = this.offset + ( start << shift);
		str.bytes = this.bytes;
		return str;
	}

	public final void setLength( int len)
	{
		if ( !isMutable())
			return;

		length = (short) len;
	}
}
