/*
 * Plays one sound resource from /music/ through a Player held in a static field, so all instances
 * share and replace the same player. play creates it after stopping any previous one, loop
 * realizes it, sets the loop count, sets volume 50 and starts it, and stop releases it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioPlayer {
    public int volume;
    public static Player player = null;

    /**
     * Only creates the player. loop() realizes and starts it. If creation fails, player stays
     * null, the stream is closed, and loop's exception is absorbed by its catch.
     */
    public void play(String file) {
        if (player != null) {
            this.stop();
        }

        InputStream inputstream = AudioPlayer.class.getResourceAsStream("/music/" + file);

        try {
            // Names ending in mid are played as audio/midi, and any other name as audio/x-wav.
            player = Manager.createPlayer(inputstream, file.endsWith("mid") ? "audio/midi" : "audio/x-wav");
        } catch (Exception exception) {
            try {
                inputstream.close();
            } catch (Exception e) {
            }
        }

    }

    public void decreaseVolume() {
        // Lowers by 5 and floors at 0, so 3 becomes 0 rather than -2.
        this.volume -= 5;
        if (this.volume < 0) {
            this.volume = 0;
        }

        this.setVolume(this.volume);
    }

    public void setVolume(int index) {
        if (player != null) {
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if (volumeControl != null) {
                if (index < 0) {
                    index = 0;
                } else if (index > 100) {
                    index = 100;
                }

                volumeControl.setLevel(index);
            }

            // volume is recorded only while a player exists, even when that player offers no
            // VolumeControl.
            this.volume = index;
        }
    }

    public void loop(int count) {
        try {
            player.realize();
            player.setLoopCount(count);
            this.setVolume(50);
            player.start();
        } catch (Exception exception) {
        }

    }

    public void stop() {
        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
        } catch (Exception exception) {
        }

    }
}
