/*
 * Splits research logins with the inherited isUsuarioLocal. Local users go to
 * validarAutenticacaoNegocial with the inherited data source name and setting. External users only
 * need getHashSenha to find a usable stored hash. An empty guess is rejected first, but the guess
 * itself is not passed on in the local branch and is not compared in the external one.
 */
package br.gov.garlatro.aghu.casca.autenticacao;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.wildfly.security.evidence.PasswordGuessEvidence;

public class AghusePesquisaApenasNegocialSecurityRealm extends AghusePesquisaSecurityRealm {

	@Override
	public void initialize(final Map<String, String> configuration)  {
		super.initialize(configuration);
	}

	@Override
	protected boolean efetuarAutenticacao(Principal principal, PasswordGuessEvidence guess)
		throws LoginException {

		// A missing or empty password is rejected before any lookup, exactly as in the parent.
		if (guess == null || guess.getGuess() == null
				|| guess.getGuess().length == 0) {
			throw new FailedLoginException(
					"Favor Informar Senha.");
		}
		
		if (isUsuarioLocal(principal)) {
			validarAutenticacaoNegocial(principal, dsJndiName,
					validarAutenticacaoNegocial);
		} else {
			LOGGER.debug("Vai autenticar um usuário externo a instituição.");
			autenticaBD(principal, guess);
		}

		return true;
	}
	
	/**
	 * Overrides the parent so the guess is never hashed or compared. Any LoginException from
	 * getHashSenha (unknown, inactive, profile-less or hashless user) is rethrown as a
	 * FailedLoginException with the same message.
	 */
	@Override
	protected void autenticaBD(Principal principal, PasswordGuessEvidence guess) throws FailedLoginException {
		String hashSenhaGravadaBD;
		try {
			hashSenhaGravadaBD = getHashSenha(principal.getName());
		} catch (LoginException e) {
			LOGGER.error(e.getMessage(), e);
			throw new FailedLoginException(e.getMessage());
		}
		
		if (hashSenhaGravadaBD == null) {
			LOGGER.debug("Senha informada pelo usuário ["+principal.getName()+"] não é compatível com a senha do cadastro.");
			throw new FailedLoginException("Usuário ou senha incorretos");
		}
		
	}
	
}
