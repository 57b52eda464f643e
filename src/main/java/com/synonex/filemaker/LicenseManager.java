/*
 * Registers a product serial with a remote licensing server, saves the server's reply as a key
 * file in the plugin preferences directory, and checks that file by reading it back.
 * registerLicense splits its argument and calls requestRegistration, which gets its URL from
 * buildRegistrationUrl. It saves any reply not starting with "ERR" and then calls readLicenseFile,
 * which hands the file text to parseLicenseKey. Every line read, whether from the network or from
 * disk, is rejoined with the shared carriage-return separator, so the digest is computed over the
 * same bytes whatever line endings the source used.
 */
package com.synonex.filemaker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.StringTokenizer;

class LicenseManager
{
	private static final String host = "licensing.vendor.example";
	private static final String licensePath = "/license.php";
	private static final String newKeyQuery = "op=newkey";
	private static final String serialParam = "serial";
	private static final String prodCodeParam = "prod_code";

	/**
	 * The body hashed in parseLicenseKey is built with this separator, so changing it changes the
	 * digest computed for the same file.
	 */
	private static String lineSeparator = "\r";

	/**
	 * Expects "serial|product". Empty tokens are skipped, so "|7" yields serial "7" and a null
	 * product, and a null value is appended to the URL as the text "null". A PluginException is
	 * returned as message text rather than thrown. Validation runs even when the reply was not
	 * saved.
	 */
	public static String registerLicense( String arg )
	{
		new LicenseManager();
		StringBuffer out = null;
		String serial = null;
		String product = null;
		String subject = null;
		StringTokenizer parser = new StringTokenizer( arg, "|", false );

		if ( parser.hasMoreTokens() )
		{
			serial = parser.nextToken();
		}

		if ( parser.hasMoreTokens() )
		{
			product = parser.nextToken();
		}

		try
		{
			out = requestRegistration( serial, product );

			if ( !out.toString().startsWith( "ERR" ) )
			{
				saveLicenseFile( "test_license.key", out.toString(), true );
			}
		}
		catch ( PluginException ex )
		{
			return ex.getMessage();
		}

		String output = out.toString();
		subject = null;

		// Adds "Validated" only when the file parses and its signature digest matches.
		if ( readLicenseFile( "test_license.key" ) != null )
		{
			output = output + "\r" + "Validated";
		}

		else
		{
			output = output + "\r" + "Didn't validate";
		}

		return output;
	}

	/**
	 * Appends the separator after each response line, so a reply of lines "OK" and "X" becomes
	 * "OK\rX\r". URL and I/O failures, including an HTTP error status raised by getInputStream,
	 * become a PluginException that carries the underlying message.
	 */
	static StringBuffer requestRegistration( String serial, String prodCode ) throws PluginException
	{
		StringBuffer sb = new StringBuffer();

		try
		{
			URL serverURL = new URL( buildRegistrationUrl( serial, prodCode ) );
			BufferedReader inputStream = null;
			HttpURLConnection conn = ( HttpURLConnection ) serverURL.openConnection();
			inputStream = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
			String s;

			while ( ( s = inputStream.readLine() ) != null )
			{
				sb.append( s ).append( LicenseManager.lineSeparator );
			}

			try
			{
				inputStream.close();
			}
			catch ( IOException ex1 )
			{
			}
		}

		catch ( MalformedURLException ex )
		{
			throw new PluginException( "Invalid URL for registration server. Registration has failed. Original Error: " + ex.getMessage() );
		}
		catch ( IOException ex )
		{
			throw new PluginException( "A communications error occured while processing your registration. Original Error: " + ex.getMessage() );
		}

		return sb;
	}


	/**
	 * True only when a path named licKey exists in the preferences directory and is not a
	 * directory.
	 */
	static boolean licenseFileExists( String licKey )
	{
		File prefDir = FMPluginBroker.getPreferencesDir();
		File keyFile = new File( prefDir, licKey );

		boolean exists = keyFile.exists() && !keyFile.isDirectory();
		return exists;
	}

