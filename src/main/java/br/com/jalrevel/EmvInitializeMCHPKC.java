package br.com.jalrevel;

import java.util.concurrent.Callable;

/*!
	\brief Initialize the library and connect with HSM.

	\par Parameters 
	\code
	hsm_lib	                Path and filename of the HSM library                             \n
	                        Samples:                                                         \n
	                                Thales-nCipher: cryptoki.dll                             \n
	userid			Thales-nCipher: value to identify the SO                         \n
	hsmtype			Type of HSMTYPE connected with the Software                      \n
	                                Thales-nCipher  = HT_NCIPHER  = 1                        \n
	                                Thales-Safe Net = HT_SAFENET  = 2                        \n
	                                Bittium         = HT_BITTIUM  = 3                        \n
	                                HP              = HT_HP       = 4                        \n
	the_key			Thales-Safe Net: value of the MGFRESIK (encrypted in hexadecimal format) \n
	mgf_data         	Data of MGF          
	session			Session Handler to the HSM                                       \n
	\endcode

	\par Return        
         \code                                           \n                                                                                        -1 Null pointer to the kay (or Key value)                                 \n
		-2 Error to allocate memory for the data,it generates                     \n
		-3 Unable to load the PKCS11 library                                       \n
		-4 Unable to load one PKCS11 library function                              \n
		-5 PKCS11 library was not loaded                                        \n
		-17 Invalid length of ARQC value                                        \n
	         \endcode    
*/
public class EmvInitializeMCHPKC extends EmvFunctor implements Callable<Void> 
{
    /**
     * cryptokiDll is the path of the PKCS#11 library to load. hsmType is a code from the hsmtype
     * table in the class notes; the test uses 4.
     */
    String cryptokiDll;
    byte   hsmType;
    /**
     * Nothing in this class sets or reads cryptokiLib or cryptoki. They start at 0, and any other
     * value comes from the native call.
     */
    long   cryptokiLib;
    long   cryptoki;

    public void setCriptokiDll(String value)
    {
        this.cryptokiDll = value;
    }
    
    public void setHsmType(byte value)
    {
        this.hsmType = value;
    }

    /**
     * In the test this runs before any open-session call. A nonzero status is thrown, for example
     * -3 when the library cannot be loaded.
     */
    public Void call() throws EmvException
    {
        tryCall(this.callNative());
        
        return null;
    }
    
    private native int callNative();
}
