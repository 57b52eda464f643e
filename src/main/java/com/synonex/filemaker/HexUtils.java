package com.synonex.filemaker;

import java.io.UnsupportedEncodingException;

/**
 * Class that provides various hex manipulation utilities.
 */
public class HexUtils {
    public static String toHex(byte b) {
        char hexDigit[] = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };

        // Masking after the arithmetic shift keeps negative bytes in range: (byte) 0xAB is -85,
        // -85 >> 4 is -6, and -6 & 0x0f is 10, giving "AB".
        char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};

        return new String(array);
    }

    public static String charToHex(char c) {
        // returns hex String representation of char c
        byte hi = (byte) (c >>> 8);
        byte lo = (byte) (c & 0xff);
        // A char is 16 bits, so the result is always four hex digits, high byte first: 'A' gives
        // "0041".
        return toHex(hi) + toHex(lo);
    }

    /**
     * Pads values 0..999 to four digits, e.g. 7 gives "0007"; 1000 and above come back unpadded.
     */
    public static String padInt(int i) {
        if (i < 10) {
            return "000" + i;
        } else if (i < 100) {
            return "00" + i;
        } else if (i < 1000) {
            return "0" + i;
        }
        return String.valueOf(i);
    }

    public static StringBuffer hexDump(byte[] buff, String encoding) {
        int lineCount = 0;
        int buffIdx = 0;
        int rowSize = 16;
        int buffSize = buff.length;
        int i = 0;
        byte[] currentRow = new byte[rowSize];
        String lf = System.getProperty("line.separator");
        StringBuffer result = new StringBuffer();

        result.append(lf + padInt(lineCount) + ": ");
        try {
            while (i < buffSize) {
                // flush the current row and restart a new one
                if (buffIdx >= rowSize) {
                    // A row is flushed only when a 17th byte arrives, so a buffer of exactly 16
                    // bytes leaves its single row to the final append and never prints an empty
                    // "0001: " header.
                    result.append(new String(currentRow, encoding) + lf);
                    currentRow = new byte[rowSize];
                    buffIdx = 0;
                    result.append(padInt(++lineCount) + ": ");
                }
                currentRow[buffIdx] = buff[i];
                result.append("0x" + toHex(buff[i]) + " ");
                i++;
                buffIdx++;
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // print exception
            System.out.println(e);
        }
        // buffIdx counts the columns used in the last row, if it was not full.
        if (buffIdx > 0)
            // pad empty columns with spaces.
            while (buffIdx++ < rowSize)
                result.append("     ");
        // The five spaces per missing column above match one "0xNN " entry, so the text of a short
        // last row lines up with full rows; its unused tail holds zero bytes because each row gets
        // a fresh array.
        result.append(new String(currentRow) + lf);

        return result;
    }

    /**
     * Maps a signed byte value back to 0..255, e.g. -1 gives 255 and -128 gives 128.
     */
    public static final int toUnsigned(int value) {
        return (value < 0) ? value + 256 : value;
    }

    /**
     * Print a table that shows what the byte values for the source and destination
     * encodings are.  This table can not handle multi-byte encodings, so if you
     * use it on a Shift-JIS file, it will probably throw an exception or generate
     * incorrect output.
     */
    public static void printByteMapping(String fromEnc, String toEnc) {
        byte[] src = null, srcMapping, dstMapping;
        String lf = System.getProperty("line.separator");

        src = new byte[256];
        srcMapping = new byte[256];
        dstMapping = new byte[256];

        for (short i = 0; i < src.length; i++)
            src[i] = (byte) i;

        try {
            String reference = new String(src, fromEnc);
            String mapped = new String(src, toEnc);

            srcMapping = reference.getBytes(fromEnc);
            dstMapping = mapped.getBytes(toEnc);

            System.out.println(fromEnc + " --> " + toEnc);
            for (short i = 0; i < src.length; i++) {
                srcMapping[i] = dstMapping[i];
                // Prints signed values, so bytes above 0x7F appear negative, e.g. 0xFF as -1.
                System.out.print(srcMapping[i] + ",");
            }
            System.out.println("");
        } catch (java.io.UnsupportedEncodingException e) {
            System.out.println(e.toString());
        }
    }

    public static void printCharsetTable() {

        // allocate an array of 128 bytes for the high ascii values
        byte[] bytes = new byte[128];
        String table = null;
        int i = 0;

        // store values at the high end
        for (i = 0; i < 128; i++)
            bytes[i] = (byte) (i + 128);
        // convert the string to a Java internal representation, and print a byte
        // mapped table of 128 high ascii values.

        table = new String(bytes);
        try {
            String defEnc = System.getProperty("file.encoding");
            System.out.println(defEnc + "Table");
            byte[] defEncBytes = table.getBytes(defEnc);
            System.out.println("\r" + HexUtils.hexDump(defEncBytes, defEnc).toString());

            System.out.println("ISO8859_1Table");
            // ISO8859_1 maps each byte to the char of the same value, so this round trip returns
            // the 128 input bytes unchanged.
            byte[] shiftbytes = new String(bytes, "ISO8859_1").getBytes("ISO8859_1");
            System.out.println("\r" + HexUtils.hexDump(shiftbytes, "ISO8859_1").toString());
        } catch (java.io.UnsupportedEncodingException e) {
            System.out.println(e.toString());
        }

    }
}
