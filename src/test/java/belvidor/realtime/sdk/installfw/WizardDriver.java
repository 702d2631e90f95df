package belvidor.realtime.sdk.installfw;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Test driver: runs Main in graphical mode while a timer on the SWT thread plays the steps of the
 * system property "steps" (separated by ";"), each tried every 100 ms until it applies:
 * page:T (wait for wizard page T, print "PAGE title | message | buttons"), shell:T (wait for a
 * dialog titled T, print "SHELL T"), press:L (press the enabled button labelled L), text:V (type
 * V in the first text field), combo:V (choose item V of the first combo), close: (close the
 * window), dblclick:N (double-click row N of the first table), items: (print "ITEMS" and the
 * items of the first list, separated by "|"), password:V (type V in the password fields),
 * labels:T (wait for a label reading T, then print every label as "LABEL text"). A page whose
 * controls reach past it is printed with " | CUT" at the end.
 */
public class WizardDriver implements Runnable
{
	private final Display display;
	private final String[] steps;
	private int index = 0;
	private long deadline = System.currentTimeMillis() + 30000;

	private WizardDriver(Display display, String[] steps)
	{
		this.display = display;
		this.steps = steps;
	}

	public static void main(String[] args)
	{
		Display display = Display.getDefault();
		display.timerExec(300, new WizardDriver(display, System.getProperty("steps").split(";")));
		Main.main(args);
	}

