/*
 * Reads the software_roles claim from the payload segment of a JWT and returns each role as a
 * string. The signature is not checked; the second dot-separated part is decoded and parsed with
 * Gson.
 */
package org.eltevia.rhsso.providers.custom.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

public class JWTUtil {

    Gson gson = new GsonBuilder().create();

    public ArrayList<String> obtainSoftwareRoleFromSoftwareStatement(String jwt) throws IOException {

        String[] splitedToken = jwt.split("\\.");
        ArrayList<String> software_roles_list = new ArrayList<>();
        // Mapping - and _ to + and / turns base64url into standard base64; the basic decoder does
        // not require = padding.
        String decodedString = new String(Base64.getDecoder().decode(splitedToken[1].replace('-', '+').replace('_', '/')));

        HashMap<String,Object> hashMap = gson.fromJson(decodedString,HashMap.class);

        // Gson parses an untyped JSON array into an ArrayList, so this cast holds when the claim
        // is an array.
        ArrayList<Object> sofwtwareRoleList = (ArrayList<Object>)hashMap.get("software_roles");

        for(Object roles : sofwtwareRoleList){
            software_roles_list.add(roles.toString());
        }

        return software_roles_list;
    }
}
