/*
 * Checks the Harmony kit components, which build JSON descriptions and, in the renderer and
 * workspace kit, real arrangements. The scenario kit builds four scene templates with a lowercased
 * profile and named sections, and the style kit builds themes and applies them to rendered
 * components. The renderer builds a template's components under a registered parent, and the
 * workspace kit chains template, theme and rendering. The launch kit bundles template, theme and
 * want; the bridge prepares wants and launches activities; the flow keeps key-value state that it
 * exports, imports and embeds in payloads. The kits record their last result, read through paired
 * getters, and raise an event for each success checked here.
 */
package harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.google.appinventor.components.runtime.HVArrangement;
import org.json.JSONObject;
import org.junit.Test;
import testsupport.ScreenTest;

public class HarmonyKitTest extends ScreenTest {

  @Test
  public void scenarioKitBuildsEachSceneTemplate() throws Exception {
    HarmonyScenarioKit kit = new HarmonyScenarioKit(screen);
    screen.listen(kit, "TemplateBuilt");
    // The device-control template puts the device list in section 1 and the want in section 2,
    // with the profile lowercased from Medium.
    JSONObject t = new JSONObject(kit.BuildDeviceControlTemplate("Medium", "灯", "[{\"id\":1}]", "{\"kind\":\"card\"}"));
    assertEquals("deviceControl", t.getString("kind"));
    assertEquals("medium", t.getString("sceneProfile"));
    assertEquals("devices", t.getJSONArray("sections").getJSONObject(1).getString("name"));
    assertEquals(1, t.getJSONArray("sections").getJSONObject(1).getJSONArray("data").getJSONObject(0).getInt("id"));
    assertEquals("card", t.getJSONArray("sections").getJSONObject(2).getJSONObject("want").getString("kind"));
    assertEquals("deviceControl", await("TemplateBuilt").arg(0));
    // a payload that is not one JSON value is kept whole, as text
    JSONObject text = new JSONObject(kit.BuildServiceCenterTemplate("", "a", "灯:开 空调:26", ""));
    assertEquals("services", text.getJSONArray("sections").getJSONObject(1).getString("name"));
    assertEquals("灯:开 空调:26", text.getJSONArray("sections").getJSONObject(1).getString("data"));
    // Section 1 names each scene's main part.
    assertEquals("workspace", section(kit.BuildContinuationWorkspaceTemplate("", "a", "{}", "")));
    assertEquals("landing", section(kit.BuildAtomicLandingTemplate("", "a", "{}", "")));
    assertEquals(kit.LastTemplateJson(), kit.GetLastTemplateJson());
    // A blank profile falls back to compact.
    assertEquals("compact", new JSONObject(kit.LastTemplateJson()).getString("sceneProfile"));
    // Four builds raise four TemplateBuilt events.
    assertEquals(4, events("TemplateBuilt").size());
  }

  /**
   * Returns the name of section 1, the scene-specific section.
   */
  private static String section(String template) throws Exception {
    return new JSONObject(template).getJSONArray("sections").getJSONObject(1).getString("name");
  }

  @Test
  public void styleKitBuildsThemesAndFallsBackOnAMalformedColour() throws Exception {
    HarmonyStyleKit kit = new HarmonyStyleKit(screen);
    screen.listen(kit, "ThemeBuilt");
    // For the expanded profile in dark mode, the accent is kept and the background and font size
    // follow the mode and profile.
    JSONObject theme = new JSONObject(kit.BuildSceneTheme("expanded", "Dark", "#FF5500"));
    assertEquals("#FF5500", theme.getString("accentColor"));
    assertEquals("#1F1F1F", theme.getString("backgroundColor"));
    assertEquals(18, theme.getInt("fontSize"));
    // ThemeBuilt carries the lowercased mode.
    assertEquals("dark", await("ThemeBuilt").arg(0));
    // An accent that does not parse as a colour falls back to the default accent #0A59F7.
    assertEquals("#0A59F7", new JSONObject(kit.BuildSceneTheme("", "", "red-ish")).getString("accentColor"));
    assertEquals(kit.LastThemeJson(), kit.GetLastThemeJson());
  }

