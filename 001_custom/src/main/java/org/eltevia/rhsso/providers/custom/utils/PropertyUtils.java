/*
 * Reads settings and copies bean fields. A lookup checks a JVM system property first, then an
 * environment variable with the same name, then an optional default. The copy writes every
 * non-null field of one object onto the field with the same name in another.
 */
package org.eltevia.rhsso.providers.custom.utils;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;

public class PropertyUtils {

    public static String getEnvProperty(String key, String ... defaulValue){
        // Only the first vararg is used; with none given, a missing key yields null.
        String defaulTo = defaulValue != null && defaulValue.length > 0 ? defaulValue[0] : null;
        String value = System.getProperty(key);
        Map<String, String> envVars = System.getenv();
        value = value != null ? value : envVars.get(key);
        return value != null ? value : defaulTo ;
    }

    public static void copyProperties(Object newBeanValues,Object destBean){
        Field[] new_fields = FieldUtils.getAllFields(newBeanValues.getClass());
        for(Field field :new_fields){
            try {
                // Fields are matched only by name, searching the destination's class hierarchy
                // with access forced; a name the destination lacks is skipped.
                Field dest_field = FieldUtils.getField(destBean.getClass(),field.getName(),true);
                if(dest_field != null) {
                    Object new_value = FieldUtils.readField(newBeanValues, field.getName(), true);
                    // Null source values never overwrite, so the copy merges into destBean.
                    if (new_value != null) {
                        FieldUtils.writeField(destBean, field.getName(), new_value, true);
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

}
