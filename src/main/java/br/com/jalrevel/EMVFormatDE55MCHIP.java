package br.com.jalrevel;

import java.util.concurrent.Callable;

/*!
	\brief Returns the Buffer data in a field that is ready to be import in the field 55 of the iso message.

	\par Parameters 
	\code
	DE_55Hex Data buffer with the Tags encoded in HEX in with the TLV format
	Padding 		        Indicates the padding of the data
	CAMhex Data buffer with the Tags used for the generation of the ARQC 
	\endcode    

	\par Return 
	\code
	CAMhex Data buffer with the Tags used for the generation of the ARQC 
	\endcode

	\par Example
	Padding = True                                                                    \n
	DE_55Hex = 9f02060000000000009f03060000000000009f1a0200769505000000000""+          \n
			"05f2a0209869a031303049c01009f3704010203048202580""+                \n
			"09f3602008f9f10120210a00013220300039257bc00000000""+              \n
			"00001009f3501229f27018059474950""+                               \n
			"300000400000000000000850532d4653203239464530"                    \n
	CAMhex = 9f0206000000000000                                                                       \n 
			"9f03060000000000009f1a02007695050000000000""                   \n
			"5f2a0209869a03130304""                                                 \n
			"9f3704010203048Z025800""                                               \n
			"9f360200169f1012010A0003220200FF39C80000000000000000FF""           \n
			"9f350122""                                                             \n
			"9f27018059474950""                                                             \n
			"9f2608""                                                             \n
			"00A219B250E4D920                                                         
*/
public class EMVFormatDE55MCHIP extends EmvFunctor implements Callable<Void> 
{
    /**
     * de55Hex is the TLV input. camHex is both the value passed in and, after call, the formatted
     * result read with getCamHex. padding is a byte flag; the test passes 1 where the class notes
     * say True.
     */
    String de55Hex;
    String camHex;
    byte   padding;

    public void setDe55Hex(String value)
    {
        this.de55Hex = value;
    }
    
    public void setCamHex(String value)
    {
        this.camHex = value;
    }
    
    public void setPadding(byte value)
    {
        this.padding = value;
    }
    
    public String getCamHex()
    {
        return this.camHex;
    }
    
    /**
     * callNative takes no arguments, so every field must be set before this. A zero status returns
     * null, and any other status is thrown as EmvException.
     */
    public Void call() throws EmvException
    {
        tryCall(this.callNative());
        
        return null;
    }
    
    private native int callNative();
    
}
