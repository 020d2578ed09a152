/*
 * Wraps an HSM session handle as a pool Resource. getID returns the handle boxed as a Long, and
 * equals and hashCode compare by handle.
 */
package br.com.valvator.hsmpool;

/**
 * Wrapper de uma sessao de HSM
 */
public class EMVSession implements Resource {
	private long session;

	public EMVSession(long session) {
		this.session = session;
	}

	@Override
	public Object getID() {
		return session;
	}

	@Override
	public boolean equals(Object obj) {
		return this.session == ((EMVSession) obj).session;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(session).hashCode();
	}

}
