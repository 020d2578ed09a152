package br.com.jalrevel;

import java.util.concurrent.Callable;

/*!
	\brief Generates a Card Verification Code (CVC/CVV). The CVC/CVV has 3 digits.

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
            unsigned long int   ulCVkey;    //KEY_253 or  KEY_254                         \n
	}                                                                                   \n
			                                                                        \n
	struct OutputEcosEFTGenerateCVCode{                                                 \n
	      unsigned char    *outCVCode;                                                    \n
	      int   lengthCVCode;                                                             \n
	}                                                                                   \n  
        \endcode

        \par Return      
        CVCode 3 digits     
	\par Example                                                              
	ServiceCode = "221";                                                               \n    
	PAN =  "5446124900001322";                                                           \n 
	ExpirationDate = "1016";                                                           \n
	CVCode will be generated with two differents keysa to generate, CVCode1 and CVCode2 \n
	CVCode = CVCode1 and CVCode2 that should be equal                                     \n
*/
public class EcosEFTGenerateCVCode extends EmvFunctor implements Callable<Void> 
{
    /**
     * session is the handle from an open-session call. Two key labels and key values, A and B, are
     * carried because the class notes generate the code with both and expect the two results to
     * match.
     */
    long session;
    String labelKeyA;
    long ulCVkeyA;
    String labelKeyB;
    long ulCVkeyB;
    String panHex;
    String CardExpirationDateHex;
    String ServiceCodeHex;
    String outCVCode;

        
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
     * This seeds outCVCode before call. The generated 3-digit code is read back with getoutCVCode
     * only after call returns normally.
     */
    public void setoutCVCode(String value)
    {
        this.outCVCode = value;
    }
    
    public String getoutCVCode()
    {
        return this.outCVCode;
    }
    
    /**
     * All inputs must be set first, since callNative reads no arguments. A zero status returns
     * null, and any other status is thrown as EmvException.
     */
    public Void call() throws EmvException
    {
        tryCall(this.callNative());
        
        return null;
    }
    
    /**
     * It has no parameters, so the instance fields are the data it works on. Its int result is the
     * status handed to tryCall.
     */
    private native int callNative();
    
}
