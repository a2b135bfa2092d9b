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
        this.play(1);
    }
}
