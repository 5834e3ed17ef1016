package org.eltevia.rhsso.providers.custom.dto;

import java.util.List;

import org.keycloak.representations.oidc.OIDCClientRepresentation;

/**
 * Registration request and validated client, read and written by Gson through these field names.
 */
public class BROIDCClientRepresentation extends OIDCClientRepresentation {

    private String       software_statement;
    private List<String> client_scopes;
    private String       org_id;
    private String       org_name;
    private String       org_number;

    public String getSoftware_statement() {
        return this.software_statement;
    }

    public List<String> getClient_scopes() {
        return this.client_scopes;
    }

    public void setClient_scopes(final List<String> client_scopes) {
        this.client_scopes = client_scopes;
    }

    public String getOrg_id() {
        return this.org_id;
    }

    public String getOrg_name() {
        return this.org_name;
    }

    public String getOrg_number() {
        return this.org_number;
    }

    // the inherited tls_client_auth_subject_dn field; Gson refuses a second one of that name
    public String getTls_client_auth_subject_dn() {
        return this.getTlsClientAuthSubjectDn();
    }

    public void setTls_client_auth_subject_dn(final String tls_client_auth_subject_dn) {
        this.setTlsClientAuthSubjectDn(tls_client_auth_subject_dn);
    }
}
