/*
 * Pins down Errors.Err behaviour: addMsg and addMsgs return a changed copy and leave the shared
 * constants as they were, equality, hash and success depend on the code alone, and native return
 * values map to errors. It also checks Asr's little-endian PCM conversions and the first lines
 * that LogUtils.printCallStackTrace prints. Runs as plain JUnit without Robolectric.
 */
package com.platform.asr_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class ErrorsTest {

    @Test
    public void messagesAreAddedToACopy() {
        // addMsgs puts the text before the message with a space, while addMsg appends it after a
        // colon.
        Errors.Err err = Errors.errParams1.addMsgs("hotwords_id");
        assertEquals("200000", err.getCode());
        assertEquals("hotwords_id Invalid Parameter", err.getMsg());
        assertEquals("Authorization Failed:x", Errors.errAuthError.addMsg("x").getMsg());
        // The constant still holds its own message after both calls.
        assertEquals("Invalid Parameter", Errors.errParams1.getMsg());
        assertEquals("110104-Authorization Failed", Errors.errAuthError.toString());
    }

    @Test
    public void equalityAndSuccessFollowTheCodeOnly() {
        // Same code means equal, whatever the message; errParams2 carries a different code.
        assertEquals(Errors.errParams, Errors.errParams1);
        assertEquals(Errors.errOfflineInitModelFail, Errors.errOfflineInitSessionFail);
        assertEquals(Errors.errParams.hashCode(), Errors.errParams1.addMsg("y").hashCode());
        assertNotEquals(Errors.errParams, Errors.errParams2);
        // Code "00000" counts as success whatever the message.
        assertTrue(Errors.newErr("00000", "other").success());
        assertFalse(Errors.errLangNotAuth.success());
    }

    @Test
    public void nativeAuthErrorsMapToAuthorizationFailed() {
        // These five native values all become 110104, with the native text after "Authorization
        // Failed:".
        for (int ret : new int[]{-40001, -40002, -40003, -40004, -11003}) {
            Errors.Err err = Errors.getJniError(ret, "denied");
            assertEquals("110104", err.getCode());
            assertEquals("Authorization Failed:denied", err.getMsg());
        }
        // Any other value takes the given string as the code and an empty message: "777" becomes
        // the code.
        Errors.Err other = Errors.getJniError(-5, "777");
        assertEquals("777", other.getCode());
        assertEquals("", other.getMsg());
    }

    @Test
    public void pcmHelpersAreLittleEndian() {
        // Low byte first: 0x01,0x02 gives 0x0201 and 0xff,0x7f gives 0x7fff; the odd trailing 0x05
        // is dropped by convertByteArrayToShortArray.
        byte[] bytes = {0x01, 0x02, (byte) 0xff, (byte) 0x7f, 0x05};
        assertArrayEquals(new short[]{0x0201, 0x7fff}, Asr.convertByteArrayToShortArray(bytes));
        // 0xfe,0xff reads as 0xfffe, which is -2 as a signed short, and the round trip restores
        // the bytes.
        byte[] even = {0x01, 0x02, (byte) 0xfe, (byte) 0xff};
        short[] samples = Asr.byteArrayToShortArray(even);
        assertArrayEquals(new short[]{0x0201, -2}, samples);
        assertArrayEquals(even, Asr.shortArrayToByteArray(samples));
        // byteArrayToShortArray refuses an odd byte count instead of dropping the last byte.
        assertThrows(IllegalArgumentException.class, () -> Asr.byteArrayToShortArray(bytes));
    }

    @Test
    public void callStackStartsWithItsOwnFrame() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Captures standard output, restored in finally so later tests print normally even if the
        // call throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            LogUtils.printCallStackTrace();
        } finally {
            System.setOut(out);
        }
        // The first printed frame is printCallStackTrace itself and the second is its caller.
        String[] lines = buffer.toString().split("\n");
        assertTrue(lines[0], lines[0].contains("LogUtils.printCallStackTrace"));
        assertTrue(lines[1], lines[1].contains("ErrorsTest.callStackStartsWithItsOwnFrame"));
    }
}
