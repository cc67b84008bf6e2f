/*
 * Drives each realm the way WildFly does: initialize with one shared configuration, then
 * verifyEvidence on a password guess. It runs against an in-memory UnboundID directory and an H2
 * database loaded from the files under ../stubs. Setup fills the map from realm.properties, then
 * points ldapUrl at the directory's real port and binds the H2 DataSource under the configured
 * dsJndiName. The map is static and shared by every test, so a test that changes an entry restores
 * the old value in finally.
 */
package br.gov.garlatro.aghu.casca.autenticacao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.wildfly.security.auth.SupportLevel;
import org.wildfly.security.auth.principal.NamePrincipal;
import org.wildfly.security.evidence.PasswordGuessEvidence;
import org.wildfly.security.evidence.X509PeerCertificateChainEvidence;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Runs the realms as WildFly does, against the stand-ins in stubs/. */
class AghuseSecurityRealmTest {

	private static final Map<String, String> configuration = new HashMap<>();
	private static InMemoryDirectoryServer diretorio;

	@BeforeAll
	static void iniciarStandIns() throws Exception {
		Properties propriedades = new Properties();
		// Relative paths resolve against the working directory, so the tests must run from the
		// module folder.
		propriedades.load(new FileReader("../stubs/realm.properties"));
		propriedades.forEach((chave, valor) -> configuration.put((String) chave, (String) valor));

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=aghu");
		// Port 0 lets the system pick a free port, which is read back below for ldapUrl.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		diretorio = new InMemoryDirectoryServer(config);
		diretorio.importFromLDIF(true, "../stubs/ldap/usuarios.ldif");
		diretorio.startListening();
		configuration.put("ldapUrl", "ldap://127.0.0.1:" + diretorio.getListenPort());

		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after the script's connection closes;
		// without it the data would vanish before the realms query it.
		ds.setURL("jdbc:h2:mem:aghu;DB_CLOSE_DELAY=-1");
		try (Connection conn = ds.getConnection()) {
			conn.createStatement().execute("RUNSCRIPT FROM '../stubs/db/aghu.sql'");
		}
		new InitialContext().rebind(configuration.get("dsJndiName"), ds);
	}

	@AfterAll
	static void pararDiretorio() {
		diretorio.shutDown(true);
	}

	/**
	 * Initializes the fresh realm before lookup, as WildFly does, and returns verifyEvidence's
	 * answer, so every refusal shows up as false rather than an exception.
	 */
	private static boolean autenticar(AghuseBaseSecurityRealm realm, String login, String senha) throws Exception {
		realm.initialize(configuration);
		return realm.getRealmIdentity(new NamePrincipal(login))
				.verifyEvidence(new PasswordGuessEvidence(senha.toCharArray()));
	}

	@Test
	void ldapAutenticaNoDiretorioEValidaNoNegocio() throws Exception {
		assertTrue(autenticar(new AghuseLdapSecurityRealm(), "maria", "senha-maria"));
		assertFalse(autenticar(new AghuseLdapSecurityRealm(), "maria", "errada"));
		assertFalse(autenticar(new AghuseLdapSecurityRealm(), "maria", ""));
		// This login binds in the directory in the AghusePesquisaSecurityRealm test below, so its
		// refusal here comes from the business query.
		assertFalse(autenticar(new AghuseLdapSecurityRealm(), "jose", "senha-jose"));
	}

	@Test
	void apenasNegocialIgnoraASenha() throws Exception {
		// Any password passes for an authorized login; an unauthorized one still fails.
		assertTrue(autenticar(new AghuseApenasNegocialSecurityRealm(), "maria", "qualquer"));
		assertFalse(autenticar(new AghuseApenasNegocialSecurityRealm(), "jose", "qualquer"));
	}

	@Test
	void apiValidaTokenNaData() throws Exception {
		assertTrue(autenticar(new AghuseApiSecurityRealm(), "maria", "token-valido"));
		assertFalse(autenticar(new AghuseApiSecurityRealm(), "maria", "token-errado"));
		assertFalse(autenticar(new AghuseApiSecurityRealm(), "maria", "token-vencido"));
		// An empty login is refused even with the valid token.
		assertFalse(autenticar(new AghuseApiSecurityRealm(), "", "token-valido"));
	}

	@Test
	void pesquisaAutenticaLocalNoDiretorioEExternoPeloHash() throws Exception {
		assertTrue(autenticar(new AghusePesquisaSecurityRealm(), "jose", "senha-jose"));
		assertTrue(autenticar(new AghusePesquisaSecurityRealm(), "ana@externo.org", "senha-ana"));
		assertFalse(autenticar(new AghusePesquisaSecurityRealm(), "ana@externo.org", "errada"));
		assertFalse(autenticar(new AghusePesquisaSecurityRealm(), "ana@externo.org", ""));
		assertFalse(autenticar(new AghusePesquisaSecurityRealm(), "rui@externo.org", "senha-rui"));
		assertFalse(autenticar(new AghusePesquisaSecurityRealm(), "leo@externo.org", "senha-leo"));
		assertFalse(autenticar(new AghusePesquisaSecurityRealm(), "ninguem@externo.org", "senha-ana"));
		// holding the local domain, the login goes to the directory, not to the hash
		assertFalse(autenticar(new AghusePesquisaSecurityRealm(), "ana@aghu.local", "senha-ana"));
	}

	@Test
	void pesquisaApenasNegocialValidaLocalNoNegocioEExternoPeloCadastro() throws Exception {
		assertTrue(autenticar(new AghusePesquisaApenasNegocialSecurityRealm(), "maria", "qualquer"));
		assertFalse(autenticar(new AghusePesquisaApenasNegocialSecurityRealm(), "jose", "senha-jose"));
		assertTrue(autenticar(new AghusePesquisaApenasNegocialSecurityRealm(), "ana@externo.org", "qualquer"));
		assertFalse(autenticar(new AghusePesquisaApenasNegocialSecurityRealm(), "ninguem@externo.org", "qualquer"));
		// An empty password is refused although other passwords are ignored.
		assertFalse(autenticar(new AghusePesquisaApenasNegocialSecurityRealm(), "ana@externo.org", ""));
	}

	@Test
	void falhasDeInfraestruturaRecusamOLogin() throws Exception {
		AghuseLdapSecurityRealm realm = new AghuseLdapSecurityRealm();
		// Map.put returns the previous value, which the finally block puts back.
		String dsJndiName = configuration.put("dsJndiName", "java:/Inexistente");
		try {
			// The bind succeeds but the DataSource lookup fails; the resulting LoginException must
			// surface as false.
			assertFalse(autenticar(realm, "maria", "senha-maria"));
			assertFalse(autenticar(new AghuseApiSecurityRealm(), "maria", "token-valido"));
		} finally {
			configuration.put("dsJndiName", dsJndiName);
		}
		// Nothing listens on port 1, so the bind fails with a NamingException other than
		// AuthenticationException.
		String ldapUrl = configuration.put("ldapUrl", "ldap://127.0.0.1:1");
		try {
			assertFalse(autenticar(realm, "maria", "senha-maria"));
		} finally {
			configuration.put("ldapUrl", ldapUrl);
		}
		assertEquals(SupportLevel.SUPPORTED, realm.getEvidenceVerifySupport(PasswordGuessEvidence.class, null));
		assertEquals(SupportLevel.UNSUPPORTED,
				realm.getEvidenceVerifySupport(X509PeerCertificateChainEvidence.class, null));
	}
}
