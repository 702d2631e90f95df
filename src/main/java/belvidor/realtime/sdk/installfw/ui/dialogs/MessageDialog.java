package belvidor.realtime.sdk.installfw.ui.dialogs;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * The installer's message dialog.
 */
public class MessageDialog extends org.eclipse.jface.dialogs.MessageDialog
{
	public MessageDialog(Shell parent_shell, String title, Image image, String message, int kind, String[] labels, int default_index)
	{
		super(parent_shell, title, image, message, kind, labels, default_index);
	}

	/**
	 * Opens a dialog and returns the index of the button pressed, or -1 when it was closed.
	 */
	public static int openDialog(Shell shell, String title, String message, int kind, String[] labels)
	{
		return new MessageDialog(shell, title, null, message, kind, labels, 0).open();
	}
}
