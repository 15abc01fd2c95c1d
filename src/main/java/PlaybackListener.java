/*
 * Chains queued playback: when a clip reaches end of media, KeyInput's first buffered entry is
 * played and removed from the queue's front.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlaybackListener
    implements PlayerListener
{
    @Override
    public final void playerUpdate(Player player, String event, Object data)
    {
        try
        {
            if (event.equals(PlayerListener.END_OF_MEDIA))
            {
                KeyInput.clearPendingIndex();

                if (KeyInput.getRemaining() > 0)
                {
                    // Entry 0 is played before the shift overwrites it.
                    KeyInput.playOnce(KeyInput.getBuffer()[0]);

                    if (KeyInput.getRemaining() > 1)
                    {
                        int i = 1;
                        // Shifts entries left one slot, e.g. three remaining [a,b,c] become
                        // [b,c,c], and the decrement leaves two live.
                        while (i < KeyInput.getRemaining())
                        {
                            KeyInput.getBuffer()[i - 1] = KeyInput.getBuffer()[i];
                            i++;
                        }
                    }

                    KeyInput.decrementRemaining();
                }
            }
        }
        catch (Exception exception)
        {
        }
    }
}
