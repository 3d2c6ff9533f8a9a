/*
 * Declares an empty class that has no fields or methods.
 */
package uk.co.ee.soldatia.helpers;

public class FacebookUtils {

}
