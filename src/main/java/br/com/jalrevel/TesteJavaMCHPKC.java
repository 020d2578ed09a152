/*
 * Runs one full MCHIP authorization round against an HSM and prints each result. It loads the JNI
 * library, initializes the PKCS #11 layer and opens a session on a slot. It then formats DE55 TLV
 * data, finds the key by label, recomputes the ARQC and compares it with the card's value,
 * generates the ARPC and closes the session. Session and key handles flow from earlier getters
 * into later setters, so the steps must stay in this order.
 */
package br.com.jalrevel;

import java.util.Arrays;

public class TesteJavaMCHPKC 
{

    public static void main(String[] args) 
    {
        long session = 0;
        long derivedHandleIMKac = 0;

        // Output placeholders are strings of spaces, 255 characters for the formatted data and 32
        // for the ARPC; each is passed in through a setter and replaced by the getter's value
        // after call().
        byte[] bufDataHex = new byte[255];
        Arrays.fill(bufDataHex, (byte) ' ');
        String DATAHEX = new String(bufDataHex);

        byte[] bufArqcHex = new byte[32];
        Arrays.fill(bufArqcHex, (byte) ' ');
        String ARQC_HEX_Calculated = new String(bufDataHex);

        byte[] bufArpcHex = new byte[32];
        Arrays.fill(bufArpcHex, (byte) ' ');
        String ARPC_HEX_Calculated = new String(bufArpcHex);

        System.out.println("classpath");
        System.out.println(System.getProperty("java.class.path"));

        System.out.println("library.path");
        System.out.println(System.getProperty("java.library.path"));

        // This must run before any functor's call(), because every callNative is a native method
        // and throws UnsatisfiedLinkError while the library is unloaded; -Djecmchpkc.library
        // overrides the path.
        System.load(System.getProperty("jecmchpkc.library", "C:\\Temp2\\br\\com\\ecoscard\\jECMCHPKC64.dll"));

        try 
        {
            System.out.println("EmvInitializeMCHPKC");
            EmvInitializeMCHPKC fn = new EmvInitializeMCHPKC();
            fn.setCriptokiDll(System.getProperty("cryptoki.library", "C:\\Program Files\\LunaSA\\cryptoki.dll"));
            // The byte selects the HSM type in the native layer, using the numbering listed in
            // EmvInitializeMCHPKC's docs.
            fn.setHsmType((byte) 4);//HP Luna = 4; Thales = 1
            fn.call();
            
            System.out.println("EmvOpenSessionMCHPKCSlotID");
            EmvOpenSessionMCHPKCSlotID fn1 = new EmvOpenSessionMCHPKCSlotID();
            fn1.setPin(System.getProperty("hsm.pin", "<HSM_PIN>"));
            fn1.setSlotId(1);//1 =Token HW; Thales = userid
            fn1.setLogintoHSM((byte)1);
            fn1.call();
            // The handle is meaningful only after call() returned without throwing; every later
            // functor receives it.
            session = fn1.getSession();
            System.out.println("session="+session);

            EMVFormatDE55MCHIP fn2 = new EMVFormatDE55MCHIP();
            System.out.println("EMVFormatDE55MCHIP");
            fn2.setDe55Hex("9F02060000000000009F03060000000000009F1A020076950500000000005F2A0209869A031303049C01009F370401020304820258009F360200169F10120210A00013220200F5A800000000000000FF9F3501209F2701809F260800A219B250E4D920");
            fn2.setCamHex(DATAHEX);
            fn2.setPadding((byte)1);
            fn2.call();
            // The formatted data replaces the placeholder and becomes the dataHex for ARQC
            // validation.
            DATAHEX = fn2.getCamHex();
            System.out.println("camHex=" + DATAHEX);
            
            EmvFindSecretKeyMCHPKC fn3 = new EmvFindSecretKeyMCHPKC();
            System.out.println("EmvFindSecretKeyMCHPKC");
            fn3.setLabelMk("MCHIPIMKac");
            fn3.setSession(session);
            fn3.call();
            // This handle, together with the same label, goes to both ARQC validation and ARPC
            // generation.
            derivedHandleIMKac = fn3.getDerivedHandle();
            System.out.println("derivedHandle MCHIPIMKac =" + derivedHandleIMKac);

            System.out.println("EmvValidateArqcMCHPKC");
            String ARQC_Received = "00A219B250E4D920";

            EmvValidateArqcMCHPKC fn4 = new EmvValidateArqcMCHPKC();
            fn4.setSession(session);
            fn4.setLabel("MCHIPIMKac");
            fn4.setHandleKey(derivedHandleIMKac);
            fn4.setDataHex(DATAHEX);
            fn4.setPanHex("5458930038610303");
            fn4.setPanSeqNumberHex("00");
            fn4.setAtcHex("0016000001020304");
            fn4.setCryptogramVersion("10");
            fn4.setArqcHex(ARQC_HEX_Calculated);
            fn4.call();
            // This is the HSM's recomputed ARQC, not a pass/fail flag; call() throws only on a
            // nonzero status, so a mismatch shows up only in the comparison below.
            ARQC_HEX_Calculated = fn4.getArqcHex();
            System.out.println("arqcHex=" + ARQC_HEX_Calculated);

            // The comparison is case-insensitive, so hex digits match in either case:
            // "00a219b250e4d920" equals the received value.
            if (ARQC_Received.equalsIgnoreCase(ARQC_HEX_Calculated)) 
            {
                System.out.println("Cryptogram ARQC valited Ok, card is genuine");
            } 
            else 
            {
                System.out.println("Cryptogram ARQC valited Error");
            }

            System.out.println("EmvGenerateArpcMCHPKC");
            EmvGenerateArpcMCHPKC fn5 = new EmvGenerateArpcMCHPKC();
            fn5.setSession(session);
            fn5.setLabel("MCHIPIMKac");
            fn5.setHandleKey(derivedHandleIMKac);
            // The ARPC is built from the ARQC the card sent, whether or not the comparison above
            // matched.
            fn5.setArqcHex(ARQC_Received);
            fn5.setPanHex("5458930038610303");
            fn5.setPanSeqNumberHex("00");
            fn5.setAtcHex("0016");
            fn5.setCsuHex("008200000");
            fn5.setArpcresponsecode("3030");
            fn5.setCryptogramVersion("10");
            fn5.setArpcHex(ARPC_HEX_Calculated);

            fn5.call();
            ARPC_HEX_Calculated = fn5.getArpcHex();
            System.out.println("ARPC_HEX_Calculated=" + ARPC_HEX_Calculated + " ARPC OK = 1982A890A07EEC2A ");

            System.out.println("EmvCloseSessionMCHPKC");
            EmvCloseSessionMCHPKC fn6 = new EmvCloseSessionMCHPKC();
            fn6.setSession(session);
            fn6.call();

        } 
        catch (EmvException e) 
        {
            // Any failing step jumps here and skips all later steps, closing the session included;
            // getName prints UNKNOWN for codes outside EmvException.Error.
            System.out.println("Erro " + e.getCode() + " " + e.getName());
        }
    }
    
}
