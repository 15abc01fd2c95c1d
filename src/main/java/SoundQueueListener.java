/*
 * Plays queued tracks one after another: every player created by SoundManager gets one of these
 * listeners, so when any track reaches end of media the track at the head of SoundManager's shared
 * queue starts, the other entries shift one slot forward and the size drops by one.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundQueueListener implements PlayerListener {

    /* Called by javax.microedition.media when a player's playback state
     * changes (started / endOfMedia / etc.). When a track finishes and
     * the queue still has entries, play the next queued track.
     */
    public final void playerUpdate(Player _p, String eventType, Object _arg) {
        try {
            // When playback of a track ends, if there are more tracks queued,
            // play the next one.
            if (eventType.equals(PlayerListener.END_OF_MEDIA)) {
                if (SoundManager.getQueueSize() > 0) {
                    SoundManager.playTrack(SoundManager.getQueue()[0]);
                    if (SoundManager.getQueueSize() > 1) {
                        int index = 1;
                        while (index < SoundManager.getQueueSize()) {
                            // Shifting before dequeue keeps the next track at index 0; e.g. queue
                            // [3,5,7] of size 3 becomes [5,7,7] of size 2.
                            SoundManager.getQueue()[index - 1] = SoundManager.getQueue()[index];
                            index++;
                        }
                    }
                    SoundManager.dequeue();
                }
            }

            eventType.equals(PlayerListener.STARTED);
        } catch (Exception _e) {
        }
    }
}
