/*
 * Authenticates a principal by running a configured SQL query that must return at least one row
 * for the login name, the guessed password as text and the current date. initialize reads the
 * query from the "principalsQuery" key after the parent's setup, so it must run before any login.
 * efetuarAutenticacao delegates to executeValidationQuery, which looks up the inherited dsJndiName
 * through JNDI, binds the three parameters and turns a missing row, a lookup failure or an SQL
 * error into a LoginException. executarAutenticacaoNegocial only rejects a null or empty login
 * name.
 */
package br.gov.garlatro.aghu.casca.autenticacao;

import java.security.Principal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.wildfly.security.evidence.PasswordGuessEvidence;

public class AghuseApiSecurityRealm extends AghuseBaseSecurityRealm {

	/**
	 * SQL text with three positional parameters (login, password, date); it stays null until
	 * initialize runs.
	 */
	private String principalsQuery;

	@Override
	public void initialize(final Map<String, String> configuration) {
		super.initialize(configuration);

		LOGGER.debug("Reading ApiSecurityRealm Properties...");
		principalsQuery = configuration.get("principalsQuery");
	}

	@Override
	protected boolean efetuarAutenticacao(Principal principal, PasswordGuessEvidence guess)
		throws LoginException {
		
		return executeValidationQuery(principal, guess);
	}

	@Override
	protected void executarAutenticacaoNegocial(Principal principal)
		throws LoginException {

		// validações de login
		if (principal == null || principal.getName() == null
				|| "".equals(principal.getName())) {	        
			throw new LoginException("Login nao informado.");
		}

	}

	private boolean executeValidationQuery(Principal principal, PasswordGuessEvidence guess)
			throws LoginException {

		LOGGER.debug("AghuseApiSecurityRealm.executeQuery()");
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			InitialContext ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup(dsJndiName);
			conn = ds.getConnection();
			ps = conn.prepareStatement(principalsQuery);

			// Parameter order is fixed: the configured query must expect the login first, the
			// password as plain characters second and the date third.
			ps.setString(1, principal.getName());
			ps.setString(2, String.valueOf(guess.getGuess()));
			// The current instant is wrapped as a java.sql.Date so the query can compare it
			// against validity dates.
			ps.setDate(3, new Date(Calendar.getInstance().getTime().getTime()));
			rs = ps.executeQuery();

			// Only the existence of a row matters: no column is read, so any returned row counts
			// as a valid token.
			if (!rs.next()) {
				throw new LoginException(
						"Não foi encontrado token válido" + principal.getName());
			}
	
		} catch (NamingException ex) {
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
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
				}
			}
		}

		// This is reached only when a row was found, because every failure path throws instead of
		// returning false.
		return true;
	}

}
