package br.com.valvator.emv;

import br.com.jalrevel.EMVFormatDE55MCHIP;
import br.com.jalrevel.EmvCloseSessionMCHPKC;
import br.com.jalrevel.EmvException;
import br.com.jalrevel.EmvFindSecretKeyMCHPKC;
import br.com.jalrevel.EmvGenerateArpcMCHPKC;
import br.com.jalrevel.EmvValidateArqcMCHPKC;
import br.com.valvator.hsmpool.Resource;

import java.util.Arrays;

public class EmvAPI {
	private static final String labelProd = "ECOSDTP-UK900-IMKAC-01-DES";
	private static final String labelDev = "ECOSDTP-UK900-IMKAC-FF-DES";
	
	private static final String label = "ECOSDTP-UK900-IMKAC-01-DES";
	
	public static void loadLibrary(String path) {
		System.load(path);		
	}
	
	
	/**
	 * Valida o criptograma ARQC do cartao (GERADO PELO CARTAO).
	 * 
	 * @param pan PAN do cartao (SEM DV)
	 * @param de55 Bloco de dados TLV de chip
	 * @param session Sessao do HSM
	 * @return true se o cryptograma estiver valido
	 * @throws EmvException em caso de erro
	 */
	public static boolean validateRequestCryptogram(String pan, String de55, Resource session) throws EmvException {
		String DATAHEX = formatDE55(de55);

		byte[] bufArqcHex = new byte[255];
		Arrays.fill(bufArqcHex, (byte) 32);
		String ARQC_HEX_Calculated = new String(bufArqcHex);
		
		//CALCULAR CRIPTOGRAMA
		String ARQC_Received = EmvAPI.getRequestCryptogram(de55);
		EmvValidateArqcMCHPKC fn = new EmvValidateArqcMCHPKC();
		fn.setSession(
				(long) session.getID()); //EMV SESSION
		fn.setLabel(label); //IMMK-AC
		fn.setHandleKey(findSecretKey(session));
		fn.setDataHex(DATAHEX);
		fn.setPanHex(pan);
		fn.setPanSeqNumberHex("00"); //VERIFICAR
		
		fn.setAtcHex(EmvAPI.getATC(de55));
		fn.setCryptogramVersion("10");
		fn.setArqcHex(ARQC_HEX_Calculated);
		fn.call();

		ARQC_HEX_Calculated = fn.getArqcHex();
		if(ARQC_Received.equalsIgnoreCase(ARQC_HEX_Calculated))
			System.out.println("Cryptogram ARQC valited Ok, card is genuine");
		else
			System.out.println("Cryptogram ARQC valited Error");

		
		return ARQC_Received.equalsIgnoreCase(ARQC_HEX_Calculated);
	}
	
	/**
	 * Obtem o ATC formatado a partir do DE55
	 * 
	 * @param de55 Bloco de dados TLV de chip
	 * @return ATC formatado
	 */
	private static String getATC(String de55) {
		String atc = EmvAPI.getATCOnly(de55);
		//Pegando o UN e acrescentando no ATC
	    int posUN = indexOfTag(de55, "9F37");
	    int tamUN = Integer.valueOf(de55.substring(posUN+("9F37".length()), posUN+("9F37".length()+2 )), 16);
	    String un = de55.substring(posUN+("9F37".length()+2 ) , posUN+("9F37".length()+2 ) + (tamUN * 2));
		return atc+"0000"+un;
	}
	
	/**
	 * Obtem o ATC do DE55
	 * 
	 * @param de55 Bloco de dados TLV de chip
	 * @return ATC
	 */
	public static String getATCOnly(String de55) {
		int posATC = indexOfTag(de55, "9F36");
		int tamATC = Integer.valueOf(de55.substring(posATC+("9F36".length()), posATC+("9F36".length()+2 )), 16);
		return de55.substring(posATC+("9F36".length()+2 ) , posATC+("9F36".length()+2 ) + (tamATC * 2));
	}
	
