/*
 * Calls every block of CloudBaseAuth, SupabaseAuth, SupabaseFunction and SupabasePgSQL through
 * reflection on the test screen. Each call must raise RequestFailed with code 999 and a message
 * containing the refusal text.
 */
package cn.telralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.telralix.CloudBase.CloudBaseAuth;
import cn.telralix.Supabase.SupabaseAuth;
import cn.telralix.Supabase.SupabaseFunction;
import cn.telralix.Supabase.SupabasePgSQL;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.runtime.Component;
import java.lang.reflect.Method;
import org.junit.Test;
import testsupport.ScreenTest;
import testsupport.TestScreen;

/** Off the licensed platform, every block of the gated components reports the refusal (999). */
public class PlatformRefusalTest extends ScreenTest {

  /** Calls each block of the component and checks that each one was refused. */
  private void everyBlockRefuses(Component component) throws Exception {
    // Events for this component are recorded on the shared test screen, so each block's result is
    // read from there.
    screen.listen(component, "RequestFailed");
    int blocks = 0;
    // getMethods also returns inherited public methods; only those marked @SimpleFunction count as
    // blocks.
    for (Method block : component.getClass().getMethods()) {
      if (!block.isAnnotationPresent(SimpleFunction.class)) {
        continue;
      }
      Class<?>[] types = block.getParameterTypes();
      Object[] args = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        // Placeholder arguments: 1 for int, false for boolean and the string "x" for any other
        // parameter type.
        args[i] = types[i] == int.class ? 1 : types[i] == boolean.class ? false : "x";
      }
      // Clearing the events makes await find this block's RequestFailed and not one left by the
      // previous block.
      screen.events.clear();
      block.invoke(component, args);
      TestScreen.Event e = await("RequestFailed");
      // arg(1) is the error code and arg(2) the message; the block name labels a failure.
      assertEquals(block.getName(), 999, e.arg(1));
      assertTrue(block.getName(), ((String) e.arg(2)).contains("平台使用"));
      blocks++;
    }
    // Without this check a component with no blocks, or a lookup that found none, would pass
    // without testing anything.
    assertTrue(blocks > 0);
  }

  @Test
  public void cloudBaseAuthRefusesEveryBlock() throws Exception {
    everyBlockRefuses(new CloudBaseAuth(screen));
  }

  @Test
  public void supabaseComponentsRefuseEveryBlock() throws Exception {
    everyBlockRefuses(new SupabaseAuth(screen));
    everyBlockRefuses(new SupabaseFunction(screen));
    everyBlockRefuses(new SupabasePgSQL(screen));
  }
}
