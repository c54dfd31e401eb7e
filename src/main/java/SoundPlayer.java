/*
 * Loads two tone sequences from /d0.txt and /d1.txt and plays one at a time while the owner's
 * soundOn flag is set. currentSound holds the active index, or -1 for none, and playing tells the
 * listener whether sound 0 should restart after it stops.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class SoundPlayer implements SoundListener {
	private Game owner;
	private Sound[] sounds;
	private boolean playing=false;
	public boolean loaded=false;
	public int currentSound = -1;

	public SoundPlayer(Game owner){
		this.owner=owner;
	}

	public final void load() {
		if (loaded) return;
		try {
			sounds = new Sound[2];
			// Each sound has its own try, so a resource that fails to load leaves only its slot
			// null.
			for (int n = 0; n<sounds.length;n++)try {
				InputStream is = getClass().getResourceAsStream("/d" + (n) + ".txt");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[256];
					int read;
					while ((read = is.read(buf)) > 0) {
						baos.write(buf, 0, read);
					}
					is.close();
					byte[] arr = baos.toByteArray();
					sounds[n] = new Sound(arr, Sound.FORMAT_TONE);
					sounds[n].setSoundListener(this);
				} catch (Exception e) {	}
		} catch (Exception e) {		}
		
		// Set even after failures, so loading is never retried.
		loaded = true;
	}

	public final void play(int code) {
		if (!owner.soundOn) return;
		try {
			if (currentSound!=-1) release();
			int newcode=code;
			// Any code above 1 plays sound 1.
			if (newcode>1) {
				newcode=1;
			}
			playing = true;
			sounds[newcode].play(1);
			currentSound=newcode;
		} catch (Exception e) {
		}
	}
	

	public final void stop() {
		try {
			if (currentSound!=-1) {
				// Cleared before stopping so that the stop event does not restart the loop.
				playing = false;
 				sounds[currentSound].stop();
			}
		} catch (Exception e) {
		}
	}

	public final void resume() {
		if (!owner.soundOn) return;
		try {
			if (currentSound!=-1) {
				playing = true;
				sounds[currentSound].play(1);
			}
		} catch (Exception e) {
		}
	}

	public final void release() {
		try {
			if (currentSound!=-1) {
				playing = false;
				sounds[currentSound].stop();
				// Unlike stop, this forgets the sound, so a later resume does nothing.
				currentSound=-1;

			}
		} catch (Exception e) {
		}
	}
	
	// the first sound loops for as long as it is playing
	public final void soundStateChanged(final Sound sound, int event) {
		if (event==Sound.SOUND_STOPPED){
			if (playing && sound==sounds[0] && currentSound==0)
			sound.play(1);
		}
	}

}
