package br.com.jalrevel;

import java.util.concurrent.Callable;

/*!
	\brief Search a secret key 

	\par Parameters 
	\code
	session		Session Handler to the HSM                                              \n
	labelMk             Label of the key (key must exist in the HSM)                            \n
	\endcode

	\par Return 
	\code
	derivedHandle       Handle to be used with the function ValidateArqcEmvMCHPKC or GenerateARPCEmvMCHPKC                  
                                                                                            \n
       -1 Null pointer to the Label                                                         \n                
       -2 Error to allocate memory for the data  it generates                               \n
       -3 Unable to load the PKCS11 library                                                 \n
       -4 Unable to load one PKCS11 library function                                        \n
       -5 PKCS11 library was not loaded                                                     \n
       -51 Max key number reached, close sessions and try again			    \n
       -54 Invalid length the data					                    \n
	\endcode                                                                                    
*/
public class EmvFindSecretKeyMCHPKC extends EmvFunctor implements Callable<Void> 
{
    /**
     * session comes from an open-session call. labelMk names a key that must already exist in the
     * HSM, and derivedHandle is the output.
     */
    long session;
    String labelMk;
    long derivedHandle;

    public void setSession(long value)
    {
        this.session = value;
    }
    
    public void setLabelMk(String value)
    {
        this.labelMk = value;
    }

    /**
     * This is 0 until a native call assigns it. The test reads it after call and passes it as
     * handleKey to EmvValidateArqcMCHPKC and EmvGenerateArpcMCHPKC.
     */
    public long getDerivedHandle()
    {
        return this.derivedHandle;
    }
    
    public Void call() throws EmvException
    {
        tryCall(this.callNative());
        
        return null;
    }

    private native int callNative();
}
