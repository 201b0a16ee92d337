/*
 * A checked exception that holds just a message, with no cause or other fields.
 */
package ms.loop.loopsdk.util;

public class PropertyNotFoundException extends Exception {
    public PropertyNotFoundException(String message) {
        super(message);
    }
}