	/**
	 * Returns null for null input, for a missing #BEGIN or #SIGNATURE line, for a digest mismatch,
	 * or when the signature line has no '['. Any exception is logged and also yields null.
	 */
	static String parseLicenseKey( String inStr )
	{
		String licKey = null;
		String signature = null;

		try
		{
			byte[] bytes;
			String inString;
			String digest = "";
			String partString;
			signature = null;
			licKey = null;

			if ( inStr == null )
			{
				return null;
			}

			BufferedReader br = new BufferedReader( new StringReader( inStr ) );

			while ( ( inString = br.readLine() ) != null )
			{
				if ( inString.startsWith( "#BEGIN" ) )
				{
					break;
				}
			}

			if ( inString == null )
			{
				return null;
			}

			while ( ( inString = br.readLine() ) != null )
			{
				if ( inString.startsWith( "#SIGNATURE" ) )
				{
					signature = inString;
					break;
				}
				else
				{
					// The #BEGIN line itself is excluded from the hashed body.
					digest = digest + inString + LicenseManager.lineSeparator;
				}
			}

			if ( signature == null )
				return null;

			bytes = digest.getBytes();

			MessageDigest algorithm = MessageDigest.getInstance( "MD5" );

			algorithm.reset();
			algorithm.update( bytes );

			byte[] digestBytes = algorithm.digest();
			Base64.Encoder enc = Base64.getEncoder();
			digest = enc.encodeToString( digestBytes );
			// the signature line holds the key in brackets, followed by the Base64 MD5 of the body
			partString = signature.substring( signature.indexOf( "]" ) + 1 );

			// The basic Base64 encoder emits no line breaks, so these trims leave its output
			// unchanged.
			if ( digest.indexOf( "\n" ) != -1 )
			{
				digest = digest.substring( 0, digest.indexOf( "\n" ) );
			}

			if ( digest.indexOf( "\r" ) != -1 )
			{
				digest = digest.substring( 0, digest.indexOf( "\r" ) );
			}

			// The match is exact, so any extra text after the digest on the signature line makes
			// it fail.
			if ( partString.equals( digest ) )
			{
				if ( signature.indexOf( "[" ) != -1 )
				{
					// For "#SIGNATURE [ABC]xyz" the key is the text between '[' and the next ']',
					// here "ABC".
					licKey = signature.substring( signature.indexOf( "[" ) + 1 );
					licKey = licKey.substring( 0, licKey.indexOf( "]" ) );
				}
			}
		}

		catch ( Exception ex )
		{
			System.out.println( "Error validating license file for plugin. " + ex.toString() );
		}

		return licKey;
	}

	/**
	 * licKey is used as the file name in the preferences directory. Returns null if the file is
	 * absent or any error occurs; otherwise it returns parseLicenseKey's result, which is null on
	 * a failed check.
	 */
	static String readLicenseFile( String licKey )
	{
		String fileName = "TestKeyFile";
		String theKey = null;


		try
		{
			File prefDir = FMPluginBroker.getPreferencesDir();
			File keyFile = new File( prefDir, licKey );
			boolean fileExists = keyFile.exists();

			if ( !fileExists )
				return null;

			InputStream inStream = new FileInputStream( keyFile );
			BufferedReader br = new BufferedReader( new InputStreamReader( inStream ) );
			String inString;
			StringBuffer keyString = new StringBuffer();

			while ( ( inString = br.readLine() ) != null )
			{
				keyString.append( inString ).append( LicenseManager.lineSeparator );
			}

			try
			{
				if ( inStream != null )
				{
					inStream.close();
				}
			}

			catch ( IOException ex )
			{
			}

			theKey = parseLicenseKey( keyString.toString() );
		}

		catch ( Exception ex )
		{
			System.out.println( "Error reading license file for plugin. " + ex.toString() );
			return null;
		}

		return theKey;
	}

	/**
	 * Truncates and rewrites the file named licKey. Returns false if that path is a directory or
	 * if an exception occurs, which is logged. Synchronizing on the class keeps concurrent saves
	 * from interleaving.
	 */
	public synchronized static final boolean saveLicenseFile( String licKey, String keyContent, boolean allowOverwrite )
	{
		String filename = null;

		try
		{
			File prefDir = FMPluginBroker.getPreferencesDir();

			filename = null;

			File keyFile = new File( prefDir, licKey );

			if ( keyFile.isDirectory() )
			{
				return false;
			}

			FileOutputStream ostream = new FileOutputStream( keyFile );
			PrintWriter outStream = new PrintWriter( ostream );
			outStream.print( keyContent );
			outStream.flush();

			try
			{
				if ( ostream != null )
				{
					ostream.close();
				}
			}

			catch ( IOException ex1 )
			{
			}

			return true;
		}

		catch ( Exception ex )
		{
			System.out.println( "Error saving plugin license file " + licKey + ". " + ex.toString() );
		}

		return false;
	}

	/**
	 * Values are appended as given; serial "A1" and product "7" give
	 * "...?op=register&serial_num=A1&product_id=7".
	 */
	private static String buildRegistrationUrl( String serial, String prodKey )
	{
		StringBuffer sb = new StringBuffer( "http://store.vendor.example/licensing.php?op=register" );
		sb.append( "&serial_num=" ).append( serial );
		sb.append( "&product_id=" ).append( prodKey );

		String theURL = sb.toString();

		return theURL;
	}

	public String toString()
	{
		return "LicenseManager";
	}
}
