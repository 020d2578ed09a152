/*
 * Keeps logged-in HSM sessions for callers to borrow and return. The constructor initializes the
 * cryptoki library and opens poolSize sessions into unlocked. getResource moves one session to
 * locked, and release moves it back. Both methods synchronize on the pool, so the two lists change
 * only under its lock.
 */
package br.com.valvator.hsmpool;

import br.com.jalrevel.EmvException;
import br.com.jalrevel.EmvInitializeMCHPKC;
import br.com.jalrevel.EmvOpenSessionMCHPKCSlotID;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EMVPool implements Pool {
	private int size;
	private List<Resource> locked;
	private List<Resource> unlocked;
	private String pin;
	private String criptoki;
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
	
	public EMVPool(String hsmPIN, String pathCriptoki, int poolSize) {
		locked = new ArrayList<Resource>();
		unlocked = new ArrayList<Resource>();
		this.size = poolSize;
		this.pin = hsmPIN;
		this.criptoki = pathCriptoki;
		init();
	}
	
	@Override
	synchronized public Resource getResource() {
		Resource ret = null;
		
		// With none free, the pool grows by another size sessions instead of waiting. For example,
		// size 4 with all 4 borrowed ends up with 8 open sessions.
		if(unlocked.size() == 0) {
			openSessions();			
		}
		
		ret = unlocked.remove(0);
		locked.add(ret);

		return ret;
	}

	@Override
	synchronized public void release(Resource r) {
		// The remove call matches through EMVSession.equals, by session number.
		locked.remove(r);
		unlocked.add(r);
	}
	
	private void init() {
		try {
			initializeHSM();
			this.log("Inicializando sessoes do HSM...");
			openSessions();
			this.log("Sessoes do HSM inicializadas.");
			this.log("Sessoes abertas: " + unlocked.size());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("N\u00e3o foi poss\u00edvel inicializar as sess\u00f5es do HSM", e);
		}		
	}
	
	/**
	 * Abre o numero de sessoes definido pelo tamanho do pool.
	 */
	private void openSessions() {
		try {
			for(int i = 0; i < size; i++) {
				long session = openSessionHSM();
				unlocked.add(new EMVSession(session));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("N\u00e3o foi poss\u00edvel inicializar as sess\u00f5es do HSM", e);
		}		
	}
	
	private void initializeHSM() throws EmvException {
		try {
			EmvInitializeMCHPKC fn = new EmvInitializeMCHPKC();
			fn.setCriptokiDll(criptoki);
			fn.setHsmType((byte) 0x04);
			fn.call();
		}
		catch(EmvException e) {
			// Only the already-initialized code is swallowed, so startup continues. Any other code
			// propagates, and init wraps it in a RuntimeException.
			if(e.getCode() != EmvException.Error.CKR_CRYPTOKI_ALREADY_INITIALIZED.getCode())
				throw e;
			this.log("Criptoki ja inicializada! Continuando o startup...");
		}
	}

	private long openSessionHSM() throws EmvException {
		EmvOpenSessionMCHPKCSlotID fn = new EmvOpenSessionMCHPKCSlotID();
		fn.setPin(pin);
		// Every session opens on slot 1 with login using the configured PIN.
		fn.setSlotId(1L);
		fn.setLogintoHSM((byte) 0x01);
		fn.call();
		return fn.getSession();
	}
	
    private void log(String msg) {
        System.out.println("[EMVPool - " + this.sdf.format(new Date(System.currentTimeMillis())) + "] " + msg);
    }

}
