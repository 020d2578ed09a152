/*
 * Checks the high-level EmvAPI and CVCAPI calls on top of an EMVPool built with 1. The native
 * library and pool are set up once per class, and each test borrows a Resource before it runs and
 * returns it afterwards, so the pool's session is reused from test to test. The DE55 readers are
 * tested on their own. Validation, ARPC and CVC results match what NativeCallsTest gets from the
 * direct wrapper calls with the same PAN and keys.
 */
package br.com.valvator.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.jalrevel.EmvException;
import br.com.valvator.hsmpool.EMVPool;
import br.com.valvator.hsmpool.Resource;

public class EmvAPITest
{
    static final String PAN = "5458930038610303";
    /** The DE55 of TesteJavaMCHPKC, its 9F26 holding the ARQC that the test key gives. */
    static final String DE55 = "9F02060000000000009F03060000000000009F1A020076950500000000005F2A0209869A031303049C01009F370401020304820258009F360200169F10120210A00013220200F5A800000000000000FF9F3501209F2701809F2608E18F27DA0A5DAC58";

    /**
     * Static so all tests share one pool, while session is taken and released per test.
     */
    static EMVPool pool;
    Resource session;

    @BeforeClass
    public static void startPool()
    {
        EmvAPI.loadLibrary(System.getProperty("jecmchpkc.library"));
        pool = new EMVPool(System.getProperty("hsm.pin"), System.getProperty("cryptoki.library"), 1);
    }

    @Before
    public void takeSession()
    {
        session = pool.getResource();
    }

    @After
    public void releaseSession()
    {
        pool.release(session);
    }

    @Test
    public void readsTheDE55()
    {
        // The ATC is read from the value of the 9F36 element.
        assertEquals("0016", EmvAPI.getATCOnly(DE55));
        assertEquals("E18F27DA0A5DAC58", EmvAPI.getRequestCryptogram(DE55));
        // Without the 9F26 element the reader throws IllegalArgumentException instead of returning
        // a value.
        assertThrows(IllegalArgumentException.class, () -> EmvAPI.getRequestCryptogram(DE55.replace("9F2608E18F27DA0A5DAC58", "")));
    }

    @Test
    public void validatesOnlyAGenuineArqc() throws EmvException
    {
        assertTrue(EmvAPI.validateRequestCryptogram(PAN, DE55, session));
        // The tags' digits also inside the values of 9F1E and of 9F10 (past its CVR)
        assertTrue(EmvAPI.validateRequestCryptogram(PAN, "9F1E089F37010000000000" + DE55.replace("F5A800000000000000FF", "9F36019F2601FF00FF00"), session));
        // Changing one byte of the ARQC makes validation return false rather than throw.
        assertFalse(EmvAPI.validateRequestCryptogram(PAN, DE55.replace("9F2608E1", "9F2608E2"), session));
    }

    @Test
    public void generatesTheArpc() throws EmvException
    {
        // 3030 is the response code NativeCallsTest also passes to the ARPC wrapper.
        assertEquals("89C45FDB6B4528EF", EmvAPI.generateResponseCryptogram(PAN, DE55, "3030", session));
    }

    @Test
    public void generatesTheCVC() throws EmvException
    {
        assertEquals("561", CVCAPI.gerarCVC("4123456789012345", "8701", "101", "CVKA", "CVKB", session));
    }
}