	/**
	 * Runs the file in a separate JVM, with the driver playing the steps in graphical mode, or
	 * without a display in the mode given when steps is null; returns the exit code and output.
	 * The JVM options come before the class path.
	 */
	public static String[] run(String steps, File file, String mode, String input, String... jvm_options) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-Dsteps=" + steps);
		command.addAll(Arrays.asList(jvm_options));
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
			(steps == null ? Main.class : WizardDriver.class).getName(), file.getPath(), "-mode", mode));
		File output = File.createTempFile("wizard", ".out");
		output.deleteOnExit();
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);

		if (steps == null)
		{
			builder.environment().remove("DISPLAY");
		}

		Process process = builder.start();
		try (java.io.OutputStream stdin = process.getOutputStream())
		{
			stdin.write(input.getBytes(StandardCharsets.UTF_8));
		}
		catch (java.io.IOException e)
		{
			// The program ended without reading its input.
		}

		if (!process.waitFor(120, TimeUnit.SECONDS))
		{
			process.destroyForcibly().waitFor();
		}

		String out = Files.readString(output.toPath(), StandardCharsets.UTF_8);
		output.delete();

		return new String[] { String.valueOf(process.exitValue()), out };
	}

	public void run()
	{
		display.timerExec(100, this);

		if (index >= steps.length)
		{
			return;
		}

		String step = steps[index];
		String value = step.substring(step.indexOf(':') + 1);
		Shell shell = top();

		if (shell != null && apply(step.substring(0, step.indexOf(':')), value, shell))
		{
			index++;
			deadline = System.currentTimeMillis() + 30000;
		}
		else if (System.currentTimeMillis() > deadline)
		{
			System.out.println("DRIVER TIMEOUT at " + step + (shell == null ? "" : ", top: " + describe(shell)));
			labels(shell);
			System.exit(99);
		}
	}

	private boolean apply(String kind, String value, Shell shell)
	{
		if (kind.equals("page"))
		{
			for (Shell wizard : display.getShells())
			{
				if (wizard.isVisible() && wizard.getData() instanceof WizardDialog && ((WizardDialog)wizard.getData()).getCurrentPage() != null
					&& value.equals(((WizardDialog)wizard.getData()).getCurrentPage().getTitle()))
				{
					System.out.println("PAGE " + describe(wizard));
					System.out.flush();
					return true;
				}
			}

			return false;
		}
		else if (kind.equals("shell"))
		{
			if (!value.equals(shell.getText()))
			{
				return false;
			}

			System.out.println("SHELL " + value);
		}
		else if (kind.equals("press"))
		{
			Button button = (Button)find(shell, Button.class, value);

			if (button == null || !button.isEnabled())
			{
				return false;
			}

			display.asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
		}
		else if (kind.equals("close"))
		{
			display.asyncExec(() -> shell.close());
		}
		else if (kind.equals("dblclick"))
		{
			Table table = (Table)find(shell, Table.class, null);
			table.setSelection(Integer.parseInt(value));
			Event event = new Event();
			event.item = table.getItem(Integer.parseInt(value));
			display.asyncExec(() -> table.notifyListeners(SWT.DefaultSelection, event));
		}
		else if (kind.equals("items"))
		{
			org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List)find(shell, org.eclipse.swt.widgets.List.class, null);

			if (list == null)
			{
				return false;
			}

			System.out.println("ITEMS " + String.join("|", list.getItems()));
		}
		else if (kind.equals("text"))
		{
			Text text = (Text)find(shell, Text.class, null);
			text.setText(value);
		}
		else if (kind.equals("password"))
		{
			passwords(shell, value);
		}
		else if (kind.equals("labels"))
		{
			if (!labels(shell, value, false))
			{
				return false;
			}

			labels(shell);
		}
		else if (kind.equals("combo"))
		{
			Combo combo = (Combo)find(shell, Combo.class, null);
			combo.select(combo.indexOf(value));
			combo.notifyListeners(SWT.Modify, new Event());
		}

		System.out.flush();
		return true;
	}

	private static void labels(Composite parent)
	{
		labels(parent, null, true);
	}

	/**
	 * Whether a label reads the text (null: any label); with print, prints every label.
	 */
	private static boolean labels(Composite parent, String text, boolean print)
	{
		boolean found = false;

		for (Control control : parent == null ? new Control[0] : parent.getChildren())
		{
			if (control instanceof org.eclipse.swt.widgets.Label)
			{
				String label = ((org.eclipse.swt.widgets.Label)control).getText();
				found |= text == null || text.equals(label);

				if (print)
				{
					System.out.println("LABEL " + label);
				}
			}
			else if (control instanceof Composite)
			{
				found |= labels((Composite)control, text, print);
			}
		}

		return found;
	}

	private static void passwords(Composite parent, String value)
	{
		for (Control control : parent.getChildren())
		{
			if (control instanceof Text && (control.getStyle() & SWT.PASSWORD) != 0)
			{
				((Text)control).setText(value);
			}
			else if (control instanceof Composite)
			{
				passwords((Composite)control, value);
			}
		}
	}

	/**
	 * The visible shell without visible child shells, modal ones first.
	 */
	private Shell top()
	{
		Shell top = null;

		for (Shell shell : display.getShells())
		{
			boolean covered = false;

			for (Shell child : shell.getShells())
			{
				covered |= child.isVisible();
			}

			if (shell.isVisible() && !covered && (top == null || (shell.getStyle() & SWT.APPLICATION_MODAL) != 0))
			{
				top = shell;
			}
		}

		return top;
	}

	private static Control find(Composite parent, Class<?> type, String label)
	{
		for (Control control : parent.getChildren())
		{
			if (type.isInstance(control) && control.isVisible()
				&& (label == null || ((Button)control).getText().replace("&", "").contains(label)))
			{
				return control;
			}

			if (control instanceof Composite)
			{
				Control found = find((Composite)control, type, label);

				if (found != null)
				{
					return found;
				}
			}
		}

		return null;
	}

	/**
	 * "title | message | Back Next Finish Cancel" with the enabled buttons, for a wizard.
	 */
	private static String describe(Shell shell)
	{
		if (!(shell.getData() instanceof WizardDialog))
		{
			return shell.getText();
		}

		IWizardPage page = ((WizardDialog)shell.getData()).getCurrentPage();
		StringBuilder text = new StringBuilder(page.getTitle() + " | " + page.getMessage() + " |");

		for (String label : new String[] { "Back", "Next", "Finish", "Cancel" })
		{
			Control button = find(shell, Button.class, label);

			if (button != null && button.isEnabled())
			{
				text.append(" " + label);
			}
		}

		return text.append(cut((Composite)page.getControl(), page.getControl()) ? " | CUT" : "").toString();
	}

	/**
	 * Whether a visible control under parent reaches past the page's bounds, so is cut off.
	 */
	private static boolean cut(Composite parent, Control page)
	{
		Rectangle area = page.getBounds();

		for (Control control : parent.getChildren())
		{
			Rectangle bounds = page.getDisplay().map(parent, page.getParent(), control.getBounds());

			if (control.isVisible() && (bounds.y + bounds.height > area.y + area.height || bounds.x + bounds.width > area.x + area.width)
				|| control instanceof Composite && cut((Composite)control, page))
			{
				return true;
			}
		}

		return false;
	}
}
