/*
 * Checks MediaInfo.Load against metadata registered with Robolectric's retriever. On success the
 * fields are read and formatted. A newer Load supersedes an earlier one, so only the last source
 * reports Loaded, and a failed load clears every field.
 */
package com.google.appinventor.components.runtime;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.graphics.Bitmap;
import java.io.File;
import org.junit.Test;
import testsupport.ScreenTest;

public class MediaInfoTest extends ScreenTest {

  @Test
  public void loadReadsTheMetadataOfTheLastSource() {
    MediaInfo info = new MediaInfo(screen);
    screen.listen(info, "Loaded");
    String song = new File(screen.getCacheDir(), "song.mp3").getPath();
    // The padded title checks that values are trimmed.
    addMetadata(song, METADATA_KEY_TITLE, " Song ");
    addMetadata(song, METADATA_KEY_ARTIST, "Singer");
    // 225000 ms is 225 s, shown as 3:45.
    addMetadata(song, METADATA_KEY_DURATION, "225000");
    String video = new File(screen.getCacheDir(), "clip.mp4").getPath();
    // 3723999 ms is 3723.999 s, shown as 1:02:03, so fractions of a second are dropped rather than
    // rounded.
    addMetadata(video, METADATA_KEY_DURATION, "3723999");
    addMetadata(video, METADATA_KEY_VIDEO_WIDTH, "64");
    addMetadata(video, METADATA_KEY_VIDEO_HEIGHT, "36");
    // A frame at one second lets Load write a cover image file. The song has no frame, so its
    // cover stays empty.
    addFrame(video, 1000000L, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));

    info.Load(song);
    assertEquals(true, await("Loaded").arg(0));
    assertEquals("Song", info.Title());
    assertEquals("Singer", info.Artist());
    assertEquals("", info.Album());
    assertEquals("3:45", info.LengthText());
    assertEquals("", info.CoverImage());

    screen.events.clear();
    info.Load("//missing.mp3");
    // The video load supersedes the missing file, so only one Loaded event arrives, and it is for
    // the video.
    info.Load(video);
    assertEquals(true, await("Loaded").arg(0));
    assertEquals(1, events("Loaded").size());
    assertEquals(64, info.VideoWidth());
    assertEquals("1:02:03", info.LengthText());
    assertTrue(new File(info.CoverImage()).isFile());

    screen.events.clear();
    // A failed load reports false and clears the fields left by the video.
    info.Load("//missing.mp3");
    assertEquals(false, await("Loaded").arg(0));
    assertEquals("", info.Title());
    assertEquals(0, info.VideoHeight());
    assertEquals("", info.CoverImage());
  }
}
