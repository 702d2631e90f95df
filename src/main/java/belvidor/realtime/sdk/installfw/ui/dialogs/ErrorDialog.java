/*
 * Shows an IStatus in a modal dialog whose icon, buttons and text depend on the status severity
 * and an informational flag. The constructor fills a null title or message from the status and
 * puts a critical-failure notice before the message. The button bar offers either OK alone or
 * Ignore, Retry and Abort, plus Details when the status has an exception. Details creates or
 * disposes a list of the exception's stack trace lines and changes only the window height. The
 * list has a context menu that copies the message and those lines to a clipboard, which the dialog
 * disposes when it copies again or closes.
 */
package belvidor.realtime.sdk.installfw.ui.dialogs;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import belvidor.realtime.sdk.installfw.core.IStatus;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Shows an IStatus with its message and, when the status has an exception, a toggled stack trace
 * list.
 */
public class ErrorDialog extends IconAndMessageDialog {

  /**
   * Number of list rows the details area shows at first; the list's height hint is item height
   * times this.
   */
  private static final int ERROR_LIST_HEIGHT = 5;
  /**
   * Five spaces that replace each tab in a stack trace line.
   */
  private static final String DEFAULT_INDENTATION = "     ";
  /**
   * Ends each line copied to the clipboard and splits the stack trace into list items.
   */
  private static final String LINE_SEPARATOR = 
      System.getProperty("line.separator");

  private String title = null;
  private IStatus status = null;

  /**
   * Stays null when the status has no exception, because then no Details button is made.
   */
  private Button details_button = null;
  private List error_details_list = null;
  /**
   * True only while the details list exists; after it is hidden, error_details_list still refers
   * to the disposed widget.
   */
  private boolean error_details_created = false;

  /**
   * Kept until the next copy or close() disposes it.
   */
  private Clipboard clipboard = null;

  /**
   * When true, only an OK button is offered, as for a critical status.
   */
  private boolean informational = false;
  
  /**
   * status must not be null: its severity is read here, and it supplies the title and message when
   * those arguments are null.
   */
  public ErrorDialog(
      Shell parent_shell, 
      String title, 
      String message, 
      IStatus status, 
      boolean informational, 
      int display_mask) {
    super(parent_shell);
    this.informational = informational;
    this.title = (title == null) ? status.getTitle() : title;
    this.message = (message == null) ? status.getMessage() : message;
    this.status = status;

    // Severity 0 is a critical failure
    if (this.status.getSeverity() == Project.Severity.CRITICAL) {
      // The notice goes first, followed by a blank line and then the original message.
      this.message = 
          "Setup has detected a critical failure and is unable " +
          "to continue.\n\n" + this.message;
    }

    setShellStyle(getShellStyle());
  }

  public static int openError(
      Shell parent_shell, 
      String title, 
      String message, 
      IStatus status) {
    return openError(parent_shell, title, message, status, false);
  }
  
  public static int openError(
      Shell parent_shell, 
      String title, 
      String message, 
      IStatus status, 
      boolean informational) {
    // Returns the code from open(); buttonPressed sets it to the id of the pressed button.
    ErrorDialog dialog = 
        new ErrorDialog(
            parent_shell, 
            title, 
            message, 
            status, 
            informational, 
            65535);
      
    return dialog.open();
  }

  
  /**
   * Maps a button id back to its label with every '&' mnemonic marker removed, so a label such as
   * "&Retry" becomes "Retry"; ids other than the five listed give "[unknown]".
   */
  public static String getButtonLabel(int return_code) {
    String response = null;

    switch (return_code) {
      case IDialogConstants.OK_ID:
        response = IDialogConstants.OK_LABEL;
        break;
      case IDialogConstants.CANCEL_ID:
        response = IDialogConstants.CANCEL_LABEL;
        break;
      case IDialogConstants.IGNORE_ID:
        response = IDialogConstants.IGNORE_LABEL;
        break;
      case IDialogConstants.ABORT_ID:
        response = IDialogConstants.ABORT_LABEL;
        break;
      case IDialogConstants.RETRY_ID:
        response = IDialogConstants.RETRY_LABEL;
        break;
      default:
        response = "[unknown]";
        break;
    }

    return response.replace("&", "");
  }

