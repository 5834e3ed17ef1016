package org.eltevia.rhsso.providers.custom.model;

/**
* A simple String wrapper holding the consent id passed to the token generation in
* {@link org.eltevia.rhsso.providers.custom.service.ExternalAuthenticatorService}.
*/
public class ConsentWrapper {
    public String value;
}
