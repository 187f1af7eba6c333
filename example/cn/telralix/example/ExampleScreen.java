package cn.telralix.example;

import android.widget.LinearLayout;
import com.google.appinventor.components.runtime.Crypto;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.HVArrangement;
import com.google.appinventor.components.runtime.QRCodeGenerator;
import com.google.appinventor.components.runtime.RadioGroup;
import java.util.Arrays;

/**
 * The host's part, as a compiled App Inventor screen plays it: it creates components inside an
 * arrangement, sets their properties, registers a handler that prints each event, and calls blocks.
 */
public class ExampleScreen extends Form {

  @Override
  protected void $define() {
    // The RadioGroup is created inside the vertical arrangement rather than on the form, as a
    // compiled screen nests components.
    HVArrangement arrangement = new HVArrangement(this, LinearLayout.VERTICAL);
    RadioGroup choice = new RadioGroup(arrangement);
    QRCodeGenerator qr = new QRCodeGenerator(this);
    Crypto crypto = new Crypto(this);

    // Handlers are registered before any block runs, so events raised by the calls below are
    // printed.
    print(this, "ErrorOccurred");
    print(choice, "AfterSelecting");
    print(qr, "OnSuccess");
    print(qr, "OnError");

    choice.ElementsFromString("red, green, blue");
    choice.Selection("green");
    choice.getView().findViewById(1002).performClick(); // the user taps "blue"
    System.out.println("Crypto.SHA256(\"hello\") = " + crypto.SHA256("hello"));
    qr.GenerateQRCode("https://example.org", choice);
    qr.GenerateQRCode("", choice);
  }

  private void print(com.google.appinventor.components.runtime.Component component,
      final String eventName) {
    // The simple class name is the label, so two components of one class print the same name.
    final String name = component.getClass().getSimpleName();
    registerEvent(component, eventName, args ->
        System.out.println("event " + name + "." + eventName + " " + Arrays.toString(args)));
  }
}
