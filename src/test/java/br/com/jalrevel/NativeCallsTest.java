/*
 * Drives each native wrapper of the package directly against the cryptoki module and token named
 * by system properties, checking its outputs and the error name each failure maps to. The JNI
 * library is loaded and the module initialized once for the class. Each test opens its own
 * logged-in sessions through openSession, which records every handle so closeSessions can close
 * them after the test. find and key look up a secret key by label, and assertError runs a call
 * that must fail and compares the thrown EmvException's name to an expected constant.
 */
package br.com.jalrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each call of the native library, through the stub library and the SoftHSM2 token that the build
 * makes, with the vectors of the stand-in's spec.
 */
public class NativeCallsTest
{
    /**
     * Read from the hsm.pin property; openSessionBySlotLogsInWithThePin appends a digit to it to
     * get a PIN the token rejects.
     */
    static final String PIN = System.getProperty("hsm.pin");
    static final String PAN = "5458930038610303";
    /**
     * EMVFormatDE55MCHIP turns this DE55 into CAM with padding 1.
     */
    static final String DE55 = "9F02060000000000009F03060000000000009F1A020076950500000000005F2A0209869A031303049C01009F370401020304820258009F360200169F10120210A00013220200F5A800000000000000FF9F3501209F2701809F260800A219B250E4D920";
    /**
     * Also the data fed to the ARQC check below, and a line TesteJavaMCHPKCTest expects the
     * program to print.
     */
    static final String CAM = "000000000000000000000000007600000000000986130304000102030458000016A0001322020080";

    /**
     * An instance field, so it starts empty for each test; every handle in it is closed after the
     * test, so a test that closes a handle itself must take it out first.
     */
    private final List<Long> sessions = new ArrayList<Long>();

    @BeforeClass
    public static void loadAndInitialize() throws EmvException
    {
        // System.load needs an absolute path; loading and initializing once per class is what
        // initializeAcceptsOneModuleOnce relies on when it expects a second initialize to fail.
        System.load(System.getProperty("jecmchpkc.library"));
        initialize(System.getProperty("cryptoki.library"));
    }

    @After
    public void closeSessions() throws EmvException
    {
        for (long session : sessions)
        {
            close(session);
        }
    }

    /**
     * A second call in the same JVM fails with CKR_CRYPTOKI_ALREADY_INITIALIZED, yet a path that
     * cannot be loaded still reports EC_ERR_CRYPT_LOAD_LIB even after a successful initialization.
     */
    static void initialize(String path) throws EmvException
    {
        EmvInitializeMCHPKC fn = new EmvInitializeMCHPKC();
        fn.setCriptokiDll(path);
        fn.setHsmType((byte) 4);
        fn.call();
    }

    /**
     * The wrappers are passed here as Callable<Void>; assertThrows fails the test if the call
     * returns normally or throws something other than EmvException, and the comparison is by name,
     * with codes outside the table named UNKNOWN.
     */
    static void assertError(EmvException.Error expected, Callable<Void> fn)
    {
        assertEquals(expected.name(), assertThrows(EmvException.class, fn::call).getName());
    }

    /**
     * Login flag 1 with the PIN; slot 1 holds the test token and slot 0 is rejected with
     * CKR_SLOT_ID_INVALID. The handle is recorded only once call() succeeds.
     */
    long openSession(long slotId, String pin) throws EmvException
    {
        EmvOpenSessionMCHPKCSlotID fn = new EmvOpenSessionMCHPKCSlotID();
        fn.setPin(pin);
        fn.setSlotId(slotId);
        fn.setLogintoHSM((byte) 1);
        fn.call();
        sessions.add(fn.getSession());
        return fn.getSession();
    }

    static void close(long session) throws EmvException
    {
        EmvCloseSessionMCHPKC fn = new EmvCloseSessionMCHPKC();
        fn.setSession(session);
        fn.call();
    }

    /**
     * Returned without being run, so a failure case can hand it straight to assertError, while key
     * runs it and reads the handle.
     */
    static EmvFindSecretKeyMCHPKC find(long session, String label)
    {
        EmvFindSecretKeyMCHPKC fn = new EmvFindSecretKeyMCHPKC();
        fn.setSession(session);
        fn.setLabelMk(label);
        return fn;
    }

    static long key(long session, String label) throws EmvException
    {
        EmvFindSecretKeyMCHPKC fn = find(session, label);
        fn.call();
        return fn.getDerivedHandle();
    }

    @Test
    public void initializeAcceptsOneModuleOnce() throws EmvException
    {
        assertError(EmvException.Error.CKR_CRYPTOKI_ALREADY_INITIALIZED, () -> { initialize(System.getProperty("cryptoki.library")); return null; });
        assertError(EmvException.Error.EC_ERR_CRYPT_LOAD_LIB, () -> { initialize("/no/such/cryptoki.so"); return null; });
    }

    @Test
    public void openSessionBySlotLogsInWithThePin() throws EmvException
    {
        assertError(EmvException.Error.CKR_PIN_INCORRECT, () -> { openSession(1, PIN + "0"); return null; });
        assertError(EmvException.Error.CKR_SLOT_ID_INVALID, () -> { openSession(0, PIN); return null; });
        // A non-zero handle for MCHIPIMKac shows the session is logged in and sees the token's
        // keys.
        assertNotEquals(0, key(openSession(1, PIN), "MCHIPIMKac"));
    }

    @Test
    public void openSessionOnTheFirstSlot() throws EmvException
    {
        // This variant takes no slot id; its handle is added to sessions by hand so it is closed
        // after the test.
        EmvOpenSessionMCHPKC fn = new EmvOpenSessionMCHPKC();
        fn.setPin(PIN);
        fn.setUserid("1");
        fn.setHostaddr("localhost");
        fn.call();
        sessions.add(fn.getSession());
        assertNotEquals(0, key(fn.getSession(), "MCHIPIMKac"));
    }

