package com.apple.mrj.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

/**
 * Holds a list of data flavors and their values. flavors, dataValues and flavorFlags are parallel,
 * so index i in each one refers to the same flavor.
 */
public class Transfer implements FlaggedTransferable {
	
	private Vector
		flavors,			// Vector<DataFlavor>   parallel arrays
		dataValues,			// Vector<Object>
		flavorFlags;		// Vector<Integer>
	/**
	 * After freeze sets this, addFlavor and setDataFlavorFlags throw IllegalStateException. Reads
	 * still work.
	 */
	private boolean frozen;
	
	/**
	 * Create an empty Transfer.	*/
	public Transfer () {
		// flavorFlags stays null here. It is created only when a nonzero flag is first set.
		this.flavors = new Vector (1);
		this.dataValues = new Vector (1);
	}

	/**
	 * Add data to this Transfer.
	 * The data must be compatible with the DataFlavor.
	 */

	public synchronized void addFlavor (DataFlavor flavor, Object data) {
		if (frozen) throw new IllegalStateException ("This Transfer object cannot be modified");
		// Duplicates are refused because indexOfFlavor returns a single match, so a second entry
		// for an equal flavor could never be reached.
		if (isDataFlavorSupported (flavor)) throw new IllegalArgumentException ("Duplicate flavor");
		// Null data marks a promised flavor and skips the compatibility check. getPromiseData
		// supplies the value later.
		if (data != null && ! isFlavorCompatible (flavor, data)) throw new IllegalArgumentException ("Data's class is not compatible with DataFlavor");
		flavors.addElement (flavor);
		dataValues.addElement (data);
	}
	
	/**
	 * Accepts data whose class fits the representation class. It also accepts the byte[] and
	 * InputStream cases that getTransferDataInternal converts when the data is retrieved.
	 */
	private boolean isFlavorCompatible (DataFlavor flavor, Object data) {
		Class dataClass = data.getClass ();
		Class repClass = flavor.getRepresentationClass ();
		if (repClass.isAssignableFrom (dataClass)) return true;
		// A byte[] that does not match InputStream directly is checked against the stream rules
		// below, as if it were already an InputStream.
		if (dataClass == byte[].class) {
			// byte[] data is compatible with an InputStream data flavor
			if (repClass == InputStream.class)
				return true;
			// fall through and treat it as if it were an InputStream, to be wrapped by a ByteArrayInputStream at retrieval
			dataClass = InputStream.class;
		}
		if (InputStream.class.isAssignableFrom (dataClass)) {
			// InputStream data is compatible with:
			if (    // 1.  a text DataFlavor -- to be read into a StringReader
				(flavor.equals (DataFlavor.plainTextFlavor))
				// 2.  a Java-serialized-object data flavor -- to be deserialized
				|| (flavor.getMimeType ().startsWith ("application/x-java-serialized-object"))
				// 3.  a Reader data flavor -- to be wrapped by an InputStreamReader
				|| (flavor.getRepresentationClass () == Reader.class)
			)
				return true;
		}
		return false;
	}

	/**
	 * Inform this Transfer object of a "promise": that a class is actually
	 * only able to supply the data for this flavor if specifically asked for
	 * it, thus deferring the cost of incompletely-known or incompletely-available
	 * data.
	 * No data is supplied by this Transfer base-class; a subclass wishing to
	 * support promised data flavors must override getPromiseData () and supply
	 * one or more types of data on demand.
	 */

	public void addPromiseFlavor (DataFlavor flavor) {
		addFlavor (flavor, null);
	}

	public synchronized void setDataFlavorFlags (DataFlavor flavor, int flags)
	throws UnsupportedFlavorException {
		if (frozen) throw new IllegalStateException ("This DataFlavor cannot be modified");
		int index = indexOfFlavor (flavor);
		if (index < 0) throw new UnsupportedFlavorException (flavor);
		// A flag of 0 is what getDataFlavorFlags reports for a missing slot, so nothing is stored
		// when no slot exists yet.
		if (flavorFlags == null) {
			if (flags == 0) return;
			flavorFlags = new Vector ();
		}
		if (index >= flavorFlags.size()) {
			if (flags == 0) return;
			// setSize pads the vector with null entries, and getDataFlavorFlags reads a null entry
			// as 0.
			flavorFlags.setSize (index + 1);
		}
		flavorFlags.setElementAt (new Integer (flags), index);
	}

	public synchronized void freeze () {
		this.frozen = true;
	}
	
	// DataFlavor -- Transferable

