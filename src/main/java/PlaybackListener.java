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
                SoundManager.clearPending();

                if (SoundManager.getQueueLength() > 0)
                {
                    SoundManager.playQueued(SoundManager.getQueue()[0]);

                    if (SoundManager.getQueueLength() > 1)
                    {
                        int i = 1;
                        while (i < SoundManager.getQueueLength())
                        {
                            SoundManager.getQueue()[i - 1] = SoundManager.getQueue()[i];
                            i++;
                        }
                    }

                    SoundManager.dequeue();
                }
            }
        }
        catch (Exception exception)
        {
        }
    }
}