  protected void buttonPressed(int button_id) {

    //
    // Toggle the error detail list...
    //
    if (button_id == IDialogConstants.DETAILS_ID) {
      toggleDetailsArea();
      return;
    } else if (button_id == IDialogConstants.ABORT_ID) {

      // The result is the index of the pressed button in the label array, so 1 means No, and the
      // dialog stays open.
      int result = 
          MessageDialog.openDialog(
              getShell(),
              "Abort Installation", 
              "Are you sure you want to cancel Setup?", 
              MessageDialog.QUESTION, 
              new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }
              );
      
      if (result == 1) {
        return;
      }
    } else {
      // Any other id goes to the superclass first, then still becomes the return code below.
      super.buttonPressed(button_id);
    }

    // Reached for every id except Details, and for Abort only after Yes.
    setReturnCode(button_id);
    close();
  }

  /**
   * Disposes the clipboard this dialog created before the shell closes.
   */
  public boolean close() {
    if (clipboard != null) {
      clipboard.dispose();
    }
    return super.close();
  }

  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(title);
  }

  /**
   * Builds the text as the message and then each list line, each ending with LINE_SEPARATOR. It
   * needs the details list to exist, which holds because only that list's menu calls it.
   */
  protected void copyToClipboard() {

    if (clipboard != null) {
      clipboard.dispose();
    }

    StringBuffer buffer = new StringBuffer();

    if (message != null) {
      buffer.append(message + LINE_SEPARATOR);
    }

    for (int i = 0; i < error_details_list.getItemCount(); i++) {
      buffer.append(error_details_list.getItem(i) + LINE_SEPARATOR);
    }

    // A new clipboard on the list's display replaces the one disposed above.
    clipboard = new Clipboard(error_details_list.getDisplay());
    clipboard.setContents(
        new Object[] { buffer.toString() }, 
        new Transfer[] { TextTransfer.getInstance() });
  }

  protected void createButtonsForButtonBar(Composite parent) {

    // Critical or informational dialogs offer only OK; otherwise the ids IGNORE_ID, RETRY_ID and
    // ABORT_ID must match the cases in getButtonLabel and buttonPressed.
    if (
        (status.getSeverity() == Project.Severity.CRITICAL) ||
        (informational == true) ) {
      createButton(
          parent, 
          IDialogConstants.OK_ID, 
          IDialogConstants.OK_LABEL, 
          true);
    } else {
      createButton(
          parent, 
          IDialogConstants.IGNORE_ID, 
          IDialogConstants.IGNORE_LABEL, 
          true);
      createButton(
          parent, 
          IDialogConstants.RETRY_ID, 
          IDialogConstants.RETRY_LABEL, 
          true);
      createButton(
          parent, 
          IDialogConstants.ABORT_ID, 
          IDialogConstants.ABORT_LABEL, 
          true);
    }

    // The Details button always comes after the action buttons, and only when the status has an
    // exception.
    createDetailsButton(parent);

  }

  protected void createDetailsButton(Composite parent) {
    if (shouldShowDetailsButton()) {
      details_button = 
          createButton(
              parent, 
              IDialogConstants.DETAILS_ID, 
              IDialogConstants.SHOW_DETAILS_LABEL, 
              false);
    }
  }

  /**
   * The message area, with icon and text, is built first. The returned composite gets dialog-unit
   * margins and spacing but no children here, so createDialogAndButtonArea adds a blank label to
   * it.
   */
  protected Control createDialogArea(Composite parent) {
    createMessageArea(parent);

    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout grid_layout = new GridLayout();
    grid_layout.marginHeight = convertVerticalDLUsToPixels(7);
    grid_layout.marginWidth = convertHorizontalDLUsToPixels(7);
    grid_layout.verticalSpacing = convertVerticalDLUsToPixels(4);
    grid_layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
    grid_layout.numColumns = 2;
    composite.setLayout(grid_layout);
    GridData grid_data = new GridData(GridData.FILL_BOTH);
    grid_data.horizontalSpan = 2;
    composite.setLayoutData(grid_data);
    composite.setFont(parent.getFont());
    return composite;
  }

  /**
   * Builds and fills the list and gives it a context menu with one copy item. Both plain and
   * default selection of that item copy. The list is stored in the field and also returned.
   */
  protected List createErrorDetailsList(Composite parent) {

    error_details_list = new List(parent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    populateErrorDetailsList();
    GridData grid_data = new GridData(GridData.FILL_BOTH);
    // For example, an item height of 15 pixels gives a hint of 15 * 5 = 75 pixels.
    grid_data.heightHint = error_details_list.getItemHeight() * ERROR_LIST_HEIGHT;
    grid_data.horizontalSpan = 2;
    error_details_list.setLayoutData(grid_data);
    error_details_list.setFont(parent.getFont());

    Menu copy_menu = new Menu(error_details_list);
    MenuItem copy_menu_item = new MenuItem(copy_menu, SWT.NONE);
    copy_menu_item.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent event) {
        copyToClipboard();
      }
      public void widgetDefaultSelected(SelectionEvent event) {
        copyToClipboard();
      }
    });

    // The item's text and image both come from JFace resources under the key "copy".
    copy_menu_item.setText(JFaceResources.getString("copy"));
    copy_menu_item.setImage(JFaceResources.getImage("copy"));
    error_details_list.setMenu(copy_menu);

    return error_details_list;
  }

  protected void createDialogAndButtonArea(Composite parent) {
    super.createDialogAndButtonArea(parent);
    if (getDialogArea() instanceof Composite) {
      Composite dialog_area = (Composite)getDialogArea();
      // Ensures the dialog area always has at least one child.
      if (dialog_area.getChildren().length == 0) {
        new Label(dialog_area, SWT.NONE);
      }
    }
  }

  /**
   * CRITICAL and ERROR map to the error image, WARNING to the warning image and INFO to the info
   * image; a null status or any other severity also gets the error image.
   */
  protected Image getImage() {
    if (status != null) {
      if (
          (status.getSeverity() == Project.Severity.CRITICAL) || 
          (status.getSeverity() == Project.Severity.ERROR) ) {
        return getErrorImage();
      } else if (status.getSeverity() == Project.Severity.WARNING) {
        return getWarningImage();
      } else if (status.getSeverity() == Project.Severity.INFO) {
        return getInfoImage();
      }
    }

    //
    // By default, we'll just show an error...
    //
    return getErrorImage();
  }

  protected Point getInitialSize() {
    // Fixes the initial width at 400 pixels and computes the height that the content needs at that
    // width.
    return getShell().computeSize(400, SWT.DEFAULT, true);
  }

  /**
   * Leaves the list empty when there is no exception. An InvocationTargetException is unwrapped
   * one level; if its cause is null, getStackTrace returns null and nothing is added.
   */
  protected void populateErrorDetailsList() {

    Throwable exception = status.getException();
    if (exception == null) {
      return;
    }

    if (exception instanceof InvocationTargetException) {
      exception = exception.getCause();
    }

    String stack_trace = getStackTrace(exception);
    if (stack_trace == null) {
      return;
    }

    // Each character of the separator is a delimiter and runs of delimiters are skipped, so "\r\n"
    // splits once and blank lines never become items.
    StringTokenizer tokenizer = 
        new StringTokenizer(stack_trace, System.getProperty("line.separator"));
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      token = token.replaceAll("\t", DEFAULT_INDENTATION);
      error_details_list.add(token);
    }
  }

  protected boolean shouldShowDetailsButton() {
    return status.hasException();
  }

  /**
   * Sizes are measured before and after the list is created or disposed, and only the difference
   * in preferred height is applied. For example, a 400x200 window whose preferred height goes from
   * 180 to 255 becomes 400x275, keeping any size the user added.
   */
  protected void toggleDetailsArea() {

    Point window_size = getShell().getSize(); 
    Point original_size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);

    if (error_details_created) {
      error_details_list.dispose();
      error_details_created = false;
      details_button.setText(IDialogConstants.SHOW_DETAILS_LABEL);
    } else {
      // The list goes into the shell's contents composite and is filled again from the status each
      // time it is shown.
      error_details_list = createErrorDetailsList((Composite)getContents());
      error_details_created = true;
      details_button.setText(IDialogConstants.HIDE_DETAILS_LABEL);
    }

    Point new_size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
    getShell().setSize(
        new Point(
            window_size.x, 
            window_size.y + (new_size.y - original_size.y)));

  }

  private String getStackTrace(Throwable e) {
    if (e == null) {
      return null;
    } else {
      ByteArrayOutputStream output_stream = new ByteArrayOutputStream(512);
      // With autoflush on, the println calls in printStackTrace push the text into the byte stream
      // before toString decodes it in the platform charset.
      e.printStackTrace(new PrintWriter(output_stream, true));
      return output_stream.toString();
    }
  }
  
}
