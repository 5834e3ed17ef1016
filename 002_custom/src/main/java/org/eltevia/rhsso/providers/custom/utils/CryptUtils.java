/*
 * Declares an empty utility class with no fields or methods.
 */
package org.eltevia.rhsso.providers.custom.utils;

public class CryptUtils {

}
