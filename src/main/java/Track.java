import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound resource. Each play takes a new player, as the host closes a player once it stops. A
 * player that the host cannot create leaves the sound silent.
 */
public class Track {
    private String resource;
    private String type;
    protected Player player;

    public Track(String resource, String type) {
        this.resource = resource;
        this.type = type;
    }

    /**
     * Plays from the start, loopCount times, or without end for -1.
     */
    public void play(int loopCount) {
        // For a SoundEffect this is its own stop, which stops without closing.
        this.stop();
        try {
            // Each call makes a new player. A missing resource ends in the catch below and leaves
            // the track silent.
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + this.resource), this.type);
            // A player plays once by default; the host's WAV player would start on setLoopCount.
            if (loopCount != 1) {
                this.player.setLoopCount(loopCount);
            }
            this.player.start();
        } catch (Exception e) {
            // With player null, a later stop does nothing.
            this.player = null;
            System.out.println("no sound " + this.resource + ": " + e);
        }
    }

    public void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