  @Test
  public void rendererMaterializesTemplatesAndStyleKitThemesThem() throws Exception {
    HVArrangement main = new HVArrangement(screen, LinearLayout.VERTICAL);
    // The renderer finds its parent by registered name, so the arrangement is registered as Main.
    screen.registerComponent("Main", main);
    String template = new HarmonyScenarioKit(screen).BuildServiceCenterTemplate("", "t", "{}", "{}");
    HarmonyTemplateRenderer renderer = new HarmonyTemplateRenderer(screen);
    screen.listen(renderer, "TemplateMaterialized", "TemplateMaterializeFailed");
    // The components are built under Main with names prefixed by the root name, svc.
    assertTrue(renderer.MaterializeTemplate("Main", template, "svc"));
    assertEquals("svc", await("TemplateMaterialized").arg(0));
    // Four components are created for the service-center template, yet Main's inner layout gains
    // only one child, the svc root.
    assertEquals(4, renderer.LastComponentCount());
    assertEquals(1, ((LinearLayout) ((ViewGroup) main.getView()).getChildAt(0)).getChildCount());
    assertNotNull(screen.findComponent("svc_header"));
    assertNotNull(screen.findComponent("svc_entry"));
    assertEquals("svc", renderer.GetLastRootName());

    // An unknown parent and a template whose section is empty both fail, raising
    // TemplateMaterializeFailed and leaving the last count at 4.
    assertFalse(renderer.MaterializeTemplate("Nowhere", template, "x"));
    assertFalse(renderer.MaterializeTemplate("Main", "{\"sections\":[{}]}", "x"));
    assertEquals(2, events("TemplateMaterializeFailed").size());
    assertEquals(4, renderer.GetLastComponentCount());

    HarmonyStyleKit style = new HarmonyStyleKit(screen);
    screen.listen(style, "ThemeApplied", "ThemeApplyFailed");
    String theme = style.BuildSceneTheme("", "light", "#112233");
    assertTrue(style.ApplyThemeToTemplate("svc", template, theme));
    // the views changed: the root, and each section's arrangement with its inner layout
    assertEquals(7, style.LastAppliedCount());
    HVArrangement root = (HVArrangement) screen.findComponent("svc");
    // The light theme paints the root's background 0xFFF1F3F5.
    assertEquals(0xFFF1F3F5, ((ColorDrawable) root.getView().getBackground()).getColor());
    // An unknown root name or malformed theme JSON fails with ThemeApplyFailed.
    assertFalse(style.ApplyThemeToTemplate("nope", template, theme));
    assertFalse(style.ApplyThemeToTemplate("svc", template, "{bad"));
    assertEquals(2, events("ThemeApplyFailed").size());
    // Applying the theme to the whole form touches more views than the seven of the template.
    assertTrue(style.ApplyThemeToForm(theme));
    assertTrue(style.GetLastAppliedCount() > 7);
    assertEquals(2, events("ThemeApplied").size());
  }

  @Test
  public void workspaceKitComposesOrReportsTheFailure() {
    screen.registerComponent("Main", new HVArrangement(screen, LinearLayout.VERTICAL));
    HarmonyWorkspaceKit kit = new HarmonyWorkspaceKit(screen);
    screen.listen(kit, "WorkspaceComposed", "WorkspaceComposeFailed");
    // Composing builds a template, a theme with the given accent and the components under Main,
    // and records each.
    assertTrue(kit.ComposeContinuationWorkspace("Main", "medium", "流转", "{}", "{}", "#123456", "ws"));
    assertEquals("continuation", await("WorkspaceComposed").arg(0));
    assertEquals("ws", kit.LastRootName());
    assertEquals(4, kit.GetLastComponentCount());
    assertTrue(kit.GetLastThemeJson().contains("#123456"));
    assertTrue(kit.LastTemplateJson().contains("workspace"));
    // The screen can also serve as the parent through its own name.
    assertTrue(kit.ComposeServiceCenterWorkspace("TestScreen", "", "", "", "", "", "sc"));
    assertTrue(kit.ComposeDeviceControlWorkspace("Main", "", "", "[]", "", "", "dc"));
    // An unregistered parent fails, and the failure event names the scene kind.
    assertFalse(kit.ComposeAtomicLandingWorkspace("Missing", "", "", "", "", "", "al"));
    assertEquals("atomicLanding", await("WorkspaceComposeFailed").arg(0));
  }

  @Test
  public void launchKitPacksTemplateThemeAndWant() throws Exception {
    HarmonyLaunchKit kit = new HarmonyLaunchKit(screen);
    screen.listen(kit, "LaunchPackageBuilt");
    // The launch package nests template, theme and want; the card id goes into the want's
    // parameters.
    JSONObject pack = new JSONObject(kit.BuildServiceCenterLaunchPackage("", "t", "home", "com.a", "com.a.Main", "#00FF00", "c1"));
    assertEquals("serviceCenter", pack.getString("kind"));
    assertEquals("com.a", pack.getJSONObject("want").getString("bundleName"));
    assertEquals("c1", pack.getJSONObject("want").getJSONObject("parameters").getString("cardId"));
    assertEquals("#00FF00", pack.getJSONObject("theme").getString("accentColor"));
    assertEquals("serviceCenter", pack.getJSONObject("template").getString("kind"));
    assertEquals("serviceCenter", await("LaunchPackageBuilt").arg(0));
    // blank names stay blank: nothing carries over from the package before
    JSONObject device = new JSONObject(kit.BuildDeviceControlLaunchPackage("", "", "r", "", "", "", "{}"));
    assertEquals("deviceControl", device.getString("kind"));
    assertEquals("", device.getJSONObject("want").getString("bundleName"));
    assertEquals("", device.getJSONObject("want").getString("abilityName"));
    // The continuation package takes its route name from the last argument.
    assertEquals("r2", new JSONObject(kit.BuildContinuationLaunchPackage("", "", "tablet", "b", "a", "", "{}", "r2")).getString("routeName"));
    // The atomic package carries the service id and puts the entry path in the want's parameters.
    JSONObject atomic = new JSONObject(kit.BuildAtomicLaunchPackage("", "", "s1", "b", "a", "/p", "", "{\"x\":1}"));
    assertEquals("s1", atomic.getString("serviceId"));
    assertEquals("/p", atomic.getJSONObject("want").getJSONObject("parameters").getString("entryPath"));
    assertEquals(kit.LastPackageJson(), kit.GetLastPackageJson());
    assertEquals(4, events("LaunchPackageBuilt").size());
  }

