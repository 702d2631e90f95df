package belvidor.realtime.sdk.installfw.actiondefs.screens;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;

import belvidor.realtime.sdk.installfw.core.IStatus;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.core.Status;
import belvidor.realtime.sdk.installfw.helpers.ImageHelper;
import belvidor.realtime.sdk.installfw.helpers.WizardHelper;
import belvidor.realtime.sdk.installfw.typedefs.AEnumeratedAttribute;

/**
 * Last wizard screen. It reports the outcome of the project action as either a success message or
 * the list of status events the project collected. Messages set through the setters override the
 * defaults from Messages, and all text passes through replaceProperties first.
 */
public class FinishScreen extends AScreen
{
    //==================================================================
    // Constants
    //==================================================================

    /** Platform line separator constant */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
    //==================================================================
    // Members
    //==================================================================

    /** The project name which is being installed */
    private String project_name = null;

    /** The name of the project action being executed */
    private String process = null;

    /** The success message */
    private String success_message = null;

    /** The failure message */
    private String failure_message = null;

    /** The description message */
    private String description = null;

    /** The table viewer */
    private TableViewer table_viewer = null;

    /** List of all the status events */
    private List<IStatus> status_events = null;

    /** The label showing the result description */
    private Label success_label = null;

    /** The clipboard */
    private Clipboard clipboard = null;
    
    //==================================================================
    // Methods
    //==================================================================

