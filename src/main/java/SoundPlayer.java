import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/* Plays the game's sounds, kept as WAV files at the head of /g.dat, one at a time. */
public final class SoundPlayer {
    private static byte[][] sounds = new byte[0][];
    private static Player player;
    // The sound last asked for, -1 after stop. Example: play(1, 1) sets it to 1.
    static int current = -1;

    /* Reads a count byte, then each sound as an int length and its bytes. Example: 3, then 3 WAVs. */
    public static final void load(DataInputStream stream) {
        try {
            byte[][] read = new byte[stream.readUnsignedByte()][];
            for (int i = 0; i < read.length; i++) {
                read[i] = new byte[stream.readInt()];
                stream.readFully(read[i]);
            }
            sounds = read;
        } catch (Exception e) {
        }
    }

    /* Stops what plays, then starts sound id loop times; -1 plays nothing and stops nothing. */
    public static final void play(int id, int loop) {
        if (id < 0 || id >= sounds.length) {
            return;
        }
        stop();
        current = id;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
            player.setLoopCount(loop);
            player.start();
        } catch (Throwable e) {
            // A machine without a sound device plays nothing, and the game goes on.
            player = null;
        }
    }

    public static final void stop() {
        current = -1;
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable e) {
        }
        player = null;
    }
}
