/*
 * A checked exception that carries only a message, which callers must catch or declare.
 */
package ms.loop.loopsdk.util;

public class ItemNotFoundException extends Exception {
    public ItemNotFoundException(String message) {
        super(message);
    }
}
