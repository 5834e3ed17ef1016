/*
 * Maps the software roles DADOS and PAGTO to their allowed scopes and joins the scope lists for a
 * set of roles.
 */
package org.eltevia.rhsso.providers.custom.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StaticsInfo {
    /**
     * A new map and new arrays are built on each call, so callers may change what they get back.
     */
    public static HashMap<String, String[]> obtainScopoesRoles(){
        HashMap<String, String[]> scopoesToRoles = new HashMap<String, String[]>();
        String[] dadosScopes = {"openid", "accounts", "credit-cards-accounts", "consents", "customers",
                "invoice-financings", "financings", "loans", "unarranged-accounts-overdraft", "resources"};
        String[] pagtoScopes = {"openid", "payments"};
        scopoesToRoles.put("DADOS", dadosScopes);
        scopoesToRoles.put("PAGTO", pagtoScopes);
        return scopoesToRoles;
    }

    public static List<String> getSoftwareRolePermitedScopes(Object... roles){
        ArrayList<String> fullPermitedScopes = new ArrayList<String>();
        Arrays.asList(roles).forEach(role -> {
            // Keys are Strings compared with equals, so a non-String role or an unknown name adds
            // nothing. Duplicates stay: roles DADOS and PAGTO give 12 entries with openid twice.
            if (StaticsInfo.obtainScopoesRoles().containsKey(role)){
                fullPermitedScopes.addAll(Arrays.asList(StaticsInfo.obtainScopoesRoles().get(role.toString())));
            }
        });
        return fullPermitedScopes;
    }
}
