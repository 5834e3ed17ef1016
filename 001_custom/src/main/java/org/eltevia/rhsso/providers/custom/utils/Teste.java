/*
 * Splits a string into 4999-character chunks keyed a0, a1 and so on in order, with the last key
 * holding the remainder.
 */
package org.eltevia.rhsso.providers.custom.utils;

import java.util.Arrays;
import java.util.HashMap;

public class Teste {
    //TODO Apagar apenas testes
    public static HashMap splitSst(String ssa){

        int cutIn = 4999;
        int keyNumber = 0;

        HashMap<String,String> hashMap = new HashMap<>();
        for (int i = 0; cutIn < ssa.length(); ) {
            hashMap.put("a" + keyNumber, String.valueOf(Arrays.copyOfRange(ssa.toCharArray(), i, cutIn)));
            i += 4999;
            cutIn += 4999;
            keyNumber++;
        }

        // For length 10000, a0 holds 0–4999, a1 holds 4999–9998, and a2 holds the final 2
        // characters.
        hashMap.put("a" + keyNumber, String.valueOf(Arrays.copyOfRange(ssa.toCharArray(), cutIn-4999, ssa.length())));

        return hashMap;
    }
}
