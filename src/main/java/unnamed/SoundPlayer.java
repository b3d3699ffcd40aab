/*
 * Wraps one Nokia Sound built from the next frame of a ResourceImages stream, which must already
 * be positioned at that frame. The static currentSound is kept up to date by the listener
 * callback. It lets any player stop a sound that another player started before playing its own.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public class SoundPlayer
  implements SoundListener
{
  private static Sound currentSound;
  public static int volume = 255;

  private Sound sound;

  public SoundPlayer(ResourceImages loader)
  {
    try {
      byte[] bytes = new byte[loader.frameSize()];
      loader.nextFrame().readFully(bytes);
      sound = new Sound(bytes, 1);
      sound.setSoundListener(this);
    }
    catch (Exception ex) {
      sound = null;
    }
  }

  public static void stopCurrent() {
    if (currentSound == null)
      return;
    if (currentSound.getState() == 0)
      try {
        currentSound.stop();
      }
      catch (Exception ex)
      {
        currentSound = null;
      }
  }

  private boolean applyVolume()
  {
    if (sound == null) {
      return false;
    }
    // volume is capped at 255; a value of zero or less skips playback entirely.
    if (volume > 255)
      volume = 255;
    if (volume <= 0) {
      return false;
    }

    stopCurrent();
    sound.setGain(volume);
    return true;
  }

  public void playOnce()
  {
    if (!(applyVolume()))
      return;
    try {
      sound.play(1);
    }
    catch (Exception ignored)
    {
    }
  }

  public void soundStateChanged(Sound changed, int state)
  {
    // In the Nokia Sound API, state 0 means playing and state 1 means stopped.
    switch (state)
    {
    case 1:
      currentSound = null;

      break;
    case 0:
      currentSound = changed;
    }
  }

  public void playLoop()
  {
    if (!(applyVolume()))
      return;
    try {
      sound.play(0);
    }
    catch (Exception ignored)
    {
    }
  }
}
