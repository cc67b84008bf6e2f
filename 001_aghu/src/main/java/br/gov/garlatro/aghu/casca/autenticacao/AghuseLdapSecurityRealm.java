/*
 * Checks a password by opening an LDAP simple bind as the DN made from ldapUserDn and the login,
 * then closing it at once. A successful bind is the whole check, after which the base class runs
 * its business query.
 */
package br.gov.garlatro.aghu.casca.autenticacao;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.wildfly.security.evidence.PasswordGuessEvidence;

/**
 * Autentica no diretorio (LDAP, Active Directory) com um bind simples como ldapUserDn, cujo {0} e o login.
 */
public class AghuseLdapSecurityRealm extends AghuseBaseSecurityRealm {

	private String ldapUrl;
	private String ldapUserDn;

	@Override
	public void initialize(final Map<String, String> configuration) {
		// Base keys first, since the business check after a successful bind needs them.
		super.initialize(configuration);

		LOGGER.debug("Reading LdapSecurityRealm Properties...");
		ldapUrl = configuration.get("ldapUrl");
		ldapUserDn = configuration.get("ldapUserDn");
	}

	@Override
	protected boolean efetuarAutenticacao(Principal principal, PasswordGuessEvidence guess)
		throws LoginException {

		// um bind simples sem senha e anonimo, e o diretorio o aceita
		if (guess == null || guess.getGuess() == null
				|| guess.getGuess().length == 0) {
			throw new FailedLoginException(
					"Favor Informar Senha.");
		}

		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		// MessageFormat puts the login in place of {0}: a pattern uid={0},ou=x with login abc
		// gives uid=abc,ou=x.
		env.put(Context.SECURITY_PRINCIPAL, MessageFormat.format(ldapUserDn, principal.getName()));
		env.put(Context.SECURITY_CREDENTIALS, String.valueOf(guess.getGuess()));

		try {
			new InitialDirContext(env).close();
		} catch (AuthenticationException ex) {
			// A rejected bind means a wrong login or password and becomes a plain
			// FailedLoginException; other directory errors, such as an unreachable server, are
			// logged and wrapped below.
			throw new FailedLoginException("Usuário ou senha incorretos");
		} catch (NamingException ex) {
			LOGGER.error("Erro ao autenticar no diretorio", ex);
			final LoginException le = new LoginException(
					"Ocorreu um erro ao autenticar no diretorio");
			le.initCause(ex);
			throw le;
		}
		return true;
	}

}
