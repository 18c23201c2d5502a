/*
 * Plays a looping MIDI track from /data/music/<track>.mid through a single Player, keeping it
 * while the same track is requested again. playTrack builds a new player only when the track
 * changes or none exists, applies the stored volume, and starts it from time zero. stop clears
 * enabled, which resume checks before restarting.
 */
import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    Player player;
    private VolumeControl volumeControl;
    int currentTrack = -1;
    public boolean enabled = true;
    public int volume = 50;

    final String describeVolume(boolean on) {
        if (!on) {
            return "关";
        }
        String volumeText;
        if (volume == 50) {
            volumeText = "小";
        } else if (volume == 75) {
            volumeText = "中";
        } else {
            volumeText = "大";
        }
        return volumeText;
    }

    public final void stop() {
	enabled = false;
	try {
	    if (player != null && player.getState() == Player.STARTED) {
		player.stop();
	    }
	} catch (Exception e) {}
    }

    public final void playTrack( int track ) {
	try {
	    // Compares with the byte value saved below, so asking again for the current track keeps
	    // the open player.
	    if (currentTrack != ((byte) track) || player == null) {
		try {
		    if (player != null) {
			player.close();
			player = null;
		    }
		    player = Manager.createPlayer(MIDPHelper.A("/data/music/" + track + ".mid"), "audio/midi");
		    player.ep();
		    volumeControl = (VolumeControl) player.getControl("VolumeControl");
		    // Sends the remembered volume to the new player's control, since volumeControl was
		    // just replaced.
		    setVolume(volume);
		} catch (Exception e) {}
	    }

	    try {
		// Skipped when the player is realized or already started; otherwise it loops endlessly
		// from the beginning.
		if (player != null && player.getState() != Player.REALIZED && player.getState() != Player.STARTED) {
		    player.setLoopCount(-1);
		    player.setMediaTime(0L);
		    player.start();
		}
	    } catch (Exception e) {}
	    currentTrack = (byte) track;
	    enabled = true;
	} catch (Exception e) {}
    }

    public final void resume() {
        try {
            if (enabled && player != null && player.getState() != Player.CLOSED
                    && player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setVolume(int vol) {
        volume = vol;
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }
}
