/*
 * Passes a session handle, set beforehand with setSession, to the native call that closes the HSM
 * session; a nonzero status throws EmvException.
 */
package br.com.jalrevel;

import java.util.concurrent.Callable;

/*!
	\brief Close HSM session and PKCS11 Library
*/
public class EmvCloseSessionMCHPKC extends EmvFunctor implements Callable<Void>
{
    long session;

    public void setSession(long value)
    {
        this.session = value;
    }

    public Void call() throws EmvException
    {
        tryCall(this.callNative());

        return null;
    }

    private native int callNative();
}
