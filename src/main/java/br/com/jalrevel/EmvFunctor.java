/*
 * Base for native wrappers: a zero status passes, anything else throws EmvException.
 */
package br.com.jalrevel;

public class EmvFunctor
{
    protected void tryCall(int returnCode) throws EmvException
    {
        if (returnCode != 0)
        {
            throw new EmvException(returnCode);
        }
    }
}
