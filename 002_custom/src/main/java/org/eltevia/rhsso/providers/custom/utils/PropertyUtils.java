/*
 * Provides static helpers for configuration and reflection. They read settings from system
 * properties or environment variables, copy same-named field values between objects, turn an
 * object's fields into JWT claims, and load a file as text. Failures are printed and swallowed.
 */
package org.eltevia.rhsso.providers.custom.utils;

import com.nimbusds.jwt.JWTClaimsSet;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;

public class PropertyUtils {

  /**
   * Read System, then EnvironmentMap for properties
   * @return the default value, or null if neither the property nor a default exists
   */
  public static String getEnvProperty(String key, String ... defaulValue){

    String defaulTo = null;
    // Only the first vararg counts as the default. A null or empty array leaves the default null.
    if(defaulValue!=null && defaulValue.length>0){
      defaulTo = defaulValue[0];
    }

    String value = System.getProperty(key);
    Map<String, String> envVars = System.getenv();
    // A system property takes precedence over an environment variable. With -Dkey=a and the
    // environment variable key=b, the result is "a".
    value = value != null ? value: envVars.get(key);

    return value != null ? value : defaulTo;
  }


  public static void copyProperties(Object newBeanValues, Object destBean) {
    Field[] new_fields=FieldUtils.getAllFields(newBeanValues.getClass());

    for(Field field : new_fields){
      try {
        // The field is looked up by name on the destination class and its superclasses with forced
        // access. When no field matches, the source field is skipped.
        Field dest_field=FieldUtils.getField(destBean.getClass(), field.getName(), true);
        if (dest_field!=null) {
          Object new_value=FieldUtils.readField(newBeanValues, field.getName(), true);
          // Null source values never overwrite the destination, so a destination field keeps its
          // old value when the source field is null.
          if (new_value!=null) {
            FieldUtils.writeField(destBean, field.getName(), new_value, true);
          }
        }

      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  public static void copyPropertiesToMap(Object newBeanValues, JWTClaimsSet.Builder claimBuilder){
    Field[] new_fields=FieldUtils.getAllFields(newBeanValues.getClass());

    for(Field field : new_fields){
      try {
          Object new_value=FieldUtils.readField(newBeanValues, field.getName(), true);
          // Each field name becomes a claim name, inherited fields included. Null values are
          // passed to the builder as well.
          claimBuilder.claim(field.getName(), new_value);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  public static String loadFileContent(String filePath){
    try {
      // Decodes the file with the platform default charset. An IOException makes the method return
      // null.
      String content = new String(Files.readAllBytes(new File(filePath).toPath()), Charset.defaultCharset());
      return content;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

}
