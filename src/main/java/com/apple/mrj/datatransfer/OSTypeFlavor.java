/*
 * Pairs an MRJOSType with a MIME type so the type can travel as an AWT DataFlavor. A static
 * two-way table, seeded from flavorMappings when the class loads, holds the known pairs. A type
 * not in the table gets a synthesized "application/x-mac-data; ostype=" string, which
 * readSynthesizedMimeType parses back. The constructors resolve MIME types through this table, so
 * it must be filled before the flavor constants are built.
 */
package com.apple.mrj.datatransfer;

import com.apple.mrj.MRJOSType;

import java.awt.datatransfer.DataFlavor;
import java.util.Hashtable;

public class OSTypeFlavor extends DataFlavor {

	public static final String
		kOSTypeMIMEType = "application/x-mac-data",
		kOSTypeMIMETypeAttribute = "ostype";
	private static final String
		MIME_PREFIX = "application/x-mac-data; ostype=";
	
	private final MRJOSType osType;

	// default OSType / MIME type pairs
	private static final Object
		flavorMappings[] = {
			MRJOSType.kTypeTEXT,	"text/plain;charset=x-mac-roman",
			MRJOSType.kTypeUtxt,	"text/plain;charset=unicode",
			MRJOSType.kTypePICT,	"image/x-pict",
			MRJOSType.kTypeGIFF,	"image/gif",
			MRJOSType.kTypeJPEG,	"image/jpeg",
			MRJOSType.kTypeURL,	"application/x-url",
			MRJOSType.kTypeMoov,	"video/quicktime",
			MRJOSType.kTypeJser,	"application/x-java-serialized-object",
		};
	private static final Hashtable
		mimeToOSType = new Hashtable (flavorMappings.length / 2),
		osTypeToMime = new Hashtable (flavorMappings.length / 2);
	static {
		// Entries alternate OSType then MIME type, so the loop steps by two.
		for (int i = 0; i < flavorMappings.length; i += 2)
			addMapping ((MRJOSType) flavorMappings[i], (String) flavorMappings[i + 1]);
	}

	public OSTypeFlavor (MRJOSType osType, String mimeType, String humanName)
		{ super (mimeType, humanName); this.osType = osType; if (osType == null || mimeType == null) throw new IllegalArgumentException (); }
		
	public OSTypeFlavor (MRJOSType osType, String humanName)
		{ this (osType, getMimeTypeForOSType (osType), humanName); }

	public OSTypeFlavor (MRJOSType osType)
		{ this (osType, getMimeTypeForOSType (osType), "'" + osType + "'"); }
	
	public MRJOSType getOSType ()
		{ return osType; }

	public boolean equals (Object o) {
		return (this == o) || ((o instanceof DataFlavor) && ((DataFlavor) o).equals (this));
	}

	public int hashCode () {
		return osType.hashCode ();
	}

	// table management

	public static boolean addMapping (MRJOSType osType, String mimeType) {
		if (osType == null || mimeType == null) throw new NullPointerException ();
		osTypeToMime.put (osType, mimeType);
		// Returns true only when the MIME type already had an OSType. The new pair replaces it in
		// the reverse table, but the old OSType keeps its own forward entry.
		return mimeToOSType.put (mimeType, osType) != null;
	}
	
	public static String getMimeTypeForOSType (MRJOSType osType) {
		String mimeType = (String) osTypeToMime.get (osType);
		if (mimeType == null) mimeType = synthesizeMimeType (osType);
		return mimeType;
	}

	public static MRJOSType getOSTypeForMimeType (String mimeType) {
		MRJOSType osType = (MRJOSType) mimeToOSType.get (mimeType);
		if (osType != null) return osType;
		// strip any parameters after the first ';' and look up again
		int semicolon = mimeType.indexOf (';');
		if (semicolon >= 0) {
			String baseType = mimeType.substring (0, semicolon).trim ();
			osType = (MRJOSType) mimeToOSType.get (baseType);
			if (osType != null) return osType;
		}
		return readSynthesizedMimeType (mimeType);
	}
	
	public static String synthesizeMimeType (MRJOSType osType) {
		StringBuffer mimeType = new StringBuffer (64);
		mimeType.append (MIME_PREFIX);
		mimeType.append ('"');
		int numeric = osType.toInt ();
		for (int i = 0; i < 4; i++) {
			// Takes the top byte each round, then shifts it out, so the four bytes come out from
			// high to low.
			char c = (char) ((numeric >> 24) & 0xff);
			numeric <<= 8;
			// Control bytes, non-ASCII bytes and '%' itself are escaped as two lowercase hex
			// digits. For example, 0x0A becomes "%0a" and '%' becomes "%25".
			if (c < 0x20 || c >= '\u0080' || c == '%') {
				mimeType.append ("%");
				if (c < 0x10) mimeType.append ('0');	// need 2 digits or
				mimeType.append (Integer.toHexString (c)); // interpreter can't tell where the escape stops
			} else
				mimeType.append (c);
		}
		mimeType.append ('"');
		return mimeType.toString ();
	}

	public static MRJOSType readSynthesizedMimeType (String mimeType) {
		// A string that ends before four characters or escapes are read throws
		// IndexOutOfBoundsException, which is caught below so the method returns null.
		if (mimeType.startsWith (MIME_PREFIX)) try {
			int i = MIME_PREFIX.length ();
			// The opening quote is optional. The closing quote is never checked.
			if (mimeType.charAt (i) == '"') i++;
			int osType = 0;
			for (int j = 0; j < 4; j++) {
				char c = mimeType.charAt (i++);
				osType <<= 8;
				if (c != '%')
					osType |= (c & 0xff);
				else {
					int digit1 = Character.digit (mimeType.charAt (i++), 16);
					if (digit1 < 0) return null;
					osType |= (digit1 << 4);
					int digit2 = Character.digit (mimeType.charAt (i++), 16);
					if (digit2 < 0) return null;
					osType |= digit2;
				}
			}
			return new MRJOSType (osType);
		} catch (IndexOutOfBoundsException ignore) {
		}
		return null;
	}

	/**
	 * These are declared after the static block, so the mappings already exist when each
	 * constructor looks up its MIME type.
	 */
	public static final OSTypeFlavor
		kTypeTEXT = new OSTypeFlavor (MRJOSType.kTypeTEXT),
		kTypeStyl = new OSTypeFlavor (MRJOSType.kTypeStyl),
		kTypeUtxt = new OSTypeFlavor (MRJOSType.kTypeUtxt),
		kTypeUstl = new OSTypeFlavor (MRJOSType.kTypeUstl),
		kTypePICT = new OSTypeFlavor (MRJOSType.kTypePICT),
		kTypeHFS  = new OSTypeFlavor (MRJOSType.kTypeHFS),
		kTypeURL  = new OSTypeFlavor (MRJOSType.kTypeURL);
}