    /**
     * {@inheritDoc}
     */
    public boolean complete()
    {
        // The finish screen never blocks completion.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Control createContent(Composite parent)
    {
        // Create content
        Composite composite = new Composite(parent,SWT.NONE);
        composite.setFont(parent.getFont());

        // Setup layout
        initializeDialogUnits(parent);
        GridLayout grid_layout = new GridLayout(1,false);
        grid_layout.horizontalSpacing = convertHorizontalDLUsToPixels (IDialogConstants.HORIZONTAL_SPACING);
        grid_layout.verticalSpacing = convertVerticalDLUsToPixels (IDialogConstants.VERTICAL_SPACING);
        grid_layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        grid_layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        composite.setLayout(grid_layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Create widgets
        createLabel                     (composite);
        // The single-column grid stacks widgets in creation order, so the label sits above the
        // table. initDefaults must follow createList because it configures table_viewer.
        createList                      (composite);
        initDefaults                    ();
        return composite;


    }

    /**
     * Returns the description message to display.
     *
     * @return The description message.
     */
    public String getDescription ()
    {
        // A description set through setDescription wins. Otherwise the text comes from Messages,
        // with a separate key for upgrades.
        String description = replaceProperties(this.description);
        if (description == null)
        {
            String description_key = "FinishScreen.Description";
            if (getProcess ().equals ("Upgrade"))
            {
                description_key += ".Upgrade";
            } // end if
            // The process name is lowercased for use mid-sentence, so "Installation" becomes
            // "installation".
            return Messages.getString(description_key,getProcess().toLowerCase(),getProjectName());
        } // end if
        else
        {
            return description;
        } // end else
    } // end getDescription ()

    /**
     * Returns the failure message to display.
     *
     * @return The failure message.
     */
    public String getFailure ()
    {
        String failure_message = replaceProperties(this.failure_message);
        if (failure_message == null)
        {
            // The default failure text also receives the number of status events.
            return Messages.getString("FinishScreen.Message.Failure",getProcess(),getProjectName(),getProject().getStatusEvents().size());
        } // end if
        else
        {
            return failure_message;
        } // end else
    } // end getFailure ()

    /**
     * Returns the project action being executed.
     *
     * @return The project action.
     */
    public String getProcess ()
    {
        // Maps the raw process attribute to one of four display names by case-insensitive prefix.
        // "UPGRADE_2" gives "Upgrade" and "uninstall" gives "Uninstallation". Anything unmatched,
        // including the "Install" default set in init, gives "Installation". Callers compare the
        // result with "Upgrade" to pick message keys.
        String op = replaceProperties(process);
        if (op.toLowerCase().startsWith("Upgrade".toLowerCase()))
        {
            return "Upgrade";
        } // end if
        else
        if (op.toLowerCase().startsWith("Uninstall".toLowerCase()))
        {
            return "Uninstallation";
        } // end if
        else
        if (op.toLowerCase().startsWith("Rollback".toLowerCase()))
        {
            return "Rollback";
        } // end if
        else
        {
            return "Installation";
        } // end else
    } // end getProcess ()

    /**
     * Returns the project name.
     *
     * @return The project name.
     */
    public String getProjectName ()
    {
        // Falls back to the project display name and caches it in the field, so later calls reuse
        // it.
        if (project_name == null)
        {
            project_name = getProject().getProjectDisplayName();
        } // end if
        return replaceProperties(project_name);
    } // end getProjectName ()

    /**
     * Returns the success message to display.
     *
     * @return The success message.
     */
    public String getSuccess ()
    {
        String success_message = replaceProperties(this.success_message);
        if (success_message == null)
        {
            String message_key = "FinishScreen.Message.Success";
            if (getProcess().equals("Upgrade"))
            {
                message_key += ".Upgrade";
            } // end if
            return Messages.getString(message_key,getProcess(),getProjectName());
        } // end if
        else
        {
            return success_message;
        } // end else
    } // end getSuccess ()

    /**
     * {@inheritDoc}
     */
    public void init () throws InstallException
    {
        // Fix missing attributes.
        if (process == null)
        {
            // Missing attributes are given defaults and logged rather than rejected, so the screen
            // still works without them.
            process = "Install";
            getProject().log(getClass().getSimpleName() + " attribute \"process\" has " +
                "not been set. Screen messages will default to: \"" + process + "\".",Project.Severity.INFO);
        } // end if
        if (project_name == null)
        {
            project_name = getProject().getProjectDisplayName();
            getProject().log(getClass().getSimpleName() + " attribute \"projectname\" has " +
                "not been set. Screen messages will default to: \"" + project_name + "\".",Project.Severity.INFO);
        } // end if
    } // end init ()

    /**
     * Item was double clicked by the user.
     *
     * @param  event  The double click event.
     */
    public void itemSelected(DoubleClickEvent event)
    {
        // Get status event
        Status status_event = (Status)((StructuredSelection) event.getSelection()).getFirstElement();

        // Display error dialog
        WizardHelper.getInstance(getProject()).showErrorDialog(status_event,true);
    } // end itemSelected(DoubleClickEvent)

    /**
     * Sets the description message.
     *
     * @param description  The description message.
     */
    public void setDescription(String description)
    {
        this.description = description;
    } // end setDescription(String)

    /**
     * Sets the failure message.
     *
     * @param failure_message  The failure message.
     */
    public void setFailure(String failure_message)
    {
        this.failure_message = failure_message;
    } // end setFailure(String)

    /**
     * Sets the project action.
     *
     * @param process  The project action.
     */
    public void setProcess(String process)
    {
        this.process = process;
    } // end setProcess(String)

    /**
     * Sets the project name.
     *
     * @param project_name  The project name.
     */
    public void setProjectName(String project_name)
    {
        this.project_name = project_name;
    } // end setProjectName(String)

    /**
     * Sets the success message.
     *
     * @param success_message  The success message.
     */
    public void setSuccess(String success_message)
    {
        this.success_message = success_message;
    } // end setSuccess(String)

    /**
     * {@inheritDoc}
     */
    public void show()
    {
        // Set title
        String title = replaceProperties(getTitle());
        // A title configured on the screen wins. Otherwise one is built from the process name.
        if (title == null)
        {
            title = Messages.getString("FinishScreen.Title",getProcess());
        } // end if
        setTitle(title);

        // Update result display
        if (getProject().hasStatusEvents()) 
        {
            // Copies the events, so the table and the clipboard text work from a snapshot taken
            // when the screen is shown.
            status_events = new ArrayList<IStatus>(getProject().getStatusEvents ());
            table_viewer.setInput(status_events);
            table_viewer.getTable().setVisible(true);
            // On failure the label shows a failure description keyed by process, with its own key
            // for upgrades, and includes the event count.
            String description_key = "FinishScreen.Description.Failure";
            if (getProcess().equals("Upgrade"))
            {
                description_key += ".Upgrade";
            } // end if
            setMessage(getFailure());
            success_label.setText(Messages.getString(description_key,getProcess(),getProjectName(),getProject().getStatusEvents ().size ()));
        } // end if
        else 
        {
            // With no events the table stays hidden, so its copy menu and double-click cannot be
            // reached and status_events may still be null.
            table_viewer.getTable().setVisible(false);
            setMessage(getSuccess());
            success_label.setText(getDescription());
        } // end else
        getButton(IDialogConstants.NEXT_ID).setEnabled(false);
        getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
        getButton(IDialogConstants.FINISH_ID).setEnabled(true);
    } // end show()

    /**
     * {@inheritDoc}
     */
    public boolean handleUnattended()
    {
        return true;
    } // end handleUnattended()

    /**
     * {@inheritDoc}
     */
    public boolean executeUnattended()
    {
        // Check if there is a status to report for this wizard operation.
        StringBuffer buffer = new StringBuffer();
        // Unattended runs log the same success or failure text instead of showing it, and always
        // return true whatever the outcome.
        if (getProject().hasStatusEvents()) 
        {
            buffer.append(getFailure());
        } // end if
        else 
        {
            buffer.append(getSuccess());
        } // end else
        getProject().log(buffer.toString(),Project.Severity.INFO,Project.Category.USER_FEEDBACK);
        return true;
    } // end executeUnattended()
		
    /**
     * Copies the status to the clipboard.
     */
    protected void copyToClipboard()
    {
        // Dispose old clipboard object
        if (clipboard != null)
        {
            // Only one clipboard is kept. The previous one is disposed before a new one is
            // created, so its native resources are released.
            clipboard.dispose();
        } // end if

        // Create clipboard
        StringBuffer buffer = getStatusBuffer();
        clipboard = new Clipboard(getShell().getDisplay());
        clipboard.setContents(new Object[] {buffer.toString()},new Transfer[] {TextTransfer.getInstance()});
    } // end copyToClipboard()
		
    /**
     * Returns the current status message.
     * 
     * @return The status message.
     */
    private StringBuffer getStatusBuffer()
    {
        // Copy all status events to buffer.
        StringBuffer buffer = new StringBuffer();
        // Depends on status_events, which show sets only when the project has status events. The
        // copy menu lives on the table, which is visible only in that case.
        for (int i=0;i<status_events.size(); i++) 
        {
            Status status_event = (Status)status_events.get(i);
            // Each event becomes "[title] message" on its own line. Events with an exception add a
            // blank line, "Stack Trace: " and the trace.
            buffer.append("[" + status_event.getTitle() + "] " + status_event.getMessage() + LINE_SEPARATOR);
            if (status_event.hasException())
            {
                buffer.append(LINE_SEPARATOR + "Stack Trace: " + LINE_SEPARATOR);
                buffer.append(getStackTrace(status_event.getException()));
                buffer.append(LINE_SEPARATOR);
            } // end if
        } // end for

        return buffer;
    } // end getStatusBuffer ()
		
    /**
     * Creates the descriptive label.
     *
     * @param parent  The parent widget.
     */
    protected void createLabel(Composite parent)
    {
        success_label = new Label(parent,SWT.WRAP);
        success_label.setLayoutData(new GridData(GridData.FILL_BOTH));
    } // end createLabel(Composite)

    /**
     * Creates the status list.
     *
     * @param parent  The parent widget.
     */
    protected void createList(Composite parent)
    {
        // SINGLE allows at most one selected row, which matches itemSelected using only the first
        // element.
        table_viewer = new TableViewer(parent,SWT.SINGLE | SWT.BORDER);
        Table list = table_viewer.getTable();
        list.setFont(parent.getFont());
        list.setLinesVisible(true);
        list.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Hidden until show finds status events.
        table_viewer.getTable().setVisible(false);

        // Create and add menu
        Menu copy_menu = new Menu (list);
        MenuItem copy_menu_item = new MenuItem(copy_menu,SWT.NONE);
        copy_menu_item.addSelectionListener
        (
            new SelectionListener()
            {
                /** {@inheritDoc} */
                public void widgetSelected(SelectionEvent event)
                {
                    copyToClipboard();
                } // end widgetSelected(SelectionEvent)
                /** {@inheritDoc} */
                public void widgetDefaultSelected(SelectionEvent event)
                {
                    copyToClipboard();
                } // end widgetDefaultSelected(SelectionEvent)
            } // end SelectionListener()
        );
        // Text and image come from the JFace resource registry under the key "copy".
        copy_menu_item.setText(JFaceResources.getString("copy"));  //$NON-NLS-1$
        copy_menu_item.setImage(JFaceResources.getImage("copy"));  //$NON-NLS-1$
        list.setMenu(copy_menu);
    } // end createList(Composite)

    /**
     * Initializes the widgets.
     */
    protected void initDefaults()
    {
        // Add ourself as a double click listener
        table_viewer.addDoubleClickListener
        (
            new IDoubleClickListener()
            {
                /** {@inheritDoc} */
                public void doubleClick(DoubleClickEvent event)
                {
                    itemSelected(event);
                } // end doubleClick(DoubleClickEvent)
            } // end IDoubleClickListener()
        );

        // Add label and content providers
        table_viewer.setContentProvider(new ArrayContentProvider());
        // ArrayContentProvider turns the list set by show into rows. Each element must be a
        // Status, because the label provider and itemSelected cast to it.
        table_viewer.setLabelProvider(new StatusLabelProvider());
    } // end initDefaults()

    /**
     * Validates the screen.
     */
    protected void validate()
    {
        setComplete(true);
    } // end validate()

    /**
     * Returns the stack trace of the specified throwable as String.
     *
     * @param  exception  The throwable of whose stack trace is to be returned.
     * 
     * @return The stack trace of the specified throwable as String.
     */
    private String getStackTrace(Throwable exception)
    {
        // Check if exception is null
        if (exception == null)
        {
            // No exception yields null, not an empty string.
            return null;
        } // end if
         
        // Print the stack trace to a string stream 
        ByteArrayOutputStream output_stream = new ByteArrayOutputStream(512);
        // Autoflush makes each println inside printStackTrace flush into the byte stream, so the
        // text is complete before toString. 512 is only the initial capacity, and the stream grows
        // as needed.
        exception.printStackTrace(new PrintWriter(output_stream,true));
        return output_stream.toString();
    } // end getStackTrace(Throwable)

    /**
     * Status label provider.
     */
    public class StatusLabelProvider extends LabelProvider
    {
        /** {@inheritDoc} */
        public Image getImage(Object element)
        {
            Status status_event = (Status)element;
            // Severity 1 shows the error icon, 2 the warning icon, and every other value the info
            // icon.
            switch (status_event.getSeverity())
            {
                case Project.Severity.ERROR:  return ImageHelper.getInstance ().getImage("IMG_VIEW_ERROR");
                case Project.Severity.WARNING:  return ImageHelper.getInstance ().getImage("IMG_VIEW_WARNING");
                default: return ImageHelper.getInstance ().getImage("IMG_VIEW_INFO");
            } // end switch
        } // end getImage(Object)

        /** {@inheritDoc} */
        public String getText(Object element)
        {
            Status status_event = (Status)element;
            String message = status_event.getMessage();
            if (message != null)
            {
                // Collapses each run of line feeds into one space so a multi-line message fits one
                // table row, e.g. "a\n\nb" becomes "a b". A null message is returned as null.
                message = message.replaceAll("\\n+"," ");
            } // end if
            return message;
        } // end getText(Object)
    } // end StatusLabelProvider

    /**
     * Finish screen process type enumeration.
     */
    public static class ProcessType
        extends     AEnumeratedAttribute
    {
        /** Constant value: Install */
        public static final String INSTALL = "Install";
	
        /** Constant value: Uninstall */
        public static final String UNINSTALL = "Uninstall";

        /** Constant value: Installation */
        public static final String INSTALLATION = "Installation";
	
        /** Constant value: Uninstallation */
        public static final String UNINSTALLATION = "Uninstallation";

        /** Constant value: Upgrade */
        public static final String UPGRADE = "Upgrade";

        /** Constant value: Rollback */
        public static final String ROLLBACK = "Rollback";

        /** {@inheritDoc} */
        public int getIndex(String value)
        {
            // Matching is case-insensitive and returns the position in getValues, or -1 for null
            // or unknown values.
            String[] values = getValues();
            if ((values == null) || (value == null))
            {
                return -1;
            } // end if
            for (int index = 0; index < values.length; index++)
            {
                if (value.equalsIgnoreCase(values[index]))
                {
                    return index;
                } // end if
            } // end for
            return -1;
        } // end getIndex(String)
		
        /** {@inheritDoc} */
        public String getValue()
        {
            // Returns the listed spelling of the stored value, e.g. "rollback" becomes "Rollback".
            int index = getIndex(super.getValue());
            return getValues()[index];
        } // end getValue ()
		
        /** {@inheritDoc} */
        public String[] getValues()
        {
            return new String[] {INSTALL,UNINSTALL,INSTALLATION,UNINSTALLATION,UPGRADE,ROLLBACK};
        } // end getValues()
    } // end ProcessType
}
