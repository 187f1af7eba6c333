// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

import android.media.MediaPlayer;
import java.io.IOException;

/** A sound player over Android's MediaPlayer. */
public class Player extends AndroidNonvisibleComponent {
  private final MediaPlayer player = new MediaPlayer();

  public Player(ComponentContainer container) {
    super(container.$form());
  }

  /** The sound to play: a path or URL. */
  public void Source(String path) throws IOException {
    // The path is used as given, while App Inventor's Player also resolves asset names.
    player.reset();
    player.setDataSource(path);
    player.prepare();
  }

  public void Start() {
    player.start();
  }

  public void Pause() {
    player.pause();
  }

  public boolean IsPlaying() {
    return player.isPlaying();
  }
}
