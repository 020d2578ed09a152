/*
 * Generates a card verification code through native HSM calls. loadLibrary loads the native
 * library by path. gerarCVC then gets handles for two key labels through findSecretKey on the same
 * pooled session and passes PAN, expiry and service code. It returns the code that the native call
 * writes into a 32-character output string.
 */
package br.com.valvator.emv;

import br.com.jalrevel.EcosEFTGenerateCVCode;
import br.com.jalrevel.EmvException;
import br.com.jalrevel.EmvFindSecretKeyMCHPKC;
import br.com.valvator.hsmpool.Resource;

import java.util.Arrays;

public class CVCAPI {
	public static void loadLibrary(String path) {
		System.load(path);		
	}
	
	public static String gerarCVC(String pan, String anoMesValidade, String serviceCode, String cvka, String cvkb, Resource session) throws EmvException {
		EcosEFTGenerateCVCode fn = new EcosEFTGenerateCVCode();
		fn.setSession((long) session.getID());
		fn.setlabelKeyA(cvka);
		fn.setulCVkeyA(findSecretKey(cvka, session));
		
		fn.setlabelKeyB(cvkb);
		fn.setulCVkeyB(findSecretKey(cvkb, session));
		
		fn.setpanHex(pan);
		fn.setCardExpirationDateHex(anoMesValidade);
		fn.setServiceCodeHex(serviceCode);

		// The output string is pre-sized to 32 spaces (byte 32 is ASCII space), giving the native
		// call a buffer of that length to fill.
		byte[] buff = new byte[32];
		Arrays.fill(buff, (byte) 32);
		fn.setoutCVCode(new String(buff));
		fn.call();		
		
		return fn.getoutCVCode();
	}
	
	private static long findSecretKey(String label, Resource session) throws EmvException{
		EmvFindSecretKeyMCHPKC fn = new EmvFindSecretKeyMCHPKC();
		fn.setLabelMk(label);
		fn.setSession((long) session.getID());
		fn.call();
		return fn.getDerivedHandle();
	}
	
	private static String convertStringToHex(String str) {
		char[] chars = str.toCharArray();
		StringBuilder hex = new StringBuilder();
		// Each char becomes its hex code with no zero padding, e.g. "A\n" becomes "41" + "a" =
		// "41a".
		for (int i = 0; i < chars.length; i++) {
			hex.append(Integer.toHexString(chars[i]));
		}
		return hex.toString();
	}
}
