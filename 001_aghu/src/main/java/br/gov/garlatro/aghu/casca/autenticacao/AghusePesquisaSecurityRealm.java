/*
 * Authenticates research-module logins against one of two stores, chosen by the shape of the login
 * name. Local names go to the parent class's efetuarAutenticacao; other names go to a password
 * hash read from the database. initialize must run first, reading dominioLocal and the
 * external-user query from configuration after the parent's setup. efetuarAutenticacao rejects an
 * empty guess, calls isUsuarioLocal and dispatches to autenticaAD or autenticaBD. autenticaBD gets
 * the stored hash through getHashSenha and compares it with the SHA-256 hex of the guess. Every
 * failure surfaces as an exception, never as a false return.
 */
package br.gov.garlatro.aghu.casca.autenticacao;

import java.security.Principal;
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

import org.apache.commons.codec.digest.DigestUtils;
import org.wildfly.security.evidence.PasswordGuessEvidence;

public class AghusePesquisaSecurityRealm extends AghuseLdapSecurityRealm {

	private static final String VALIDAR_AUTENTICACAO_USUARIO_EXTERNO_HCPA = "validarAutenticacaoUsuarioExternoHCPA"; 
	private static final String DOMINIO_LOCAL = "dominioLocal";
	
	/**
	 * Substring that marks a login as local; isUsuarioLocal lowercases it without a null check, so
	 * it must be configured.
	 */
	private String dominioLocal;
	/**
	 * SQL that takes the username in both parameters and returns the columns ATIVO, perfilcount
	 * and HASH_SENHA.
	 */
	private String validarAutenticacaoUsuarioExternoHCPA;

	@Override
	public void initialize(final Map<String, String> configuration)  {
		super.initialize(configuration);

		LOGGER.debug("Reading PesquisaSecurityRealm Properties...");
		dominioLocal = configuration.get(DOMINIO_LOCAL);
		validarAutenticacaoUsuarioExternoHCPA = configuration.get(VALIDAR_AUTENTICACAO_USUARIO_EXTERNO_HCPA);
	}

	@Override
	protected boolean efetuarAutenticacao(Principal principal, PasswordGuessEvidence guess)
		throws LoginException {

		if (guess == null || guess.getGuess() == null
				|| guess.getGuess().length == 0) {
			throw new FailedLoginException(
					"Favor Informar Senha.");
		}
		
		// A null or empty principal name is rejected inside isUsuarioLocal before either store is
		// tried.
		if (isUsuarioLocal(principal)) {
			LOGGER.debug("Vai autenticar um usuário local da instituição.");
			autenticaAD(principal, guess);
		} else {
			LOGGER.debug("Vai autenticar um usuário externo a instituição.");
			autenticaBD(principal, guess);
		}

		return true;
	}
	

	@Override
	protected void executarAutenticacaoNegocial(Principal principal)
		throws LoginException {
		
		LOGGER.debug("Checking autorization...");

		// validações de login
		if (principal == null || principal.getName() == null
				|| "".equals(principal.getName())) {	        
			throw new LoginException("Login nao informado.");
		}
	}
	
	/**
	 * Verifica se o usuário é local da instituição por conter o domínio com "@"
	 * 
	 * @param principal
	 * @return
	 */
	protected boolean isUsuarioLocal(final Principal principal) throws FailedLoginException {
		if (principal == null || principal.getName() == null
				|| principal.getName().isEmpty()) {
			throw new FailedLoginException("Não foi possível identificar o usuário.");
		}

		if (principal.getName().toLowerCase().indexOf(dominioLocal.toLowerCase()) > 0) {
			return true;
		}
		
		if (principal.getName().indexOf('@') >= 0) {
			return false;
		}

		// Plain names without '@' are treated as local.
		return true;
	}
	
	private void autenticaAD(Principal principal, PasswordGuessEvidence guess) throws LoginException {
		// Calls the parent's implementation explicitly, because calling this class's
		// efetuarAutenticacao would dispatch back here and recurse.
		super.efetuarAutenticacao(principal, guess);
	}
	
	protected void autenticaBD(Principal principal, PasswordGuessEvidence guess) throws FailedLoginException {
		String hashSenhaGravadaBD;
		try {
			hashSenhaGravadaBD = getHashSenha(principal.getName());
		} catch (LoginException e) {
			LOGGER.error(e.getMessage(), e);
			throw new FailedLoginException(e.getMessage());
		}

		// sha256Hex yields lowercase hex of the password's characters, so the stored HASH_SENHA
		// must be in that exact form to match; the same digest in uppercase hex is rejected.
		String hashSenhaInformada = DigestUtils.sha256Hex(String.valueOf(guess.getGuess()));
		
		if (!hashSenhaInformada.equals(hashSenhaGravadaBD)) {
			LOGGER.debug("Senha informada pelo usuário ["+ principal.getName() + "] não é compatível com a senha do cadastro.");
			throw new FailedLoginException("Usuário ou senha incorretos");
		}
		
	}
	
	/**
	 * Returns a non-empty HASH_SENHA for the username or throws; only the first result row is
	 * read.
	 */
	protected String getHashSenha(final String username) throws LoginException {

		LOGGER.debug("user: " + username);
		LOGGER.debug("ds: " + dsJndiName);
		LOGGER.debug("validacao: " + validarAutenticacaoUsuarioExternoHCPA);

     	Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String hashSenha = null;

		try {
			InitialContext ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup(dsJndiName);
			conn = ds.getConnection();
			ps = conn.prepareStatement(validarAutenticacaoUsuarioExternoHCPA);

			// The same username is bound to both placeholders, so the configured query must expect
			// it in both.
			ps.setString(1, username);
			ps.setString(2, username);

			rs = ps.executeQuery();

			if (!rs.next()) {
				throw new LoginException("Este usuário não foi encontrado no sistema ou não possui senha cadastrada: " + username);
			}
			
			// Checks run in a fixed order (active flag, then profile count, then hash), so the
			// first failing rule decides the message.
			boolean usuarioAtivo = rs.getBoolean("ATIVO");
			if (!usuarioAtivo) {
				throw new LoginException("Este usuário está inativo no sistema: " + username);
			}

			// getLong returns 0 for SQL NULL, so a missing count is rejected like a user with no
			// profiles.
			Long perfilCount = rs.getLong("perfilcount");

			if (perfilCount <= 0) {
				throw new LoginException("Usuário [" + username + "] não tem perfil associado ou todos seus perfis estão inativos.");
			}
			
			hashSenha = rs.getString("HASH_SENHA");

			if (hashSenha == null || hashSenha.isEmpty()) {
				throw new LoginException("Usuário [" + username + "] não tem senha cadastrada no sistema.");
			}
		
		} catch (NamingException ex) {
			final LoginException le = new LoginException(
					"Erro ao pesquisar datasource para login: " + ex.getMessage());
			le.initCause(ex);
			throw le;
		} catch (SQLException ex) {
			final LoginException le = new LoginException(
					"Ocorreu um erro ao executar validacao de credenciais: " + ex.getMessage());
			le.initCause(ex);
			throw le;
		} finally {
			// Resources are closed in reverse order, and close failures are ignored.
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

		return hashSenha;
	}

}
