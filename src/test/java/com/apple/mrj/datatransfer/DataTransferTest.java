package com.apple.mrj.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;

import org.junit.Test;

import com.apple.mrj.MRJOSType;

public class DataTransferTest {

	@Test
	public void transferHoldsFlavorsConvertsBytesAndFreezes() throws Exception {
		Transfer transfer = new Transfer();
		transfer.addFlavor(DataFlavor.stringFlavor, "text");
		transfer.addFlavor(DataFlavor.plainTextFlavor, "bytes as text".getBytes());
		transfer.addPromiseFlavor(DataFlavor.javaFileListFlavor);
		assertEquals("text", transfer.getTransferData(DataFlavor.stringFlavor));
		assertEquals("bytes as text", new BufferedReader((Reader) transfer.getTransferData(DataFlavor.plainTextFlavor)).readLine());
		DataFlavor readerFlavor = new DataFlavor("text/plain; class=java.io.Reader");
		transfer.addFlavor(readerFlavor, new ByteArrayInputStream("streamed".getBytes()));
		assertEquals("streamed", new BufferedReader((Reader) transfer.getTransferData(readerFlavor)).readLine());
		assertFalse(transfer.isDataAvailable(DataFlavor.javaFileListFlavor));
		try {
			transfer.getTransferData(DataFlavor.javaFileListFlavor);
			fail("a promise nobody keeps");
		} catch (IOException expected) {
		}
		try {
			transfer.addFlavor(DataFlavor.stringFlavor, "again");
			fail("duplicate flavor");
		} catch (IllegalArgumentException expected) {
		}
		transfer.setDataFlavorFlags(DataFlavor.plainTextFlavor, FlaggedTransferable.kFlavorNotSaved);
		assertEquals(FlaggedTransferable.kFlavorNotSaved, transfer.getDataFlavorFlags(DataFlavor.plainTextFlavor));
		assertEquals(0, transfer.getDataFlavorFlags(DataFlavor.stringFlavor));
		transfer.freeze();
		try {
			transfer.addFlavor(DataFlavor.imageFlavor, null);
			fail("frozen");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void osTypeFlavorMapsTypesToMimeTypesAndBack() throws Exception {
		assertEquals("text/plain;charset=x-mac-roman", OSTypeFlavor.getMimeTypeForOSType(MRJOSType.kTypeTEXT));
		assertEquals(MRJOSType.kTypeGIFF, OSTypeFlavor.getOSTypeForMimeType("image/gif; name=x"));
		MRJOSType odd = new MRJOSType("a%b\u0001");
		String mime = OSTypeFlavor.getMimeTypeForOSType(odd);
		assertEquals("application/x-mac-data; ostype=\"a%25b%01\"", mime);
		assertEquals(odd, OSTypeFlavor.getOSTypeForMimeType(mime));
		OSTypeFlavor flavor = new OSTypeFlavor(odd);
		assertEquals(odd, flavor.getOSType());
		assertTrue(flavor.isMimeTypeEqual("application/x-mac-data"));
	}
}
