import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiPlayer
{
    private static final String[] trackPaths =
        { "snd/menu.mid", "snd/dialog.mid", "snd/battle.mid" };
    private Player player;
    private int currentTrack;

    public MidiPlayer(GameEngine engine)
    {
    }

    /**
     * Method plays a track from the MIDI playlist.  The MIDI files are stored
     * in the "snd" folder in the project.
     */
    public void playTrack(int track)
    {
        if (player != null && track == currentTrack)
            return;
        stop();
        if (track != -1) {
            loadTrack(trackPaths[track]);
            currentTrack = track;
        }
    }

    /**
     * Method stops the currently playing track.
     */
    public void stop()
    {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Method creates and prefetches a MIDI player for the given resource.
     */
    public void loadTrack(String path) 
	{
		try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            player.prefetch();
		}
		catch (IOException e) {
		}
		catch (MediaException e) {
		}
    }

    /**
     * Method starts playing the current track.
     */
    public void start()
    {
        if (player == null)
            return;
        try {
            player.start();
        }
        catch (MediaException e) {
        }
    }
}
