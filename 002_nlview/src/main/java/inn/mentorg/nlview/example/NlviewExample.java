/*
 * Opens a shell holding one Nlview and prints every notification it raises. It then sends each
 * line of the file named by args[0] to the engine and runs the SWT event loop until the window
 * closes.
 */
package inn.mentorg.nlview.example;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import inn.mentorg.nlview.Nlview;
import inn.mentorg.nlview.NlviewListener;

/**
 * An application's part: a window with an Nlview, a listener that prints each notification, and the
 * lines of the command file named on the command line sent to the engine.
 */
public class NlviewExample {

  public static void main(String[] args) throws Exception {
    Display display = new Display();
    Shell shell = new Shell(display, SWT.SHELL_TRIM | SWT.H_SCROLL | SWT.V_SCROLL);
    shell.setLayout(new FillLayout());
    shell.setSize(480, 320);
    Nlview nlview = new Nlview(shell, SWT.NONE);
    // One proxy handler implements every listener method, printing the method name and the event's
    // values, so no callback needs its own body.
    nlview.addNlviewListener((NlviewListener) Proxy.newProxyInstance(NlviewListener.class.getClassLoader(),
        new Class<?>[] { NlviewListener.class }, (proxy, method, margs) -> {
          System.out.println(method.getName() + " " + describe(margs[0]));
          return null;
        }));
    shell.open();
    // Lines are sent after the shell opens and before the event loop starts; each engine result is
    // printed beside its line.
    for (String line : Files.readAllLines(Paths.get(args[0]))) {
      System.out.println(line + " -> " + nlview.commandLine(line));
    }
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }
    display.dispose();
  }

  /** The values of an event, read through its getters. */
  private static String describe(Object event) throws Exception {
    StringBuilder values = new StringBuilder();
    // getDeclaredMethods lists only the event class's own methods, so inherited getters such as
    // getSource are skipped; substring(3) drops the get prefix.
    for (Method getter : event.getClass().getDeclaredMethods()) {
      if (getter.getParameterCount() == 0 && !Modifier.isStatic(getter.getModifiers()))
        values.append(getter.getName().substring(3)).append('=').append(getter.invoke(event)).append(' ');
    }
    return values.toString();
  }
}
