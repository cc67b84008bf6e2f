/*
 * Gives the WildFly Elytron custom realms one shared login flow. getRealmIdentity wraps each
 * principal in an identity that accepts only PasswordGuessEvidence and passes it to the subclass's
 * efetuarAutenticacao. When that succeeds, it runs a business check that must find a row for the
 * login, using the query and DataSource named in the configuration. initialize must run before any
 * verification, since it fills both values that check reads. Every LoginException from either step
 * is logged and becomes false.
 */
package br.gov.garlatro.aghu.casca.autenticacao;

import java.security.Principal;
import java.security.spec.AlgorithmParameterSpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.jboss.logging.Logger;
import org.wildfly.security.auth.SupportLevel;
import org.wildfly.security.auth.principal.NamePrincipal;
import org.wildfly.security.auth.server.RealmIdentity;
import org.wildfly.security.auth.server.SecurityRealm;
import org.wildfly.security.credential.Credential;
import org.wildfly.security.evidence.Evidence;
import org.wildfly.security.evidence.PasswordGuessEvidence;

/**
 * Base dos custom-realm do Elytron: o WildFly cria o realm pelo nome da classe e chama
 * {@link #initialize(Map)} com a configuration do realm.
 */
public abstract class AghuseBaseSecurityRealm implements SecurityRealm {

	protected static final Logger LOGGER = Logger.getLogger(AghuseBaseSecurityRealm.class);

	/**
	 * JNDI name of the DataSource for the business check, and the SQL it runs with the login as
	 * its first parameter; both stay null when their keys are absent.
	 */
	protected String dsJndiName;
	protected String validarAutenticacaoNegocial;

	public void initialize(final Map<String, String> configuration) {
		LOGGER.debug("Reading SecurityRealm Properties...");
		dsJndiName = configuration.get("dsJndiName");
		validarAutenticacaoNegocial = configuration.get("validarAutenticacaoNegocial");
	}

	@Override
	public RealmIdentity getRealmIdentity(final Principal principal) {
		// A new identity per lookup; it keeps the original principal, which verifyEvidence hands
		// to the subclass and to the business check.
		return new AghuseRealmIdentity(principal.getName()) {

			private static final long serialVersionUID = 1L;

			@Override
			public Principal getRealmIdentityPrincipal() {
				return new NamePrincipal(getName());
			}

			@Override
			public SupportLevel getCredentialAcquireSupport(Class<? extends Credential> credentialType,
					String algorithmName, AlgorithmParameterSpec parameterSpec) {
				return SupportLevel.UNSUPPORTED;
			}

			@Override
			public <C extends Credential> C getCredential(Class<C> credentialType) {
				return null;
			}

			@Override
			public SupportLevel getEvidenceVerifySupport(Class<? extends Evidence> evidenceType, String algorithmName) {
				return AghuseBaseSecurityRealm.this.getEvidenceVerifySupport(evidenceType, algorithmName);
			}

			@Override
			public boolean verifyEvidence(Evidence evidence) {
				// Other evidence types are refused before any subclass code runs.
				if (!(evidence instanceof PasswordGuessEvidence guess)) {
					return false;
				}
				try {
					// The business check runs only after the password check returns true; it
					// signals refusal by throwing, so reaching return true means both passed.
					if (efetuarAutenticacao(principal, guess)) {
						executarAutenticacaoNegocial(principal);
						return true;
					}
				} catch (LoginException e) {
					// Wrong passwords arrive here too, as FailedLoginException, so they are logged
					// at error level like infrastructure failures.
					LOGGER.error(e.getMessage(), e);
				}
				return false;
			}

			@Override
			public boolean exists() {
				// Every name is reported as existing, so an unknown login is turned down by
				// verifyEvidence rather than at lookup.
				return true;
			}
		};
	}

	@Override
	public SupportLevel getCredentialAcquireSupport(Class<? extends Credential> credentialType,
			String algorithmName, AlgorithmParameterSpec parameterSpec) {
		return SupportLevel.UNSUPPORTED;
	}

	@Override
	public SupportLevel getEvidenceVerifySupport(Class<? extends Evidence> evidenceType, String algorithmName) {
		// isAssignableFrom also accepts subclasses of PasswordGuessEvidence; any other type, such
		// as a certificate chain, gets UNSUPPORTED.
		return PasswordGuessEvidence.class.isAssignableFrom(evidenceType) ? SupportLevel.SUPPORTED
				: SupportLevel.UNSUPPORTED;
	}

	/**
	 * Subclasses return true for a matching password; a refusal may be false or a LoginException,
	 * and verifyEvidence treats both as false.
	 */
	protected abstract boolean efetuarAutenticacao(Principal principal, PasswordGuessEvidence guess)
		throws LoginException;

	protected void executarAutenticacaoNegocial(Principal principal)
		throws LoginException {

		validarAutenticacaoNegocial(principal, dsJndiName, validarAutenticacaoNegocial);
	}

	/**
	 * Any row for the login authorizes it and its columns are never read; zero rows throws
	 * FailedLoginException, which passes through the catches below unchanged.
	 */
	protected void validarAutenticacaoNegocial(Principal principal, String dsJndiName, String query)
			throws LoginException {

		LOGGER.debug("Validando autenticacao negocial: " + principal.getName());
		try {
			DataSource ds = (DataSource) new InitialContext().lookup(dsJndiName);
			try (Connection conn = ds.getConnection();
					PreparedStatement ps = conn.prepareStatement(query)) {
				ps.setString(1, principal.getName());
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						throw new FailedLoginException(
								"Usuário não autorizado no sistema: " + principal.getName());
					}
				}
			}
		} catch (NamingException ex) {
			// Lookup and SQL failures are rewrapped as LoginException with the cause attached, so
			// verifyEvidence refuses the login instead of propagating them.
			LOGGER.error("Não encontrou data source", ex);
			final LoginException le = new LoginException(
					"Nao encontrou o datasource para validar credenciais");
			le.initCause(ex);
			throw le;
		} catch (SQLException ex) {
			LOGGER.error("Erro na execução da query", ex);
			final LoginException le = new LoginException(
					"Ocorreu um erro ao executar consulta para validacao de credenciais");
			le.initCause(ex);
			throw le;
		}
	}

}