    @Test
    public void findSecretKeyByLabel() throws EmvException
    {
        long session = openSession(1, PIN);
        // Different handles for the two labels show the lookup picks the key by label.
        assertNotEquals(key(session, "CVKA"), key(session, "CVKB"));
        assertError(EmvException.Error.EC_ERR_INVALID_LABEL_MK, find(session, "NO-SUCH-KEY"));
    }

    @Test
    public void formatDE55TakesTheTagsOfTheArqc() throws EmvException
    {
        EMVFormatDE55MCHIP fn = new EMVFormatDE55MCHIP();
        fn.setDe55Hex(DE55);
        // Output strings are set to a single space before call() and read through the getter
        // afterwards, the same in every test here.
        fn.setCamHex(" ");
        fn.setPadding((byte) 1);
        fn.call();
        assertEquals(CAM, fn.getCamHex());

        // The same wrapper is reused with padding and output kept; renaming the 9F36 tag to DF36
        // makes the formatter fail with EC_ERR_INVALID_LEN_DATA.
        fn.setDe55Hex(DE55.replace("9F3602001", "DF3602001"));
        assertError(EmvException.Error.EC_ERR_INVALID_LEN_DATA, fn);
    }

    @Test
    public void validateArqcComputesTheCardsCryptogram() throws EmvException
    {
        long session = openSession(1, PIN);
        EmvValidateArqcMCHPKC fn = new EmvValidateArqcMCHPKC();
        fn.setSession(session);
        fn.setLabel("MCHIPIMKac");
        fn.setHandleKey(key(session, "MCHIPIMKac"));
        fn.setDataHex(CAM);
        fn.setPanHex(PAN);
        fn.setPanSeqNumberHex("00");
        fn.setAtcHex("0016000001020304");
        fn.setCryptogramVersion("10");
        fn.setArqcHex(" ");
        fn.call();
        // The call writes the cryptogram it computes into arqcHex rather than comparing one; this
        // value is what EmvAPITest's DE55 carries in 9F26 so its validation passes.
        assertEquals("E18F27DA0A5DAC58", fn.getArqcHex());
    }

    @Test
    public void generateArpcAnswersTheArqc() throws EmvException
    {
        long session = openSession(1, PIN);
        EmvGenerateArpcMCHPKC fn = new EmvGenerateArpcMCHPKC();
        fn.setSession(session);
        fn.setLabel("MCHIPIMKac");
        fn.setHandleKey(key(session, "MCHIPIMKac"));
        // Answers the ARQC computed above with response code 3030; EmvAPITest.generatesTheArpc
        // expects the same ARPC from EmvAPI with that code.
        fn.setArqcHex("E18F27DA0A5DAC58");
        fn.setPanHex(PAN);
        fn.setPanSeqNumberHex("00");
        fn.setAtcHex("0016");
        fn.setCsuHex("008200000");
        fn.setArpcresponsecode("3030");
        fn.setCryptogramVersion("10");
        fn.setArpcHex(" ");
        fn.call();
        assertEquals("89C45FDB6B4528EF", fn.getArpcHex());
    }

    @Test
    public void generateAndValidateCVCode() throws EmvException
    {
        long session = openSession(1, PIN);
        long cvka = key(session, "CVKA");
        long cvkb = key(session, "CVKB");
        EcosEFTGenerateCVCode fn = new EcosEFTGenerateCVCode();
        fn.setSession(session);
        fn.setlabelKeyA("CVKA");
        fn.setulCVkeyA(cvka);
        fn.setlabelKeyB("CVKB");
        fn.setulCVkeyB(cvkb);
        // Same PAN, expiry and service code that EmvAPITest passes to CVCAPI.gerarCVC, which also
        // expects 561.
        fn.setpanHex("4123456789012345");
        fn.setCardExpirationDateHex("8701");
        fn.setServiceCodeHex("101");
        fn.setoutCVCode(" ");
        fn.call();
        assertEquals("561", fn.getoutCVCode());

        EcosEFTValidateCVCode check = new EcosEFTValidateCVCode();
        check.setSession(session);
        check.setlabelKeyA("CVKA");
        check.setulCVkeyA(cvka);
        check.setlabelKeyB("CVKB");
        check.setulCVkeyB(cvkb);
        check.setpanHex("4123456789012345");
        check.setCardExpirationDateHex("8701");
        check.setServiceCodeHex("101");
        check.setinCVCode("561");
        // Returns normally for the matching code; changing it to 562 makes the same wrapper throw
        // CKR_SIGNATURE_INVALID.
        check.call();

        check.setinCVCode("562");
        assertError(EmvException.Error.CKR_SIGNATURE_INVALID, check);
    }

    @Test
    public void closeSessionEndsIt() throws EmvException
    {
        long session = openSession(1, PIN);
        close(session);
        // Emptied so the handle closed above is not closed a second time after the test.
        sessions.clear();
        assertError(EmvException.Error.CKR_SESSION_HANDLE_INVALID, find(session, "MCHIPIMKac"));
    }

    @Test
    public void exceptionNamesItsCode()
    {
        // 0xA0 maps to CKR_PIN_INCORRECT; an unlisted code such as -52 keeps its number and gets
        // the name UNKNOWN.
        EmvException e = new EmvException(0xA0);
        assertEquals(0xA0, e.getCode());
        assertEquals("CKR_PIN_INCORRECT", e.getName());
        EmvException unlisted = new EmvException(-52);
        assertEquals(-52, unlisted.getCode());
        assertEquals("UNKNOWN", unlisted.getName());
    }
}
