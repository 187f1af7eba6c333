/*
 * Plays named animations on an Image's view and checks the end event, the view's final values, and
 * the effect of Stop, Reset and screen destruction. The choreographer is paused so frames advance
 * only as play() moves the main looper clock. Each test shares the same animation, image and view
 * made in create().
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import testsupport.ScreenTest;

public class ComponentAnimationTest extends ScreenTest {
  private ComponentAnimation animation;
  private Image image;
  private View view;

  @Before
  public void create() {
    ShadowChoreographer.setPaused(true); // frames follow the clock, as on a device
    animation = new ComponentAnimation(screen);
    image = new Image(screen);
    view = image.getView();
    screen.listen(animation, "AnimationEnded");
  }

  /** Runs the UI thread for that long, frame by frame. */
  private void play(long ms) {
    // Steps the clock 16 ms at a time. A length that is not a multiple of 16 rounds up to the next
    // whole step, so 480 ms is 30 steps.
    for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
  }

  @Test
  public void playsEachAnimationFromTheSavedStateAndReportsItsEnd() {
    // A 200 ms run after a 100 ms delay: at 80 ms the animation is still waiting and alpha is 1;
    // by 480 ms it has ended.
    animation.Duration(200);
    animation.StartDelay(100);
    // An unknown easing name falls back to "standard".
    animation.Easing("nonsense");
    assertEquals("standard", animation.Easing());
    animation.Start(image, "fadeOut");
    play(80);
    assertTrue(animation.IsAnimating(image));
    assertEquals(1f, view.getAlpha(), 0.001);
    play(400);
    assertFalse(animation.IsAnimating(image));
    assertSame(image, events("AnimationEnded").get(0).arg(0));
    assertEquals("fadeOut", events("AnimationEnded").get(0).arg(1));
    assertEquals(0f, view.getAlpha(), 0.001);

    animation.Start(image, "fadeIn");
    play(1000);
    assertEquals(1f, view.getAlpha(), 0.001);
    animation.Start(image, "rotate");
    play(1000);
    // The rotate animation must leave the view's rotation at 0 when it ends.
    assertEquals(0f, view.getRotation(), 0.001);
    assertEquals(3, events("AnimationEnded").size());
    // Animation names are case-sensitive, so "FadeIn" is rejected.
    assertThrows(IllegalArgumentException.class, () -> animation.Start(image, "FadeIn"));
  }

  @Test
  public void stopAndResetEndWithoutTheEvent() {
    // Three repeats with auto-reverse keep the slide running well past 300 ms, so Stop catches it
    // mid-way.
    animation.RepeatCount(3);
    animation.AutoReverse(true);
    animation.Start(image, "slideOutLeft");
    play(300);
    animation.Stop(image);
    assertFalse(animation.IsAnimating(image));
    float alpha = view.getAlpha();
    assertTrue(alpha > 0f && alpha < 1f);
    // After Stop, further frames must not change the values.
    play(300);
    assertEquals(alpha, view.getAlpha(), 0.001);
    // Reset restores alpha, translation and the pivot.
    animation.Reset(image);
    assertEquals(1f, view.getAlpha(), 0.001);
    assertEquals(0f, view.getTranslationX(), 0.001);
    assertFalse(view.isPivotSet()); // the pivot follows the view's size again
    animation.Start(image, "swing");
    // Destroying the screen mid-animation must end it without raising AnimationEnded, even after
    // five seconds of frames.
    controller.pause().stop().destroy();
    play(5000);
    assertTrue(events("AnimationEnded").isEmpty());
  }
}