  @Test
  public void bridgePreparesWantsAndLaunchesAbilities() throws Exception {
    HarmonyBridge bridge = new HarmonyBridge(screen);
    screen.listen(bridge, "WantPrepared", "LaunchSucceeded", "LaunchFailed");
    // The defaults fill in the bundle and ability when a want is prepared without them.
    bridge.DefaultBundleName("com.demo");
    bridge.DefaultAbilityName("com.demo.Main");
    // The parameters JSON is merged into the want's parameters.
    JSONObject card = new JSONObject(bridge.PrepareCardWant("c", "route", "{\"k\":\"v\"}"));
    assertEquals("com.demo", card.getString("bundleName"));
    assertEquals("v", card.getJSONObject("parameters").getString("k"));
    assertEquals("card", await("WantPrepared").arg(0));
    // An explicit bundle name is used instead of the default.
    assertEquals("com.x", new JSONObject(bridge.PrepareAtomicServiceWant("com.x", " ", "/e", "")).getString("bundleName"));
    assertEquals("tablet", new JSONObject(bridge.PrepareContinuationWant("tablet", "", "{}")).getJSONObject("parameters").getString("targetDeviceType"));

    // LaunchAbility starts an explicit activity and passes the parameters as string extras, as id
    // 7 shows.
    assertTrue(bridge.LaunchAbility("com.other", "com.other.Act", "{\"id\":\"7\"}"));
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals("com.other.Act", started.getComponent().getClassName());
    assertEquals("7", started.getStringExtra("id"));
    assertEquals("ability", await("LaunchSucceeded").arg(0));
    // The want kept from the last launch can be launched again from its JSON.
    assertTrue(bridge.LaunchWantJson(bridge.GetLastWantJson()));
    assertEquals(bridge.LastWantJson(), bridge.GetLastWantJson());

    // Three failures follow: malformed JSON, an empty bundle with no default left, and parameters
    // given as an array rather than an object.
    assertFalse(bridge.LaunchWantJson("{oops"));
    bridge.DefaultBundleName("");
    assertFalse(bridge.LaunchAbility("", "A", "{}"));
    assertFalse(bridge.LaunchAbility("b", "A", "[1]"));
    assertEquals(3, events("LaunchFailed").size());
    assertEquals(bridge.LastError(), bridge.GetLastError());
    assertFalse(bridge.LastError().isEmpty());
  }

  @Test
  public void flowKeepsStateAndBuildsPayloads() throws Exception {
    HarmonyFlow flow = new HarmonyFlow(screen);
    screen.listen(flow, "FlowPayloadBuilt", "StatePacketImported");
    flow.SetStateValue("page", "2");
    flow.SetStateValue("user", "u");
    flow.RemoveStateValue("user");
    // Removing user leaves one entry, and reading a removed key gives empty text.
    assertEquals(1, flow.StateSize());
    assertEquals("2", flow.GetStateValue("page"));
    assertEquals("", flow.GetStateValue("user"));
    // The exported packet carries flow name f and route r, and it restores the state after
    // ClearState.
    String packet = flow.ExportStatePacket("f", "r");
    flow.ClearState();
    assertEquals(0, flow.StateSize());
    assertTrue(flow.ImportStatePacket(packet));
    assertEquals("2", flow.GetStateValue("page"));
    assertEquals(packet, await("StatePacketImported").arg(0));
    // A packet with only a flowName, or text that is not JSON, is rejected without an event.
    assertFalse(flow.ImportStatePacket("{\"flowName\":\"f\"}"));
    assertFalse(flow.ImportStatePacket("nonsense"));
    assertEquals(1, events("StatePacketImported").size());

    JSONObject card = new JSONObject(flow.BuildCardModel("c", "t", "s", "r"));
    // The card model copies the state into its data.
    assertEquals("2", card.getJSONObject("data").getString("page"));
    assertEquals("card", await("FlowPayloadBuilt").arg(0));
    assertEquals(1, new JSONObject(flow.BuildAtomicServicePayload("s", "/e", "{\"a\":1}")).getJSONObject("params").getInt("a"));
    JSONObject command = new JSONObject(flow.BuildContinuationCommand("tv", "Ab", packet));
    // The continuation command embeds the exported packet as parsed JSON.
    assertEquals("f", command.getJSONObject("packet").getString("flowName"));
    assertEquals(flow.LastPayload(), flow.GetLastPayload());
    assertEquals(3, events("FlowPayloadBuilt").size());
  }
}
