/*
 * Collects the domain, user name and password of the account a Windows service will run under.
 * init requires a nested service account and swaps a reference for the project object it names.
 * createContent builds the fields prefilled from that account, show reapplies the domain cut to
 * the length limit, and every edit runs validate, which requires all three fields to be non-empty.
 * complete copies the values into the account and the project properties, asks the account's
 * strategy whether it can run as a service, offers to grant that privilege, and tests the logon,
 * asking the user whether to continue when that test fails.
 */
package belvidor.realtime.sdk.installfw.actiondefs.screens;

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

import belvidor.realtime.sdk.installfw.core.ElementNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.PlatformHelper;
import belvidor.realtime.sdk.installfw.typedefs.ServiceAccount;
import belvidor.realtime.sdk.installfw.ui.dialogs.MessageDialog;

/**
 * This class defines a Screen containing the user-editable 
 * service account information of a service being installed.
 */

public class ServiceScreen extends AScreen 
{
	/**
	 * Set by addServiceAccount and possibly replaced in init by the referenced project object; the
	 * field setup, show and complete all read through it.
	 */
	private ServiceAccount	service_account = null;				
	private Text			domain_field = null;
	private Text			password_field = null;
	private Text			username_field = null;
	
    private ModifyListener field_modify_listener = new ModifyListener() 
	{
		public void modifyText(ModifyEvent e) 
		{
			validate();
		}
	};
	
	/**
	 * Used both as the domain field's text limit and for the truncation in show, so both cap the
	 * domain at the same length.
	 */
	private static final int MAX_DOMAIN_NAME_LENGTH = 15;
	
	public void addServiceAccount(ServiceAccount service_account)
	{
		this.service_account = service_account;
	}
	
	// super class overrides -------------------------------------------------------------------------

	@Override
	public boolean complete()
	{
		// Values are copied before any check, so the account and project properties hold what was
		// entered even when complete returns false.
		service_account.setDomain(getDomain());
		service_account.setUsername(getUsername());
		service_account.setPassword(getPassword());
		
		getProject().setProperty("service.domain", getDomain());
		getProject().setProperty("service.username", getUsername());
		// The password goes through the three-argument setProperty with true, unlike the domain
		// and user name.
		getProject().setProperty("service.password", getPassword(), true);
		
        boolean can_service = false;
        try
        {
            can_service = service_account.getServiceAccountStrategy().canRunAsService();
        }
        catch (InstallException e)
        {
            // Only WARNING severity is treated as a missing account and answered with a dialog and
            // false; any other severity is rethrown to the caller.
            if (e.getStatus().getSeverity() == Project.Severity.WARNING)
            {
                MessageDialog.openError
                (
                    getShell(),
                    getTitle(),
                    "The specified account cannot be found."
                );

    			setComplete(false);

                return false;
            }
            
            throw e;
        }
        
		// Example: if the strategy reports no privilege and the user answers Yes, the privilege is
		// granted; answering No sets grant service logon to "false" and still continues to the
		// logon test.
		if (can_service == false)
		{
			boolean result = MessageDialog.openQuestion
			(
				getShell(),
				"Logon As Service",
				"This account does not have Logon As Service privilege.\n\n" +
				"Grant Logon As Service permission now?"
			);
			
			if (result)
			{
				service_account.getServiceAccountStrategy().grantRunAsServicePrivilege();
			}
			else
			{
				service_account.setGrantServiceLogon("false");
			}
		}

        try
        {
            // A logon failure here does not end complete by itself; the user's answer to the
            // following dialog decides.
            service_account.getServiceAccountStrategy().testLogonDetails();
        }
        catch (InstallException e)
        {
            // Button 0 is the Yes label, so a result of 0 falls through to the final setComplete
            // and returns true.
            int result = MessageDialog.openDialog
            (
                getShell(),
                "Authentication Error",
                "Cannot log on as a service using the details specified. " +
                "Please verify that the account details and password are correct.\n\n" + 
                "Would you like to ignore and continue?",
                MessageDialog.WARNING,
                new String[]
                {
                    IDialogConstants.YES_LABEL,
                    IDialogConstants.NO_LABEL,
                }
            );
            
            // anything other than "Yes" keeps the user on this screen
            if (result != 0)
            {
                setComplete(true);
                return false;
            }
        }
        
		setComplete(true);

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
		createDomainField(composite);
		createUsernameField(composite);
		createPasswordField(composite);
		createFooterLabel(composite);
		
		return composite;
	}

