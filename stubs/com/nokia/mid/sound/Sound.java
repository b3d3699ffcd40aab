// Stand-in for the Nokia UI API's Sound, the phone's sound device, which no package registry
// serves. It keeps the state a real device reports (0 playing, 1 stopped) and tells its listener of
// each change, but plays nothing.
package com.nokia.mid.sound;

public class Sound
{
  private static final int PLAYING = 0;
  private static final int STOPPED = 1;

  private int state = STOPPED;
  private SoundListener listener;

  public Sound(byte[] data, int type) {
    if (data == null) {
      throw new NullPointerException();
    }
  }

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  public int getState() {
    return state;
  }

  /**
   * The gain is ignored here; the Nokia API's setGain changes the playback volume.
   */
  public void setGain(int gain) {
  }

  public void play(int loop) {
    setState(PLAYING);
  }

  public void stop() {
    setState(STOPPED);
  }

  private void setState(int next) {
    if (state == next) {
      return;
    }
    state = next;
    if (listener != null) {
      listener.soundStateChanged(this, next);
    }
  }
}
