/*
 * Runs TesteJavaMCHPKC.main with no arguments while System.out is swapped for an in-memory stream,
 * putting the real stream back in a finally block even if main throws. The captured text must hold
 * the CAM and ARQC that NativeCallsTest expects, end with the close step, and contain no "Erro "
 * line.
 */
package br.com.jalrevel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The program runs its whole chain against the stand-ins, with the library, cryptoki and PIN
 * properties that the build sets.
 */
public class TesteJavaMCHPKCTest
{
    @Test
    public void mainRunsTheWholeChain()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try
        {
            TesteJavaMCHPKC.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("camHex=" + NativeCallsTest.CAM + "\n"));
        assertTrue(text, text.contains("arqcHex=E18F27DA0A5DAC58\n"));
        assertTrue(text, text.contains("Cryptogram ARQC valited Error\n"));
        // This ARPC differs from the 89C45FDB6B4528EF in NativeCallsTest, so the program's ARPC
        // step does not use the same inputs as that test.
        assertTrue(text, text.contains("ARPC_HEX_Calculated=A2A606C45ECF9B1A "));
        assertTrue(text, text.endsWith("EmvCloseSessionMCHPKC\n"));
        assertFalse(text, text.contains("Erro "));
    }
}
