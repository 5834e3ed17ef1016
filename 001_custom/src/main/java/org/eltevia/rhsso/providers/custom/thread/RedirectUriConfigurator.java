package org.eltevia.rhsso.providers.custom.thread;

import java.util.List;

import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.eltevia.rhsso.providers.custom.utils.PropertyUtils;

public class RedirectUriConfigurator extends Thread {

    /**
     * Essa envVar deve ser passada como parametro para o java
     */
    public final static String FORCE_REDIRECT_URI_CONFIG = "FORCE_REDIRECT_URI_CONFIG";
    /**
     * Essa envVar deve ser passada como parametro para o java
     */
    public final static String FORCE_REDIRECT_URI_CONFIG_DB_INSERT = "FORCE_REDIRECT_URI_CONFIG_DB_INSERT";
    public final static String FORCE_REDIRECT_URI_CONFIG_DB_INSERT_FORCE = "FORCE_REDIRECT_URI_CONFIG_DB_INSERT_FORCE";

    /**
     * Esse intervalor vai entre cada execução se for mais de 1 execução (retry),
     * basicamente o tempo de sleep é o proprioTempo * NumeroDeTentativas
     */
    public final static String REDIRECT_URI_CONFIG_TIMER="REDIRECT_URI_CONFIG_TIMER";
    /**
     * Número de TENTATIVAS, isso é há possibilidade de ir tentaando
     */
    public final static String REDIRECT_URI_CONFIG_RETRY_COUNT="REDIRECT_URI_CONFIG_RETRY_COUNT";


    private KeycloakSessionFactory factory;
    private String realmId;
    private String clientId;
    private List<String> redirectUris;

    public RedirectUriConfigurator(KeycloakSessionFactory factory, String realmId, String clientId,List<String> redirectUris) {
        this.factory = factory;
        this.realmId = realmId;
        this.clientId = clientId;
        this.redirectUris = redirectUris;
    }

    @Override
    public void run() {
        try {
            if("true".equalsIgnoreCase(PropertyUtils.getEnvProperty(FORCE_REDIRECT_URI_CONFIG))) {
                String timerStr = PropertyUtils.getEnvProperty(REDIRECT_URI_CONFIG_TIMER);
                String retryStr =  PropertyUtils.getEnvProperty(REDIRECT_URI_CONFIG_RETRY_COUNT);
                Integer timer = timerStr != null ? new Integer(timerStr) * 1000 : 5000;
                Integer retryCount = retryStr != null ? new Integer(retryStr) : 5;
                for ( int i = 0 ; i < retryCount; i++ ) {
                    Thread.sleep(timer * (i+1));
                    KeycloakModelUtils.runJobInTransaction(factory, new RedirectUriConfiguratorTask(realmId,clientId,redirectUris));
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
