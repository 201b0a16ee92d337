/*
 * Callbacks for profile changes: a single item updated, a whole list reloaded, or a failed update.
 */
package ms.loop.loopsdk.profile;

import ms.loop.loopsdk.util.LoopError;

/**
 * 
 * Receives Profile updates.
 *
 */
public interface IProfileListener {

    public void onProfileItemUpdated(Item item);

    public void onProfileListUpdated(ItemList list);
    
    public void onProfileUpdateFailed(LoopError error);

}
