/*
 * Extends the base realm with an authentication step that accepts every principal and guess
 * without reading either, so this step never rejects a login.
 */
package br.gov.garlatro.aghu.casca.autenticacao;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.wildfly.security.evidence.PasswordGuessEvidence;

public class AghuseApenasNegocialSecurityRealm extends AghuseBaseSecurityRealm {

	@Override
	public void initialize(Map<String, String> configuration)  {
		super.initialize(configuration);
	}

	/**
	 * Always returns true and never throws.
	 */
	@Override
	protected boolean efetuarAutenticacao(Principal principal, PasswordGuessEvidence guess)
		throws LoginException {
		
		//validacoes na camada de negocio
		return true;
	}

}
