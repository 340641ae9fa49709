package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API's tone player, which no registry serves: it keeps the clip it
 * was given and whether it is playing, and makes no sound.
 */
public class Sound
{
  private byte[] data;
  private boolean playing;

  public Sound(byte[] data, int type)
  {
    init(data, type);
  }

  public void init(byte[] data, int type)
  {
    // Ignores type, which in Nokia's API sets the format.
    this.data = data;
  }

  public void play(int loops)
  {
    this.playing = true;
  }

  public void stop()
  {
    this.playing = false;
  }
}
