package br.com.jalrevel;

import java.util.concurrent.Callable;

/*!
	\brief Open session on HSM to work with cryptogrpahic operations using Thales

	\par Parameters 
	\code
	pin			Password of the SO to login on the HSM                          \n
	hostaddr		Hosname or IP address to connect on the Thales HSM      \n
	                        Example: 127.0.0.1:9001                                 \n
	\endcode

	\par Return 
	\code      
	session			Session Handler to the HSM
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
	Para Thales hostaddr: 720078
	Para Safenet hostaddr "127.0.0.1"
*/
public class EmvOpenSessionMCHPKC extends EmvFunctor implements Callable<Void> 
{
    /**
     * pin, userid and hostaddr are inputs. session is the output; it is read with getSession after
     * a normal return and passed to every later HSM call.
     */
    String pin;
    String userid;
    String hostaddr;
    long   session;
                                           

    public void setPin(String value)
    {
        this.pin = value;
    }
    
    public void setUserid(String value)
    {
        this.userid = value;
    }
    
    public void setHostaddr(String value)
    {
        this.hostaddr = value;
    }
    
    /**
     * This returns 0 until the native call assigns the field.
     */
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