	public synchronized DataFlavor[] getTransferDataFlavors () {
		DataFlavor[] flavors = new DataFlavor[this.flavors.size()];
		this.flavors.copyInto (flavors);
		return flavors;
	}

	public synchronized boolean isDataFlavorSupported (DataFlavor flavor) {
		return indexOfFlavor (flavor) >= 0;
	}

	public synchronized boolean isDataAvailable (DataFlavor flavor) {
		int index = indexOfFlavor (flavor);
		return index >= 0 && dataValues.elementAt (index) != null;
	}

	public synchronized Object getRawTransferData (DataFlavor flavor)
	throws UnsupportedFlavorException {
		int index = indexOfFlavor (flavor);
		if (index < 0) throw new UnsupportedFlavorException (flavor);
		return dataValues.elementAt (index);
	}

	public synchronized Object getTransferData (DataFlavor flavor)
	throws UnsupportedFlavorException, IOException {
		return getTransferDataInternal (flavor, true);
	}
	
	/**
	 * With convert false, the stored or promised object is returned exactly as it is.
	 */
	private synchronized Object getTransferDataInternal (DataFlavor flavor, boolean convert)
	throws UnsupportedFlavorException, IOException {
		// retrieve data, promised or not
		Object data = getRawTransferData (flavor);
		if (data == null) {
			// Promised data that is not a stream is cached in place of the null, so getPromiseData
			// runs once for that flavor. A stream or Reader can be read only once, so it is
			// fetched again on every call.
			data = getPromiseData (flavor);
			if (! (data instanceof InputStream || data instanceof Reader))
				dataValues.setElementAt (data, indexOfFlavor (flavor));
		}

		if (convert) {
			// A byte[] is wrapped as a stream unless the flavor itself asks for byte[]. It then
			// goes through the same text, serialized-object and Reader conversions as stream data.
			if (flavor.getRepresentationClass () != byte[].class && data instanceof byte[])
				data = new ByteArrayInputStream ((byte[]) data);
			if (data instanceof InputStream) {
				InputStream is = (InputStream) data;
				if (flavor.equals (DataFlavor.plainTextFlavor))
					data = readTextStream (is);
				else if (flavor.getMimeType().startsWith ("application/x-java-serialized-object"))
					data = deserializeStream (is);
				else if (flavor.getRepresentationClass () == Reader.class)
					data = new InputStreamReader (is);
			}
		}

		return data;
	}

	/**
	 * Reads the whole stream in 1000-char chunks using the platform default charset and returns
	 * the text as a StringReader. All three streams are closed even when reading fails.
	 */
	private StringReader readTextStream (InputStream is)
	throws IOException {
		InputStreamReader isr = new InputStreamReader (is);
		StringWriter sw = new StringWriter ();
		try {
			char[] cbuf = new char[1000];
			while (true) {
				int i = isr.read (cbuf);
				if (i < 0) break;
				sw.write (cbuf, 0, i);
			}
			return new StringReader (sw.toString ());
		} finally {
			sw.close ();
			isr.close ();
			is.close ();
		}
	}
	
	private Object deserializeStream (InputStream is)
	throws IOException {
		ObjectInputStream ois = new ObjectInputStream (is);
		try {
			return ois.readObject ();
		} catch (ClassNotFoundException e) {
			// ClassNotFoundException is rewrapped so callers see only the IOException that
			// getTransferData declares.
			throw new IOException ("Can't deserialize object: " + e.getMessage ());
		} finally {
			ois.close ();
			is.close ();
		}
	}
	
	/**
	 * Default for promised flavors. It always fails, so a subclass that promises data must
	 * override it.
	 */
	protected Object getPromiseData (DataFlavor flavor)
	throws IOException {
		throw new IOException ("Promised data flavor was never supplied by subclass of Transfer");
	}
	
	// FlaggedTransferable

	public synchronized int getDataFlavorFlags (DataFlavor flavor)
	throws UnsupportedFlavorException {
		int index = indexOfFlavor (flavor);
		if (index < 0) throw new UnsupportedFlavorException (flavor);
		Integer flags = null;
		if (flavorFlags != null && index < flavorFlags.size())
			flags = (Integer) flavorFlags.elementAt (index);
		return flags != null ? flags.intValue() : 0;
	}
	
	// utilities
	
	private int indexOfFlavor (DataFlavor flavor) {
		// Searches from the end using DataFlavor.equals. Returns -1 when the flavor is absent.
		for (int i = flavors.size() - 1; i >= 0; i--)
			if (flavor.equals ((DataFlavor) flavors.elementAt (i)))
				return i;
		return -1;
	}
}
