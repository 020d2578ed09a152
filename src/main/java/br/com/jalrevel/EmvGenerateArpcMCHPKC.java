package br.com.jalrevel;

import java.util.concurrent.Callable;

/*!
	\brief Generates Cryptogram ARPC 

	\par Parameters 
	\code
	struct EMVGENERATEARPC{                                                             \n
		unsigned char * label;                                                      \n    
		unsigned long int handleKey;                                                \n
		unsigned char * arqc_hex;                                                   \n
		unsigned char * pan_hex;                                                    \n
		unsigned char * pansequencenumber_hex;                                      \n
		unsigned char * atc_hex;                                                    \n
		unsigned char * csu_hex;                                                    \n
		unsigned char * arpcresponsecode;                                           \n
		unsigned char * label2;                                                    \n
		unsigned char cryptogramVersion;                                            \n
		unsigned long int handleKey2;                                              \n
		unsigned char * arpc_hex;                                                  \n
		unsigned char * arpcMethod2;                                                \n
		unsigned char * pansequencenumber2_hex;                                   \n
	}                                                                                   \n
	\endcode
	                                                                                    \n
	\par INPUT
	label               Label of the derived key                                        \n
	handleKey           Handle of derived key received from "FindSecretKeyEmvMCHPKC"        \n
	                    (Key must exist in the HSM)                                     \n
	arqcHex               ARQC received from the Smart Card when generating the TC or AAC     \n
	panHex                PAN Number to derive the key                                   \n
	panSeqNumberHex       PAN No. Sequence Number  to derive the key                                  \n
	atcHex                Application Transaction Counter (ATC) (4 bytes)                           \n 
        csuHex                CSU the key       (4Bytes)                      \n
        arpcresponsecode      ARPC response code
	cryptogramVersion     Cryptogram Version of the session key                                \n
	                    10 = Visa                                                       \n
	                    01 = American Express                                           \n

	\par Return 
	\code
	ARPC_HEX            ARPC cryptogram calculated (8 bytes)                            \n
	\endcode

	\par Example 
Card Expiration Date = 17(year) 05(month) 31(day)                                           \n
label57 = 31173100D0105D6E                                                                  \n
MKacDataA = 5458930038610303;                                                               \n
MKacDataB = 00;                                                                                      \n
MKacDataC = 0016;                                                                                    \n
ProprietaryData = 9F3501229F27018059474950;                                                  \n
cryptogramVersion =10;                                                                              \n
DataSpecificationSCEmvMCHPKCDDL =  223180A8034F0095084146553830303038004F095541553130303030305000504F54363030303030333330303038303030303030303030385B12CDF195DCF1FB2E48DD78C6086262CE                                                                                           \n
DataSpecificationHSMEmvMCHPKC  = 223180A8034F009500504F0151080385595F250501013031300114000F00040006160019     \n
DataForSC = "0000200016000009F3501229F270180"                                                                                       \n 
*/
public class EmvGenerateArpcMCHPKC extends EmvFunctor implements Callable<Void> 
{
    /**
     * session and handleKey come from the open-session call and from EmvFindSecretKeyMCHPKC, and
     * label names that same key. arpcHex is passed in and, after call, read back as the ARPC.
     */
    long session;
    String label;
    long handleKey;
    String arqcHex;
    String panHex;
    String panSeqNumberHex;
    String atcHex;
    String csuHex;
    /**
     * No method here assigns proprietaryDataHex, so it stays null unless the native call sets it.
     */
    String proprietaryDataHex;
    String arpcresponsecode;
    String cryptogramVersion;
    String arpcHex;
    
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
    
    /**
     * This is the ARQC from the card, not the one computed by EmvValidateArqcMCHPKC. In the test
     * it is 16 hex digits, which is 8 bytes.
     */
    public void setArqcHex(String value)
    {
        this.arqcHex = value;
    }
    
    public void setPanHex(String value)
    {
        this.panHex = value;
    }
    
    public void setPanSeqNumberHex(String value)
    {
        this.panSeqNumberHex = value;
    }
    
    /**
     * The ATC is given in hex. The test passes "0016", which is 4 hex digits.
     */
    public void setAtcHex(String value)
    {
        this.atcHex = value;
    }
    
    public void setCsuHex(String value)
    {
        this.csuHex = value;
    }
    
    public void setArpcresponsecode(String value)
    {
        this.arpcresponsecode = value;
    }
    
    /**
     * This is passed as a string. The test uses "10", one of the two values listed in the class
     * notes.
     */
    public void setCryptogramVersion(String value)
    {
        this.cryptogramVersion = value;
    }
    
    /**
     * This seeds arpcHex before call; the test seeds it with 32 spaces. An 8-byte ARPC, as the
     * notes give, reads back through getArpcHex as 16 hex digits.
     */
    public void setArpcHex(String value)
    {
        this.arpcHex = value;
    }
    
    public String getArpcHex()
    {
        return this.arpcHex;
    }
    
    /**
     * A zero status returns null, and any other status is thrown. callNative takes no arguments,
     * so every input must be set first.
     */
    public Void call() throws EmvException
    {        
        tryCall(this.callNative());

        return null;
    }
    
    private native int callNative();
    
}
