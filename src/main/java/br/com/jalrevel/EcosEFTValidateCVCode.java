package br.com.jalrevel;

import java.util.concurrent.Callable;

/*!

	\brief Verifies a Card Verification Code (CVC/CVV).  The CVC/CVV has 3 digits.

        \par Parameters
	\code
	struct InputEcosEFTGenerateCVCode {                                                 \n
	    int lengthpanHex;                                                               \n
	    unsigned char * panHex;                                                         \n
			                                                                        \n
	    int lengthServiceCodeHex;                                                       \n
	    unsigned char * ServiceCodeHex;                                                 \n
			                                                                        \n
	    int lengthCardExpirationDateHex;                                                \n
	    unsigned char *  CardExpirationDateHex;                                         \n
			                                                                        \n
	    unsigned char *  labelMK;                                                        \n
	    unsigned long int   ulCVkey;    //KEY_253 or  KEY_254                           \n
	}                                                                                   \n
	\endcode

        \par INPUT
        CVCode                 3 digits

        \par Return                                                                     \n         
       -1 Null pointer to the keys or PAN number or ServiceCode or ExpirationDate       \n                                                                                
-2 Error to allocate memory for the data,it generates, it occurs when intended intend to generate a CVV1, but informs the parameters of the CVV2 or intend to generate a CVV2 and informs the parameters of the CVV1                                                                                               \n
       -3 Unable to load the PKCS11 library                                              \n
       -4 Unable to load one PKCS11 library function                                     \n
       -5 PKCS11 library was not loaded                                                  \n
       -17 Invalid length of ARQC value                                                  \n
      -52 Permission denied to generate a CVV 1 and ICVV                                 \n
      -53 Permission denied to generate a CVV 2 and DCVV                                 \n
      -54 Permission denied to generate CVC3 and UCAF                                    \n
      -55 Error computing CVC , card verification code - check parameters.               \n 
	  
      \par Example                                                                        \n
	ServiceCode = "221";  // "000"                                                     \n   
	PAN =  "5446124900001322";                  		                              \n
	ExpirationDate = "1016";                                                          \n
	outCVCode = "792"                                                                 \n
*/
public class EcosEFTValidateCVCode extends EmvFunctor implements Callable<Void> 
{

    /**
     * This takes the same inputs as EcosEFTGenerateCVCode, except that inCVCode, the 3-digit code
     * to check, replaces the output field.
     */
    long session;
    String labelKeyA;
    long ulCVkeyA;
    String labelKeyB;
    long ulCVkeyB;
    String panHex;
    String CardExpirationDateHex;
    String ServiceCodeHex;
    /**
     * No field has a getter, so the outcome of the check reaches Java only through call, as a
     * normal return or an EmvException.
     */
    String inCVCode;

        
    public void setSession(long value)
    {
        this.session = value;
    }
    
    public void setlabelKeyA(String value)
    {
        this.labelKeyA = value;
    }
    
    public void setulCVkeyA(long value)
    {
        this.ulCVkeyA = value;
    }

    public void setlabelKeyB(String value)
    {
        this.labelKeyB = value;
    }
    
    public void setulCVkeyB(long value)
    {
        this.ulCVkeyB = value;
    }
    
    public void setpanHex(String value)
    {
        this.panHex = value;
    }
    
    public void setCardExpirationDateHex(String value)
    {
        this.CardExpirationDateHex = value;
    }
    
    public void setServiceCodeHex(String value)
    {
        this.ServiceCodeHex = value;
    }
    
    /**
     * This expects the 3-digit code, such as "792" for the PAN, service code and expiry in the
     * class notes.
     */
    public void setinCVCode(String value)
    {
        this.inCVCode = value;
    }
    
    /**
     * A zero status from callNative returns null, and that is the only success signal visible from
     * Java. Any other status is thrown as EmvException, and the caller must catch it to tell a
     * failed check from a passed one.
     */
    public Void call() throws EmvException
    {
        tryCall(this.callNative());
        
        return null;
    }
    
    /**
     * It has no parameters and works on the instance fields. Its int result is the status passed
     * to tryCall.
     */
    private native int callNative();
    
}
