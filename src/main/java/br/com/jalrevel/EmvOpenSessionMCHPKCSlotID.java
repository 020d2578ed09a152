package br.com.jalrevel;

import java.util.concurrent.Callable;

/*!
	\brief Open session on HSM to work with cryptogrpahic operations using SafeNet

	\par Parameters 
	\code
	pin                     Pin of the USER to login on the HSM                         \n
	slotId                  Slot to connect                                             \n
	logintoHSM              True after first login           Safenet                    \n
	\endcode

	\par Return 
	\code      
	session                 Session Handler to the HSM
	                        -1 Null pointer to the module name or value to the Safenet 
	                           Licence Key                                                                                                            
	                        -2 Error to allocate memory for the data, it generates                           
	                        -3 Unable to load the PKCS11 library                                             
	                        -4 Unable to load one PKCS11 library function                                    
	                        -5 PKCS11 library was not loaded                                                 
	                        -6 Parameter the_key is null end generate error (the_key only for            
	                           Thales HSM)   
	\endcode    

	\examples
	slotId = 1                                                              \n
	logintoHSM = True                                                       \n     
	labelMk = MCHIPIMKac or MCHIPMK                     
*/
public class EmvOpenSessionMCHPKCSlotID extends EmvFunctor implements Callable<Void> 
{
    String pin;
    long   slotId;
    /**
     * This is a byte used as a flag. The test passes 1 where the class notes say True.
     */
    byte   logintoHSM;
    
    /**
     * This field is output only. The native call assigns it, and getSession reads it; the test
     * hands it to the key search, ARQC, ARPC and close steps.
     */
    long   session;
    

    public void setPin(String value)
    {
        this.pin = value;
    }
    
    /**
     * This is the HSM slot to open. The test and the class notes use 1.
     */
    public void setSlotId(long value)
    {
        this.slotId = value;
    }
    
    public void setLogintoHSM(byte value)
    {
        this.logintoHSM = value;
    }
    
    public long  getSession()
    {
        return this.session;
    }
    
    public Void call() throws EmvException
    {
        tryCall(this.callNative());
        
        return null;
    }
    
    private native int callNative();
}
