import javax.microedition.media.MediaException;

/**
 * A short sound effect.
 */
public class SoundEffect extends Track {

    public SoundEffect(String resource, String type) {
        super(resource, type);
    }

    /**
     * Plays the sound from its start, cutting off a play still running.
     */
    public void play() {
        // A count of 1 skips setLoopCount in Track.play.
        this.play(1);
    }

    /**
     * Stops a play still running. The host closes a WAV player itself once it stops, and closing
     * it here would hold the game up while the sound device drains.
     */
    public void stop() {
        // Track.play calls this override too, so a new play stops the old player without closing
        // it.
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                System.out.println("sound not stopped: " + e);
            }
            this.player = null;
        }
    }
}
