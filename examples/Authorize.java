import br.com.valvator.emv.CVCAPI;
import br.com.valvator.emv.EmvAPI;
import br.com.valvator.hsmpool.EMVPool;
import br.com.valvator.hsmpool.Resource;

/**
 * What a caller of the API does for one card: checks the ARQC of its DE55, answers it with an
 * ARPC, and makes its CVC with the keys CVKA and CVKB.
 *
 * java -cp target/classes -Djecmchpkc.library=... -Dcryptoki.library=... -Dhsm.pin=...
 *      examples/Authorize.java PAN DE55 EXPIRY(YYMM) SERVICE_CODE
 */
public class Authorize {
	public static void main(String[] args) throws Exception {
		String pan = args[0], de55 = args[1], expiry = args[2], serviceCode = args[3];
		EmvAPI.loadLibrary(System.getProperty("jecmchpkc.library"));
		EMVPool pool = new EMVPool(System.getProperty("hsm.pin"), System.getProperty("cryptoki.library"), 1);
		Resource session = pool.getResource();
		try {
			System.out.println("ARQC valid: " + EmvAPI.validateRequestCryptogram(pan, de55, session));
			System.out.println("ARPC: " + EmvAPI.generateResponseCryptogram(pan, de55, "3030", session));
			System.out.println("CVC: " + CVCAPI.gerarCVC(pan, expiry, serviceCode, "CVKA", "CVKB", session));
		} finally {
			pool.release(session);
		}
	}
}
