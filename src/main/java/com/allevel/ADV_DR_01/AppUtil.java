/*
 * Static helpers around one shared byte buffer and its cursor bufferPos: writeInt and readInt move
 * four bytes at a time through buffer at bufferPos, while saveBuffer and loadBuffer copy the whole
 * array to and from an app file. saveBuffer also writes a timestamp header that compareHeader
 * reads back through readLong. Nothing here resets bufferPos, so a caller sets it before each pass
 * of reads or writes, and every call shares the same static state. Alongside are XOR-scrambled
 * file storage, an HTTP GET with retries, vibration gated by muteFlag, random numbers, and
 * splitting text into lines or comma fields.
 */
package com.allevel.ADV_DR_01;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class AppUtil {
    /**
     * 64 KiB plus 256 bytes, 65792 in all; readInt and writeInt do no bounds check, so a cursor
     * above 65788 makes them throw ArrayIndexOutOfBoundsException.
     */
    public static byte buffer[] = new byte[1024 * 64 + 256];
    /**
     * Index of the next byte that readInt or writeInt touches; each of those calls advances it by
     * 4.
     */
    public static int bufferPos = 0;
    /**
     * Any nonzero value makes vibrate do nothing.
     */
    public static int muteFlag = 0;

    Context context;

    public AppUtil(Context context) {
        super();
        this.context = context;
    }

    /**
     * 129 samples of one sine period scaled to plus or minus 1000: 0 at index 0, 1000 at 32, 0 at
     * 64, -1000 at 96 and 0 again at 128, so index 16 holds 707.
     */
    public static int[] waveTable = {
            0,
            49,
            97,
            146,
            195,
            242,
            290,
            336,
            382,
            427,
            471,
            514,
            555,
            595,
            634,
            671,
            707,
            740,
            772,
            803,
            831,
            857,
            881,
            904,
            923,
            941,
            957,
            969,
            980,
            989,
            995,
            998,
            1000,
            998,
            995,
            989,
            980,
            969,
            957,
            941,
            923,
            904,
            881,
            857,
            831,
            803,
            772,
            740,
            707,
            671,
            634,
            595,
            555,
            514,
            471,
            427,
            382,
            336,
            290,
            242,
            195,
            146,
            97,
            49,
            0,
            -50,
            -98,
            -147,
            -196,
            -243,
            -291,
            -337,
            -383,
            -428,
            -472,
            -515,
            -556,
            -596,
            -635,
            -672,
            -708,
            -741,
            -773,
            -804,
            -832,
            -858,
            -882,
            -905,
            -924,
            -942,
            -958,
            -970,
            -981,
            -990,
            -996,
            -999,
            -1000,
            -999,
            -996,
            -990,
            -981,
            -970,
            -958,
            -942,
            -924,
            -905,
            -882,
            -858,
            -832,
            -804,
            -773,
            -741,
            -708,
            -672,
            -635,
            -596,
            -556,
            -515,
            -472,
            -428,
            -383,
            -337,
            -291,
            -243,
            -196,
            -147,
            -98,
            -50,
            0,
    };

    /**
     * Indexes 0 to 13 stay 0; 14 to 195 form 13 rows of 14, row g starting at index 14*g with 16
     * and never rising along the row. Example: index 75 is row 5, position 5, value 8.
     */
    public static byte lengthTable[] = new byte[196];

    static {
        lengthTable[14] = 16;
        lengthTable[15] = 8;
        lengthTable[16] = 4;
        lengthTable[17] = 2;
        lengthTable[18] = 2;
        lengthTable[19] = 2;
        lengthTable[20] = 2;
        lengthTable[21] = 2;
        lengthTable[22] = 2;
        lengthTable[23] = 1;
        lengthTable[24] = 1;
        lengthTable[25] = 1;
        lengthTable[26] = 1;
        lengthTable[27] = 1;

        lengthTable[28] = 16;
        lengthTable[29] = 12;
        lengthTable[30] = 8;
        lengthTable[31] = 4;
        lengthTable[32] = 4;
        lengthTable[33] = 4;
        lengthTable[34] = 3;
        lengthTable[35] = 2;
        lengthTable[36] = 2;
        lengthTable[37] = 2;
        lengthTable[38] = 2;
        lengthTable[39] = 2;
        lengthTable[40] = 1;
        lengthTable[41] = 1;

        lengthTable[42] = 16;
        lengthTable[43] = 14;
        lengthTable[44] = 12;
        lengthTable[45] = 8;
        lengthTable[46] = 6;
        lengthTable[47] = 6;
        lengthTable[48] = 4;
        lengthTable[49] = 4;
        lengthTable[50] = 4;
        lengthTable[51] = 3;
        lengthTable[52] = 2;
        lengthTable[53] = 2;
        lengthTable[54] = 2;
        lengthTable[55] = 2;

        lengthTable[56] = 16;
        lengthTable[57] = 14;
        lengthTable[58] = 12;
        lengthTable[59] = 10;
        lengthTable[60] = 8;
        lengthTable[61] = 7;
        lengthTable[62] = 6;
        lengthTable[63] = 6;
        lengthTable[64] = 4;
        lengthTable[65] = 4;
        lengthTable[66] = 4;
        lengthTable[67] = 3;
        lengthTable[68] = 3;
        lengthTable[69] = 3;

        lengthTable[70] = 16;
        lengthTable[71] = 14;
        lengthTable[72] = 12;
        lengthTable[73] = 10;
        lengthTable[74] = 9;
        lengthTable[75] = 8;
        lengthTable[76] = 6;
        lengthTable[77] = 6;
        lengthTable[78] = 6;
        lengthTable[79] = 6;
        lengthTable[80] = 5;
        lengthTable[81] = 4;
        lengthTable[82] = 4;
        lengthTable[83] = 3;

        lengthTable[84] = 16;
        lengthTable[85] = 14;
        lengthTable[86] = 13;
        lengthTable[87] = 12;
        lengthTable[88] = 10;
        lengthTable[89] = 10;
        lengthTable[90] = 8;
        lengthTable[91] = 8;
        lengthTable[92] = 7;
        lengthTable[93] = 6;
        lengthTable[94] = 6;
        lengthTable[95] = 5;
        lengthTable[96] = 5;
        lengthTable[97] = 4;

        lengthTable[98] = 16;
        lengthTable[99] = 14;
        lengthTable[100] = 14;
        lengthTable[101] = 12;
        lengthTable[102] = 10;
        lengthTable[103] = 10;
        lengthTable[104] = 8;
        lengthTable[105] = 8;
        lengthTable[106] = 8;
        lengthTable[107] = 7;
        lengthTable[108] = 6;
        lengthTable[109] = 6;
        lengthTable[110] = 6;
        lengthTable[111] = 5;

        lengthTable[112] = 16;
        lengthTable[113] = 14;
        lengthTable[114] = 14;
        lengthTable[115] = 12;
        lengthTable[116] = 12;
        lengthTable[117] = 10;
        lengthTable[118] = 9;
        lengthTable[119] = 8;
        lengthTable[120] = 8;
        lengthTable[121] = 8;
        lengthTable[122] = 7;
        lengthTable[123] = 6;
        lengthTable[124] = 6;
        lengthTable[125] = 6;

        lengthTable[126] = 16;
        lengthTable[127] = 15;
        lengthTable[128] = 14;
        lengthTable[129] = 13;
        lengthTable[130] = 12;
        lengthTable[131] = 10;
        lengthTable[132] = 10;
        lengthTable[133] = 9;
        lengthTable[134] = 8;
        lengthTable[135] = 8;
        lengthTable[136] = 7;
        lengthTable[137] = 7;
        lengthTable[138] = 7;
        lengthTable[139] = 6;

        lengthTable[140] = 16;
        lengthTable[141] = 15;
        lengthTable[142] = 14;
        lengthTable[143] = 14;
        lengthTable[144] = 12;
        lengthTable[145] = 11;
        lengthTable[146] = 10;
        lengthTable[147] = 10;
        lengthTable[148] = 9;
        lengthTable[149] = 8;
        lengthTable[150] = 8;
        lengthTable[151] = 8;
        lengthTable[152] = 7;
        lengthTable[153] = 7;

        lengthTable[154] = 16;
        lengthTable[155] = 15;
        lengthTable[156] = 14;
        lengthTable[157] = 14;
        lengthTable[158] = 13;
        lengthTable[159] = 12;
        lengthTable[160] = 11;
        lengthTable[161] = 10;
        lengthTable[162] = 9;
        lengthTable[163] = 9;
        lengthTable[164] = 8;
        lengthTable[165] = 8;
        lengthTable[166] = 8;
        lengthTable[167] = 8;

        lengthTable[168] = 16;
        lengthTable[169] = 15;
        lengthTable[170] = 15;
        lengthTable[171] = 14;
        lengthTable[172] = 13;
        lengthTable[173] = 12;
        lengthTable[174] = 11;
        lengthTable[175] = 10;
        lengthTable[176] = 10;
        lengthTable[177] = 9;
        lengthTable[178] = 9;
        lengthTable[179] = 8;
        lengthTable[180] = 8;
        lengthTable[181] = 8;

        lengthTable[182] = 16;
        lengthTable[183] = 15;
        lengthTable[184] = 15;
        lengthTable[185] = 14;
        lengthTable[186] = 13;
        lengthTable[187] = 13;
        lengthTable[188] = 12;
        lengthTable[189] = 11;
        lengthTable[190] = 10;
        lengthTable[191] = 10;
        lengthTable[192] = 9;
        lengthTable[193] = 8;
        lengthTable[194] = 8;
        lengthTable[195] = 8;
    }

    /**
     * Shared generator behind randomInt; writeScrambledFile makes its own.
     */
    private static Random random = new Random();

    // Reads an int stored in shuffled byte order with the two high bytes inverted.
    public static int readInt() {
        // Java evaluates operands left to right, so the four bufferPos++ read consecutive bytes as
        // inverted bits 31-24, bits 15-8, inverted bits 23-16, bits 7-0; the shifts never overlap,
        // so + acts as OR. Example: bytes FE 03 FD 04 give 0x01000000 + 0x0300 + 0x020000 + 0x04 =
        // 0x01020304.
        return ((buffer[bufferPos++] & 255 ^ 255) << 24)
                + ((buffer[bufferPos++] & 255) << 8)
                + ((buffer[bufferPos++] & 255 ^ 255) << 16)
                + (buffer[bufferPos++] & 255);
    }

    public static int randomInt(int num) {
        // Floors num at 2 so the modulus is never zero; randomInt(0) and randomInt(1) return 0 or
        // 1.
        if (num < 2) num = 2;

        return Math.abs(random.nextInt()) % num;
    }

    public static int saveBuffer(Context context, String filename) {
        int 	result = 0;
        // 16-byte header: writeLong fills bytes 0 to 7 with the current time in milliseconds, and
        // bytes 8 to 15 stay zero.
        byte	b[] = new byte[16];
        try {
            writeLong(b,0,System.currentTimeMillis());

            // The header goes to a second file named filename plus _HEAD, written before the data
            // file.
            FileOutputStream fos = context.openFileOutput(
            						filename + "_HEAD",
            						Context.MODE_WORLD_READABLE);
            fos.write(b, 0, b.length);
            fos.close();

            fos = context.openFileOutput(filename,Context.MODE_WORLD_READABLE);
            // Writes all 65792 bytes regardless of bufferPos.
            fos.write(buffer, 0, buffer.length);
            fos.close();
            result = buffer.length;
        } catch (Exception e) {
            // Any exception from opening or writing either file yields 0 instead of buffer.length.
            result = 0;
        }
        return (result);
    }

	/**
	 * Returns -1 when the time stored by saveBuffer equals dat, otherwise the stored time; if the
	 * header can't be read, b keeps its zero bytes and readLong gives 0. Example: stored 5000 with
	 * dat 5000 gives -1, with dat 4000 gives 5000.
	 */
	static public long compareHeader(Context context,String filename, long dat) {
        byte	b[] = new byte[16];
        long	d;
		try {
            FileInputStream input = context.openFileInput(filename + "_HEAD");
            input.read(b, 0, b.length);
            input.close();
		} catch (Exception e) {
		}
		// Logs the stored and given values at error level under an empty tag.
		Log.e("",""+readLong(b,0)+":"+dat);
		d = readLong(b,0);
		if (d == dat) return (-1);
		return(d);
	}

    /**
     * Overwrites buffer from index 0 with the file's bytes and leaves bufferPos unchanged. The
     * result is buffer.length whenever no exception occurs, not the count actually read, and 0 on
     * failure; bytes past a shorter file keep their previous values.
     */
    public static int loadBuffer(Context context, String filename) {
        int result = 0;
        try {
            FileInputStream fis = context.openFileInput(filename);
            result = fis.read(buffer, 0, buffer.length);
            fis.close();
            result = buffer.length;
        } catch (Exception e) {
            result = 0;
        }
        return (result);
    }

    // Counterpart of readInt().
    public static void writeInt(int e) {
        // Advances bufferPos by 4 in the byte order readInt expects, so 0x01020304 becomes FE 03
        // FD 04.
        buffer[bufferPos++] = (byte) (((e >> 24) & 255) ^ 255);
        buffer[bufferPos++] = (byte) ((e >> 8) & 255);
        buffer[bufferPos++] = (byte) (((e >> 16) & 255) ^ 255);
        buffer[bufferPos++] = (byte) (e & 255);
    }

	// Stores a long in a shuffled byte order; readLong() reverses it.
	static public void writeLong(byte[] buf,int index, long data) {
		// Numbering bytes from the least significant as 0, the order written is 7, 5, 6, 4, 3, 1,
		// 2, 0, so 0x0102030405060708 becomes 01 03 02 04 05 07 06 08.
		buf[index++] = (byte) ((data >> 56) & 0xff);
		buf[index++] = (byte) ((data >> 40) & 0xff);
		buf[index++] = (byte) ((data >> 48) & 0xff);
		buf[index++] = (byte) ((data >> 32) & 0xff);
		buf[index++] = (byte) ((data >> 24) & 0xff);
		buf[index++] = (byte) ((data >> 8) & 0xff);
		buf[index++] = (byte) ((data >> 16) & 0xff);
		buf[index++] = (byte) (data & 0xff);
	}

	static public long readLong(byte[] buf,int index) {
		long data;
		// Each byte returns to the shift writeLong took it from; & 0xff stops a negative byte from
		// sign-extending over the higher bits, and the non-overlapping shifts make += act as OR.
		data = (((long) (buf[index++]) & 0xff)<<56);
		data += (((long) (buf[index++]) & 0xff)<<40);
		data += (((long) (buf[index++]) & 0xff)<<48);
		data += (((long) (buf[index++]) & 0xff)<<32);
		data += (((long) (buf[index++]) & 0xff)<<24);
		data += (((long) (buf[index++]) & 0xff)<<8);
		data += (((long) (buf[index++]) & 0xff)<<16);
		data += (((long) (buf[index++]) & 0xff));
		return(data);
	}

	/**
	 * Vibrates for tm milliseconds through the system vibrator unless muteFlag is nonzero.
	 */
	public static void vibrate(Context context,int tm) {
		if(muteFlag == 0 ) 
			((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(tm);
	}


    // XORs the data with two random keys and writes them (low bytes) ahead of it, padded with random bytes.
    public static void writeScrambledFile(Context context,byte[] b, String filename) throws IOException {
        // Only the low byte of each key matters, since every XOR mask is cut to 8 bits.
        Random r = new Random();
        int k1 = r.nextInt();
        int k2 = r.nextInt();
        OutputStream out = null;
        try {
            // % binds tighter than +, so the mask for even index i is the low byte of k1 + (i/2 %
            // 17); for i = 4 that is k1 + 2. The array is changed in place, so the caller's b
            // comes back scrambled, even when writing fails.
            for (int i = 0; i < b.length; i += 2) {
                b[i] ^= ((k1 + (i >> 1) % 17) & 0xFF);
            }
            // Odd indexes use k2 with period 23; for i = 5, i >> 1 is 2, giving the low byte of k2
            // + 2.
            for (int i = 1; i < b.length; i += 2) {
                b[i] ^= ((k2 + (i >> 1) % 23) & 0xFF);
            }

            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // OutputStream.write(int) keeps only the low 8 bits, so the header is four bytes: k2,
            // a random filler, k1, another filler; the scrambled data follows.
            out.write(k2);
            out.write(r.nextInt());
            out.write(k1);
            out.write(r.nextInt());
            out.write(b, 0, b.length);
            out.close();
        } catch (Exception e) {
            // Closes the stream if it was opened, then rethrows so the caller still sees the
            // failure.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e2) {
                }
            }
            throw e;
        }
    }

    public static byte[] readScrambledFile(Context context,String filename) throws IOException {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            byte[] b = new byte[1024];
            is = context.openFileInput(filename);
            // Reads the header in the order writeScrambledFile wrote it, skipping both filler
            // bytes; a file shorter than four bytes gives an empty result.
            int k2 = is.read();
            is.read();
            int k1 = is.read();
            is.read();
            int count;
            baos = new ByteArrayOutputStream();
            // read returns -1 at end of file, which ends the loop.
            while ((count = is.read(b)) > 0)
                baos.write(b, 0, count);
            baos.close();
            is.close();
            is = null;
            b = baos.toByteArray();
            baos = null;
            // XOR with the same masks undoes the scrambling; i counts from the first byte after
            // the header, matching i in writeScrambledFile.
            for (int i = 0; i < b.length; i += 2) {
                b[i] ^= ((k1 + (i >> 1) % 17) & 0xFF);
            }
            for (int i = 1; i < b.length; i += 2) {
                b[i] ^= ((k2 + (i >> 1) % 23) & 0xFF);
            }
            return b;
        } catch (Exception e) {
            try {
                if (is != null) is.close();
                if (baos != null) baos.close();
            } catch (Exception e2) {
            }
            throw e;
        }
    }


    public static byte[] download(String url) throws IOException {
        byte[] b = new byte[1024];
        ByteArrayOutputStream baos = null;
        HttpURLConnection con = null;
        InputStream is = null;
        int tryCnt = 0;
        // Up to three attempts: the first two failures wait and retry, the third rethrows its
        // exception. HttpURLConnection.getInputStream throws for error statuses such as 404, so
        // those count as failed attempts too.
        for (tryCnt = 0; tryCnt < 3; tryCnt++) {
            try {
                URL u = new URL(url);
                con = (HttpURLConnection) u.openConnection();
                con.setRequestMethod("GET");
                con.connect();
                is = con.getInputStream();
                baos = new ByteArrayOutputStream();
                int count;
                // Reads the whole response body into memory in 1024-byte chunks until read returns
                // -1.
                while ((count = is.read(b)) > 0)
                    baos.write(b, 0, count);
                baos.close();
                is.close();
                con.disconnect();
                return baos.toByteArray();
            } catch (Exception e) {
                // Releases the connection and streams of the failed attempt; errors while closing
                // are ignored.
                try {
                    if (con != null) con.disconnect();
                    if (is != null) is.close();
                    if (baos != null) baos.close();
                } catch (Exception e2) {
                }
                if (tryCnt < 2) {
                    // busy-wait 1.5 seconds before retrying
                    long wait = System.currentTimeMillis();
                    while (System.currentTimeMillis() < wait + 1500) {
                    }
                } else {
                    throw e;
                }
            }
        }
        return null;
    }


    /**
     * Returns a Context for the installed package packageName with flags 0, or null when no such
     * package is installed.
     */
    public static Context contextFor(Context con, String packageName) {
        try {
            return con.createPackageContext(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Splits text into lines ended by \r\n: after each \r the next search starts two characters
     * on, skipping the \n. If neither of the last two characters is \r, one is appended so the
     * final line is terminated. Example: "a\r\nb" becomes "a\r\nb\r", two \r are counted, and the
     * result is "a" and "b"; an empty string yields one empty line.
     */
    public static String[] splitLines(String str) {
        int i;
        if (str.indexOf('\r', str.length() - 2) == -1) str += '\r';
        int count = 0;
        // The first pass only counts lines so the array is sized exactly; the second pass steps
        // the same way to fill it.
        for (i = str.indexOf('\r'); i != -1; i = str.indexOf('\r', i + 2))
            count++;
        String[] retStr = new String[count];
        int k = 0;
        int j = str.indexOf('\r');
        for (i = 0; j != -1; j = str.indexOf('\r', i)) {
            retStr[k++] = str.substring(i, j);
            i = j + 2;
        }

        System.gc();
        return retStr;
    }

    // Turns line breaks into commas, then splits on commas (text after the last comma is dropped).
    public static String[] splitCommas(String str) {
        int i;
        // Each \r\n or lone \n is replaced by one comma; i-- makes the loop look again at the new
        // comma, which matches neither pattern. A \r not followed by \n stays in the text.
        for (i = 0; i < str.length(); i++) {
            if (str.regionMatches(true, i, "\r\n", 0, 2)) {
                StringBuffer sb = new StringBuffer(str);
                sb.delete(i, i + 2);
                sb.insert(i, ",");
                str = sb.toString();
                i--;
            } else if (str.regionMatches(true, i, "\n", 0, 1)) {
                StringBuffer sb = new StringBuffer(str);
                sb.delete(i, i + 1);
                sb.insert(i, ",");
                str = sb.toString();
                i--;
            }
        }
        // Example: "x,,y\n" becomes "x,,y,", three commas are counted, and the result is "x", ""
        // and "y", so empty fields are kept.
        int count = 0;
        for (i = str.indexOf(','); i != -1; i = str.indexOf(',', i + 1))
            count++;
        String[] retStr = new String[count];
        int k = 0;
        int j = str.indexOf(',');
        for (i = 0; j != -1; j = str.indexOf(',', i)) {
            retStr[k++] = str.substring(i, j);
            i = j + 1;
        }

        System.gc();
        return retStr;
    }

}
