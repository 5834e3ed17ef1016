/*
 * String keys naming claims in the consent JWTs that this code builds and reads; interface fields
 * are implicitly public static final constants.
 */
package org.eltevia.rhsso.providers.custom.constants;

public interface ConsentAuthenticatorConstants {
    String CPF_KEY="cpf";
    String DOCUMENT_KEY="document";
    String ACCOUNT_AGENCY_KEY="account_agency";
    String ACCOUNT_NUMBER_KEY="account_number";
    String NAME_KEY="usuario";
    String CD_USU_KEY="chave_usuario";
    String CONSENT_ID_KEY="consentId";
    String ERROR_KEY="error";
    String MENSAGEM_KEY="message";
    String SCOPE_KEY="scope";
    String ERROR_DESCRIPTION_KEY="error_description";
    String RESULT_KEY="status_consentimento";
}