	/**
	 * Percorre o DE55 tag a tag (comprimentos hexa, forma curta ou longa) e devolve a posicao da tag
	 * 
	 * @param de55 Bloco de dados TLV de chip
	 * @param tag Tag procurada
	 * @return Posicao da tag no DE55
	 */
	private static int indexOfTag(String de55, String tag) {
		int pos = 0;
		while (!de55.startsWith(tag, pos)) {
			if (pos >= de55.length())
				throw new IllegalArgumentException("Tag " + tag + " ausente no DE55");
			pos += (Integer.valueOf(de55.substring(pos, pos + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			int tam = Integer.valueOf(de55.substring(pos, pos + 2), 16);
			int bytesTam = tam > 0x80 ? tam - 0x80 : 0;
			if (bytesTam > 0)
				tam = Integer.valueOf(de55.substring(pos + 2, pos + 2 + bytesTam * 2), 16);
			pos += 2 + bytesTam * 2 + tam * 2;
		}
		return pos;
	}
	
	/**
	 * Obtem o cryptograma ARQC do DE55
	 * 
	 * @param de55 Bloco de dados TLV de chip
	 * @return Valor do cryptograma
	 */
	public static String getRequestCryptogram(String de55) {
		int posCrypt = indexOfTag(de55, "9F26");
		int tam = Integer.valueOf(de55.substring(posCrypt+("9F26".length()),posCrypt+("9F26".length()+2 )), 16);
		return de55.substring(posCrypt+("9F26".length()+2 ) , posCrypt+("9F26".length()+2 ) + (tam*2));
	}
	
	/**
	 * Gera o cryptograma ARPC para resposta a um criptograma de cartao.
	 * 
	 * @param pan PAN do cartao (SEM DV)
	 * @param de55 Bloco de dados TLV de chip
	 * @param responseCodeHex Codigo de resposta HEXA
	 * @param session Sessao do HSM
	 * @return Cryptograma ARPC
	 * @throws EmvException em caso de erro
	 */
	public static String generateResponseCryptogram(String pan, String de55, String responseCodeHex, Resource session) throws EmvException{
		byte[] bufArpcHex = new byte[32];
		Arrays.fill(bufArpcHex, (byte) 32);
		String ARPC_HEX_Calculated = new String(bufArpcHex);
		
		EmvGenerateArpcMCHPKC fn = new EmvGenerateArpcMCHPKC();
		fn.setSession(
				(long) session.getID()); //EMV SESSION
		fn.setLabel(label); //IMMK-AC
		fn.setHandleKey(findSecretKey(session));
		
		fn.setArqcHex(EmvAPI.getRequestCryptogram(de55));
		
		fn.setPanHex(pan);
		fn.setPanSeqNumberHex("00"); //VERIFICAR
		fn.setAtcHex(EmvAPI.getATCOnly(de55));
		fn.setCsuHex("008200000");
		fn.setArpcresponsecode(responseCodeHex);
		fn.setCryptogramVersion("10");
		fn.setArpcHex(ARPC_HEX_Calculated);
		fn.call();
		return fn.getArpcHex();
	}
	
	private static void closeSession(Resource session) throws EmvException{
		EmvCloseSessionMCHPKC fn = new EmvCloseSessionMCHPKC();
		fn.setSession(
				(long) session.getID());
		fn.call();
	}
	
	private static String formatDE55(String de55) throws EmvException{
		byte[] bufDataHex = new byte[255];
		Arrays.fill(bufDataHex, (byte) 32);
		String DATAHEX = new String(bufDataHex);
		EMVFormatDE55MCHIP fn = new EMVFormatDE55MCHIP();
		fn.setDe55Hex(de55);
		fn.setCamHex(DATAHEX);
		fn.setPadding((byte) 1);
		fn.call();
		return fn.getCamHex();
	}
	
	private static long findSecretKey(Resource session) throws EmvException{
		EmvFindSecretKeyMCHPKC fn = new EmvFindSecretKeyMCHPKC();
		fn.setLabelMk(label);
		fn.setSession((long) session.getID());
		fn.call();
		return fn.getDerivedHandle();
	}
}
