/*
 * Carries consent metadata and turns it into a signed JWT. The outer class is a plain serializable
 * bean with getters and setters. Its nested Builder keeps its own separate fields, including
 * issuer and expiration, and never fills in a bean. Callers chain the Builder setters and finish
 * with buildAsJWT, which returns the signed compact string.
 */
package org.eltevia.rhsso.providers.custom.model;

import java.io.Serializable;

import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.JsonWebToken;
import org.eltevia.rhsso.providers.custom.constants.ConsentAuthenticatorConstants;

public class ConsentManagerAppMetadatas implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String cpf;
	private String cdUsu;
	private String consentId;
	private String scope;
	private String softwareId;
	private String orgId;
	

	public String getCpf() {
		return cpf;
	}
	public void setCpf(String cpf) {
		this.cpf = cpf;
	}
	public String getCdUsu() {
		return cdUsu;
	}
	public void setCdUsu(String cdUsu) {
		this.cdUsu = cdUsu;
	}
	public String getConsentId() {
		return consentId;
	}
	public void setConsentId(String consentId) {
		this.consentId = consentId;
	}
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	public String getSoftwareId() {
		return softwareId;
	}
	public void setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
	}
	public String getOrgId() {
		return orgId;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public static class Builder {

		private String cpf;
		private String cdUsu;
		private String consentId;
		private String softwareId;
		private String orgId;
		private String scope;
		private String issuer;
		private Long expiration;

		public Builder cpf(String cpf) {
			this.cpf = cpf;
			return this;
		}

		public Builder cdUsu(String cdUsu) {
			this.cdUsu = cdUsu;
			return this;
		}
		
		public Builder scope(String scope) {
			this.scope = scope;
			return this;
		}

		public Builder consentId(String consentId) {
			this.consentId = consentId;
			return this;
		}

		public Builder softwareId(String softwareId) {
			this.softwareId = softwareId;
			return this;
		}

		public Builder orgId(String orgId) {
			this.orgId = orgId;
			return this;
		}

		public Builder issuer(String issuer) {
			this.issuer = issuer;
			return this;
		}

		/**
		 * Boxed to Long for JsonWebToken.exp. The number goes into the exp claim unchanged, so it
		 * is an absolute time in seconds since the epoch, not a duration.
		 */
		public Builder expiration(int expiration) {
			this.expiration = new Long(expiration);
			return this;
		}

		public String buildAsJWT(SignatureSignerContext signatureContext) {
			
			JsonWebToken tokenSentBack = new JsonWebToken();
			// cpf, cdUsu, scope and consentId are set even when null; generateConsentToken never
			// sets cpf or cdUsu.
			tokenSentBack.setOtherClaims(ConsentAuthenticatorConstants.CPF_KEY, this.cpf);
			tokenSentBack.setOtherClaims("cdUsu", this.cdUsu);
			tokenSentBack.setOtherClaims(ConsentAuthenticatorConstants.SCOPE_KEY, this.scope);
			tokenSentBack.setOtherClaims(ConsentAuthenticatorConstants.CONSENT_ID_KEY, this.consentId);
			// orgId and softwareId are added only when non-null, so a client with no name or no
			// description gets no such claim.
			if (this.orgId != null) {
				tokenSentBack.setOtherClaims("orgId", this.orgId);
			}
			if (this.softwareId != null) {
				tokenSentBack.setOtherClaims("softwareId", this.softwareId);
			}
			tokenSentBack.issuer(this.issuer);
			tokenSentBack.exp(this.expiration);

			// Serializes the claims as JSON and signs them with the signer's key and algorithm,
			// returning the compact JWS text.
			return new JWSBuilder().jsonContent(tokenSentBack).sign(signatureContext);
		}
	}

}