	@Override 
	public void init() throws InstallException
	{
		if (service_account == null)
		{
			throw new ElementNotSetException(this, "serviceaccount");
		}

		// Resolving the reference here means later reads of the account go to the referenced
		// project object instead of the reference element.
		if (service_account.isReference())
		{
			String ref_id = service_account.getRefId().getReferenceId();
			service_account = (ServiceAccount)getProject().getReference(ref_id);
		}

		setTitle(Messages.getString("ServiceScreen.Title"));
		setMessage(Messages.getString("ServiceScreen.Message"));
	}
	
	@Override
	public boolean shouldShow()
	{
		if (super.shouldShow() == false)
		{
			return false;
		}

        // service screen only required on Windows
        if (PlatformHelper.getInstance().isFamily("windows") == false)
        {
            // The screen is skipped on any platform family other than windows, even when the base
            // class would show it.
            return false;
        }
        
        return true;
	}
	
	@Override
	public void show() throws InstallException
	{
		// fill all the fields with any existing values ...
		
		// fill out the domain field
		String domain = service_account.getDomain();
		// Example: a 20-character domain keeps its first 15 characters, while an 8-character one
		// is unchanged.
		int end_index = Math.min(domain.length(), MAX_DOMAIN_NAME_LENGTH);
		domain_field.setText(domain.substring(0, end_index));

		// now perform validation
		validate();
	}


	// concrete impl --------------------------------------------------------------------------------
	
	protected void createDescriptionLabel(Composite parent)
	{
		Label description_label = new Label(parent, SWT.WRAP);
		description_label.setFont(parent.getFont());
		description_label.setText(Messages.getString("ServiceScreen.Description", getProject().getName()));
		description_label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1));

		createSpacer(parent);
	}
	
	protected void createFooterLabel(Composite parent)
	{
		createSpacer(parent);

		Label footer_label = new Label(parent, SWT.WRAP);
		footer_label.setFont(parent.getFont());
		footer_label.setText(Messages.getString("ServiceScreen.Footer", getProject().getName()));
		footer_label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1));
	}
	
	protected void createDomainField(Composite parent)
	{
		// create the label for the domain
		Label domain_label = new Label(parent, SWT.NONE);
		domain_label.setText("Domain:");
		domain_label.setFont(parent.getFont());

		// create the text control for the domain
		domain_field = new Text(parent, SWT.BORDER);
		domain_field.setFont(parent.getFont());
		domain_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		domain_field.setTextLimit(MAX_DOMAIN_NAME_LENGTH);
		// show sets this text again from the account, cut to the length limit.
		domain_field.setText(service_account.getDomain());
		domain_field.addModifyListener(field_modify_listener);
	}

	protected void createPasswordField(Composite parent)
	{
		// create the label for the password field
		Label password_label = new Label(parent, SWT.NONE);
		password_label.setText("Password:");
		password_label.setFont(parent.getFont());

		// create the text control for the password
		password_field = new Text(parent, SWT.BORDER | SWT.PASSWORD);
		password_field.setFont(parent.getFont());
		password_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Focus starts in the password field, the only field not filled from the account.
		password_field.setFocus();
		password_field.addModifyListener(field_modify_listener);
	}

	protected void createSpacer(Composite parent)
	{
		Composite space = new Composite(parent, SWT.NONE);
		GridData grid_data = new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1);
		grid_data.heightHint = 10;
		space.setLayoutData(grid_data);
	}

	protected void createUsernameField(Composite parent)
	{
		// create the label for the username field
		Label username_label = new Label(parent, SWT.NONE);
		username_label.setText("Username:");
		username_label.setFont(parent.getFont());

		// create the text control for the username
		username_field = new Text(parent, SWT.BORDER);
		username_field.setFont(parent.getFont());
		username_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		username_field.setText(service_account.getUsername());
		
		username_field.addModifyListener(field_modify_listener);
	}

	protected String getDomain()
	{
		return domain_field.getText();
	}
	
	protected String getPassword()
	{	
		return password_field.getText();
	}

	protected String getUsername()
	{
		return username_field.getText();
	}
	
	protected void validate()
	{
		// Fields are checked in the order domain, user name, password; the first empty one marks
		// the screen incomplete and stops, and no message is set for it.
		clearErrorMessage();

		// make sure the domain is greater than 0 chars
		if (getDomain().length() == 0)
		{
			setComplete(false);
			return;
		}

		// make sure the username is greater than 0 chars
		if (getUsername().length() == 0)
		{
			setComplete(false);
			return;
		}
		
		// make sure the password is greater than 0 chars
		if (getPassword().length() == 0)
		{	
			setComplete(false);
			return;
		}
		
		setComplete(true);
	}
}
