/*
 * Adds a given list of redirect URIs to one client of one realm inside a Keycloak session
 * transaction, and RedirectUriConfigurator runs it repeatedly through runJobInTransaction. Two
 * flags read through PropertyUtils choose the path. With FORCE_REDIRECT_URI_CONFIG_DB_INSERT true,
 * each URI is written straight into the redirect_uris table by native SQL; otherwise it goes
 * through ClientModel.addRedirectUri. Either way the given list is also stored as the client
 * attribute redirect_uris, and the state before and after is logged. Any exception is printed and
 * swallowed, so one failed run does not stop the caller's loop.
 */
package org.eltevia.rhsso.providers.custom.thread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.logging.Logger;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionTask;
import org.keycloak.models.RealmModel;
import org.eltevia.rhsso.providers.custom.utils.PropertyUtils;

class RedirectUriConfiguratorTask implements KeycloakSessionTask {

    private String realmId;
    private String clientId;
    private List<String> redirectUris;

    Logger logger = Logger.getLogger(this.getClass());

    public RedirectUriConfiguratorTask(String realmId, String clientId, List<String> redirectUris) {
        this.realmId = realmId;
        this.clientId = clientId;
        this.redirectUris = redirectUris;
    }

    @Override
    public void run(KeycloakSession session) {
        try {

            RealmModel realm = session.realms().getRealm(realmId);
            EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
            // Parameter 1 is the client id and parameter 2 is the URI; the insert names no
            // columns, so values go in by the table's column order.
            Query nQuery = em.createNativeQuery("insert into redirect_uris values (?,?)");
            Query currentQuery = em.createNativeQuery("select value from redirect_uris where client_id = ?");

            // The lookup uses getClientById, so clientId is matched against the client's internal
            // id.
            ClientModel clientModel = realm.getClientById(clientId);

            /** Não permitindo que seja nulo :) */
            if(clientModel.getRedirectUris() == null){
                clientModel.setRedirectUris(new HashSet<String>());
            }

            List<String> redirectUrisBefore = (clientModel.getRedirectUris() != null) ? new ArrayList(clientModel.getRedirectUris()) : new ArrayList<>();
            List<String> redirectsDb = new ArrayList<>();
            boolean useDB = "true".equalsIgnoreCase(PropertyUtils.getEnvProperty(RedirectUriConfigurator.FORCE_REDIRECT_URI_CONFIG_DB_INSERT));
            boolean forceInsert = "true".equalsIgnoreCase(PropertyUtils.getEnvProperty(RedirectUriConfigurator.FORCE_REDIRECT_URI_CONFIG_DB_INSERT_FORCE));

            if(useDB){
                currentQuery.setParameter(1, clientId);
                // These rows only feed the log line below; the loop decides which URIs to skip
                // from the model, not from these rows.
                redirectsDb = new ArrayList(currentQuery.getResultList());
            }

            logger.info("[REDIRECT_URI_CONFIGURATOR] Before Adjusting "
                    + "clientId="+clientId
                    + " redirectUrisTryingToInsert=" + redirectUris
                    + (useDB ? (" redirectUrisFromDB=" + redirectsDb) : "")
                    + " redirectUrisFromModelBefore=" + redirectUrisBefore
                    + " redirectUrisFromModelAfter=" + clientModel.getRedirectUris()
            );

            /**
             * Com o BD, insere somente uris que ainda não existem no modelo,
             * a menos que a inserção seja "forçada"; sem o BD, adiciona ao modelo
             * */
            for(String uri : redirectUris){
                if(useDB){
                    // Without forceInsert, a URI the model already lists is skipped; with it,
                    // every given URI is inserted even if it is already present.
                    if(!forceInsert && clientModel.getRedirectUris() != null && clientModel.getRedirectUris().contains(uri)){
                        continue;
                    }
                    nQuery.setParameter(1, clientId);
                    nQuery.setParameter(2, uri);
                    nQuery.executeUpdate();
                }else{
                    clientModel.addRedirectUri(uri);
                }
            }

            clientModel.setAttribute("redirect_uris", this.redirectUris.toString());

            logger.info("[REDIRECT_URI_CONFIGURATOR] After Adjusting "
                    + "clientId="+clientId
                    + " redirectUrisFromModelAfter=" + clientModel.getRedirectUris());


        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
