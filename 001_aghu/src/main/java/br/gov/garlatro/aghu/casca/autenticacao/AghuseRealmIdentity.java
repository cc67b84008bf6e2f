/*
 * Abstract base for realm identities. It holds a login name, a numeric tipo (TIPO_APP, TIPO_API or
 * TIPO_PESQUISA) and a mutable encryptedResult string. The credential and evidence operations of
 * RealmIdentity are left to subclasses. Equality and hashing use only the name, so identities with
 * the same name but a different tipo or encryptedResult are equal and collide as map keys.
 */
package br.gov.garlatro.aghu.casca.autenticacao;

import java.io.Serializable;
import java.security.Principal;
import java.security.spec.AlgorithmParameterSpec;

import org.wildfly.security.auth.SupportLevel;
import org.wildfly.security.auth.server.RealmIdentity;
import org.wildfly.security.auth.server.RealmUnavailableException;
import org.wildfly.security.credential.Credential;
import org.wildfly.security.evidence.Evidence;

public abstract  class AghuseRealmIdentity  implements RealmIdentity, Serializable {
	
	private static final long serialVersionUID = -2332075821720952198L;
	/**
	 * Type codes kept in tipo; constructors without a type leave it at TIPO_APP.
	 */
	public static final int TIPO_APP=0;
	public static final int TIPO_API=1;
	public static final int TIPO_PESQUISA=2;
	
	private int tipo = TIPO_APP;
	private String name;
	private String encryptedResult;
	
	/**
	 * Leaves name null, and equals and hashCode dereference name, so an instance built this way
	 * must not be compared or hashed.
	 */
	public AghuseRealmIdentity() {
		super();
	}

	/**
	 * Rejects a null name so that equals and hashCode can rely on it.
	 */
	public AghuseRealmIdentity(String namePrincipal) {
		if (namePrincipal == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		this.name = namePrincipal;
	}
	
	public AghuseRealmIdentity(String namePrincipal, int tipo) {
		if (namePrincipal == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		this.name = namePrincipal;
		this.tipo = tipo; 
	}
	
	
	
	public String getName() {
		return	name;
	}
	
	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	
	
	public String getEncryptedResult() {
		return encryptedResult;
	}

	public void setEncryptedResult(String encryptedResult) {
		this.encryptedResult = encryptedResult;
	}

	@Override
	public String toString() {
		return "AghuPrincipal:  " + name;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (this == o) {
			return true;
		}

		// Any AghuseRealmIdentity subclass passes this test, so identities of different concrete
		// classes are equal when their names match.
		if (!(o instanceof AghuseRealmIdentity that)) {
			return false;
		}

		if (getName().equals(that.getName())) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which compares names only.
		return name.hashCode();
	}
	
	/**
	 * Subclasses supply the principal and the RealmIdentity credential and evidence checks.
	 */
	public abstract Principal getRealmIdentityPrincipal();
	public abstract SupportLevel getCredentialAcquireSupport(Class<? extends Credential> credentialType, String algorithmName, AlgorithmParameterSpec parameterSpec) throws RealmUnavailableException;
	public abstract <C extends Credential> C getCredential(Class<C> credentialType) throws RealmUnavailableException;

	public abstract SupportLevel getEvidenceVerifySupport(Class<? extends Evidence> evidenceType, String algorithmName) throws RealmUnavailableException;

	public abstract boolean verifyEvidence(Evidence evidence) throws RealmUnavailableException;

	public abstract boolean exists() throws RealmUnavailableException;

}
