/*
 * Holds a cached string with the second it was created; valido is true while the elapsed whole
 * seconds stay within MAX_VALIDADE.
 */
package com.eldalor;

import java.util.Date;

public class CacheItem {

	private static int MAX_VALIDADE;

	private String conteudo;
	private long obtido;

	public CacheItem(String conteudo) {
		
		this.conteudo = conteudo;
		obtido = new Date().getTime() / 1000l;
		
	}

	public boolean valido() {

		long agora = new Date().getTime() / 1000l;

		return agora - obtido <= MAX_VALIDADE;
	}

	public String getConteudo() {
		return conteudo;
	}

}
