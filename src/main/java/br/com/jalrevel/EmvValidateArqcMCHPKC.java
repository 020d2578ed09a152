package br.com.jalrevel;

import java.util.concurrent.Callable;

/*!
	\brief Validates the cryptogram ARQC received from the smart card 

	\par Parameters 
	\code
	label               Label of the key to work into HSM                                           \n
	handleKey           Handle of key generated to work into HSM                                    \n
	DataHex             constructed with the data generated into Mobile Terminal in a              \n 
			    compacted TLV format in hexadecimal format                                  \n
	arqcHex             Arqc received from de card                                                  \n
	panHex              PAN number                                                                  \n
	panSeqNumberHex     PAN number Sequence Number                                                  \n
	atcHex              Last APT (Application Transaction Counter) of the card                      \n
	cryptogramVersion   10 = Visa                                                                   \n
			    01 = American                                                               \n
	\endcode
	\par Return 
	\code
	arqcHex             ARQC Cryptogram calculated in the HSM to be compared with ARQC received     \n
	CAMhex              Data used to calculate the ARQC in the HSM                                  \n
			                                                                                \n
			                                                                                \n
	-2 Error to allocate memory for the data,it generates                                           \n
	-3 Unable to load the PKCS11 library                                                            \n
	-4 Unable to load one PKCS11 library function                                                   \n
	-5 PKCS11 library was not loaded                                                                \n
	-17 Invalid length of ARQC value                                                                \n
	-54 Permission denied for MCHIP (see a list of not allowed  features on PDD)                    \n
	-59 Invalid value - expect 10 (VISA)                                                            \n  
	\endcode
	
	\par Example
	label = MCHIPIMKac 											\n
	panHex = 5458930038610303 										\n
	panSeqNumberHex = 00 											\n
	atcHex =0016  												\n
	cryptogramVersion = 10 											\n
	camHex = "9f0206000000000000                                                                       \n
			  9f03060000000000009f1a02007695050000000000""                   \n
			  5f2a0209869a03130304""                                                 \n
			  9f3704010203048Z025800""                                               \n
			  9f360200169f1012010A0003220200FF39C80000000000000000FF""           \n
			  9f350122""                                                             \n
			  9f27018059474950""                                                             \n
			  9f2608"""                                                             \n
	ARQC_Received = "00A219B250E4D920" 									\n  
*/
public class EmvValidateArqcMCHPKC extends EmvFunctor implements Callable<Void> 
{
    /**
     * session, label and handleKey must refer to the key found with EmvFindSecretKeyMCHPKC.
     * dataHex is the camHex produced by EMVFormatDE55MCHIP, so that call has to run first.
     */
    long session;
    String label;
    long handleKey;
    String dataHex;
    String panHex;
    String panSeqNumberHex;
    String atcHex;
    String cryptogramVersion;
    /**
     * arqcHex goes in as a placeholder and comes out as the ARQC computed in the HSM. The ARQC
     * received from the card is never an input here.
     */
    String arqcHex;

    public void setSession(long value)
    {
        this.session = value;
    }
    
    public void setLabel(String value)
    {
        this.label = value;
    }
    
    public void setHandleKey(long value)
    {
        this.handleKey = value;
    }
    
    public void setDataHex(String value)
    {
        this.dataHex = value;
    }
    
    public void setPanHex(String value)
    {
        this.panHex = value;
    }
    
    public void setPanSeqNumberHex(String value)
    {
        this.panSeqNumberHex = value;
    }
    
    public void setAtcHex(String value)
    {
        this.atcHex = value;
    }
    
    public void setCryptogramVersion(String value)
    {
        this.cryptogramVersion = value;
    }
    
    public void setArqcHex(String value)
    {
        // Any string works as the seed here; the test passes a run of spaces. The value that
        // matters is the one getArqcHex returns after call.
        this.arqcHex = value;
    }
    
    /**
     * A normal return does not by itself show that the card's ARQC matched, since the received
     * ARQC is never passed in. The caller compares this value with it, and the test does so
     * ignoring case.
     */
    public String getArqcHex()
    {
        return this.arqcHex;
    }
   
    public Void call() throws EmvException
    {        
        tryCall(this.callNative());

        return null;
    }
    
    private native int callNative();
    
}
