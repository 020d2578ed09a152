/*
 * Checks how EMVPool hands out sessions: in a pool built with 2, a released resource comes back on
 * the next request, and a request while both are taken yields a third resource whose ID matches
 * neither. A second pool on the same token gets an ID different from the first pool's.
 */
package br.com.valvator.hsmpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import br.com.valvator.emv.EmvAPI;

public class EMVPoolTest
{
    static final String PIN = System.getProperty("hsm.pin");
    static final String CRYPTOKI = System.getProperty("cryptoki.library");

    /**
     * The native library must be loaded before any pool is built; the static block does it once
     * for the class.
     */
    static
    {
        EmvAPI.loadLibrary(System.getProperty("jecmchpkc.library"));
    }

    @Test
    public void poolOpensMoreSessionsWhenAllAreTakenAndReusesReleasedOnes()
    {
        EMVPool pool = new EMVPool(PIN, CRYPTOKI, 2);
        Resource first = pool.getResource();
        Resource second = pool.getResource();
        pool.release(first);
        assertEquals(first, pool.getResource());
        // First and second are both taken here, so the set of the three IDs having size 3 shows
        // none repeats.
        Resource third = pool.getResource();
        assertEquals(3, new HashSet<Object>(Arrays.asList(first.getID(), second.getID(), third.getID())).size());

        EMVPool another = new EMVPool(PIN, CRYPTOKI, 1);
        // IDs differ across pools too, though both use the same PIN and cryptoki module.
        assertNotEquals(third.getID(), another.getResource().getID());
    }
}
