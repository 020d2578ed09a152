package br.com.valvator.hsmpool;

/**
 * Representa um recurso de um pool
 */
public interface Resource {
	Object getID();
}
