/*
 * Prompts for the server host name, prefilled with the local machine's name in upper case. Every
 * edit runs validate, which only requires non-empty text; the name is resolved only in complete,
 * which shows an error dialog and returns false when resolution fails. On success the name is
 * published both as a JVM system property and as the project property server.hostname.
 */
package belvidor.realtime.sdk.installfw.actiondefs.screens;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.core.Status;
import belvidor.realtime.sdk.installfw.ui.dialogs.ErrorDialog;

/**
 * This class defines a screen containing a field that prompts for the
 * server host name.
 */
public class ServerInfoScreen extends AScreen 
{
	/**
	 * Created in createHostnameField and read by getHostname, so validate and complete need
	 * createContent to have run first.
	 */
	private Text hostname_field = null;
	
    /**
     * Runs validate on every text change so the complete flag follows the field as the user types.
     */
    private ModifyListener field_modify_listener = new ModifyListener() 
	{
		public void modifyText(ModifyEvent e) 
		{
			validate();
		}
	};
	
	// super class overrides -------------------------------------------------------------------------

	@Override
	public boolean complete()
	{
        try
        {
            // Only whether the name resolves matters; the returned address is discarded.
            InetAddress.getByName(getHostname());
        }
        catch (UnknownHostException e)
        {
            Status status = new Status(
                this, 
                null,
                Messages.getString("ServerInfoScreen.Error"),
                Project.Severity.ERROR,
                e
            );
            
            ErrorDialog.openError(
                getShell(), 
                getTitle(),
                null,
                status,
                true
            );
            
			// Marks the screen incomplete as well as returning false, so the flag matches the
			// failed resolution until the next edit reruns validate.
			setComplete(false);
            
            return false;
        }
        
		// now just setup the effective settings for the server.hostname
		System.setProperty("belvidor.env.server_host_name", getHostname());
		// add the properties to those supplied to the project
		getProject().setProperty("server.hostname", getHostname());
		
		return true;
	}
	
	@Override
	public Control createContent(Composite parent) 
	{
		// create the container
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		
		// setup dialog unit sizes
		initializeDialogUnits(parent);

		// create the layout
		GridLayout grid_layout = new GridLayout(2, false);
		grid_layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		grid_layout.verticalSpacing   = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		grid_layout.marginWidth       = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		grid_layout.marginHeight      = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		composite.setLayout(grid_layout);
		
		// create the layout data
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Create the input fields
		createDescriptionLabel(composite);
		// The description label and spacer above span both grid columns, so the host name label
		// and text field share the next row.
		createHostnameField(composite);
		
		return composite;
	}

	@Override 
	public void init() throws InstallException
	{
		setTitle(Messages.getString("ServerInfoScreen.Title"));
		setMessage(Messages.getString("ServerInfoScreen.Message", getProject().getName()));
	}

	/**
	 * Validating on show sets the complete flag for the prefilled default name before the user
	 * edits it.
	 */
	@Override
	public void show() throws InstallException
	{
		// now perform validation
		validate();
	}


	// concrete impl --------------------------------------------------------------------------------

	protected void createDescriptionLabel(Composite parent)
	{
		Label description_label = new Label(parent, SWT.WRAP);
		description_label.setFont(parent.getFont());
		description_label.setText(Messages.getString("ServerInfoScreen.Description", getProject().getName()));
		description_label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1));

		createSpacer(parent);
	}
	
	protected void createSpacer(Composite parent)
	{
		Composite space = new Composite(parent, SWT.NONE);
		GridData grid_data = new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1);
		// A fixed 10-pixel empty row spanning both columns separates the description from the
		// field.
		grid_data.heightHint = 10;
		space.setLayoutData(grid_data);
	}
	
	protected void createHostnameField(Composite parent)
	{
		// create the label for the host name
		Label hostname_label = new Label(parent, SWT.NONE);
		hostname_label.setText("Server host name:");
		hostname_label.setFont(parent.getFont());

		// create the text control for the host name
		hostname_field = new Text(parent, SWT.BORDER);
		hostname_field.setFont(parent.getFont());
		hostname_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		hostname_field.setText(getDefaultDomain());
		// The listener is added after setText, so filling in the default does not trigger validate
		// here; show runs it instead.
		hostname_field.addModifyListener(field_modify_listener);
	}

	protected String getHostname()
	{
		return hostname_field.getText();
	}

	protected void validate()
	{
		// reset message back to description
		setMessage(Messages.getString("ServerInfoScreen.Message", getProject().getName()));
		// The message is reset first so an earlier "Enter a host name." prompt disappears once
		// text is entered.
		clearErrorMessage();

		// make sure the host name is greater than 0 chars
		if (getHostname().length() == 0)
		{
			setMessage("Enter a host name.");
			setComplete(false);
			return;
		}
		
		setComplete(true);
	}
	
	protected String getDefaultDomain()
	{
		try
		{
			// Example: a machine named buildbox yields BUILDBOX; if the local host cannot be
			// resolved, the field starts as localhost.
			return InetAddress.getLocalHost().getHostName().toUpperCase();
		}
		catch (UnknownHostException e)
		{
			return "localhost";
		}
	}
}
