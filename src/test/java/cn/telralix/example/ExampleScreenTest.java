/*
 * Starts the example screen under Robolectric and checks, from what it prints to standard output,
 * that its RadioGroup, QRCodeGenerator and digest results arrive during setup.
 */
package cn.telralix.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs on the Robolectric runner directly rather than through ScreenTest, so the real
 * ExampleScreen activity is built.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleScreenTest {

  @Test
  public void startingTheExampleDeliversItsComponentsEvents() {
    // The original System.out is restored in finally, so a failing setup does not leave later
    // tests printing into this buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush makes every printed line reach the buffer before it is read.
    System.setOut(new PrintStream(printed, true));
    try {
      Robolectric.buildActivity(ExampleScreen.class).setup();
    } finally {
      System.setOut(out);
    }
    String text = printed.toString();
    assertTrue(text, text.contains("event RadioGroup.AfterSelecting [blue]"));
    assertTrue(text, text.contains("event QRCodeGenerator.OnSuccess []"));
    // Only the start of the OnError line is matched, so any arguments pass.
    assertTrue(text, text.contains("event QRCodeGenerator.OnError ["));
    // A fixed 64-character hexadecimal value the example is expected to print.
    assertTrue(text, text.contains("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824"));
  }
}
