package br.com.valvator.hsmpool;

/**
 * Comportamento de um pool de recursos.
 */
public interface Pool {
	Resource getResource();
	
	void release(Resource session);
}
