package belvidor.realtime.sdk.installfw.actiondefs.screens;

import java.io.File;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import belvidor.realtime.sdk.env.Shell;
import belvidor.realtime.sdk.env.XLicenseExpiryPending;
import belvidor.realtime.sdk.env.XLicenseFailure;
import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Status;
import belvidor.realtime.sdk.installfw.helpers.FileHelper;
import belvidor.realtime.sdk.installfw.helpers.LicenseHelper;
import belvidor.realtime.sdk.installfw.ui.dialogs.ErrorDialog;

/**
 * Wizard screen that asks for the license file. It validates the file against a public key on
 * completion and stores the accepted path in the configured project property.
 */
public class LicenseScreen 
    extends     AScreen
{
    //==================================================================
    // Members
    //==================================================================
	
    /** The project property that receives the license file path */
    private String property = null;

    /** The public key used to validate the license */
    private String public_key = null;
		
    /** Whether the license location may be changed */
    private boolean read_only = false;
		
    /** The license location field */
    private Text location_field = null;
		
    /** The description label */
    Label description_label = null;
		
    /** The browse button */
    private Button browse_button = null;

    //==================================================================
    // Methods
    //==================================================================
	
    /** {@inheritDoc} */
    public boolean complete()
    {
        // Verify license
        String license_file = getLocationFile();
        // An expiry-pending license is only a warning. The dialog shows it, the project records it
        // with severity 2, and the method falls through to store the path and return true. A
        // failed license shows an error, is logged and returns false, so the property keeps its
        // old value and the wizard cannot proceed.
        try
        {	
            LicenseHelper.getInstance().isLicenseValid(license_file,getPublicKey());
        } // end try
        catch (XLicenseExpiryPending e)
        {
            Status status = new Status(this,null,e.getMessage(),2,e);
            ErrorDialog.openError(getWizardPage().getShell(),"License File Validation Warning",null,status,true);
            getProject().reportException(new InstallException(new Status(this,null,e.getMessage(),2)),false,false);
            // Continue installation
        } // end catch
        catch (XLicenseFailure e)
        {
            Status status = new Status(this,null,e.getMessage(),1,e);
            ErrorDialog.openError(getWizardPage().getShell(),"License File Validation Error",null,status,true);
            getProject().log(status);
            return false;
        } // end catch

        // License verification was successful.
        getProject().setProperty(property,license_file);
        return true;
    } // end complete()

    /** {@inheritDoc} */
    public boolean handleUnattended()
    {
        // The license check holds in every mode.
        return true;
    } // end handleUnattended()

    /** {@inheritDoc} */
    public boolean executeUnattended()
    {
        // The file of the property, else the default file of initDefaults; a refusal ends Setup.
        String lic_file = getProject().getProperty(property);
        String license_file = (lic_file != null) ? normalizeFile(lic_file).getAbsolutePath()
            : Shell.joinPaths(new String[]{ getLicenseDir(),"belvidor.lic"});
        try
        {
            LicenseHelper.getInstance().isLicenseValid(license_file,getPublicKey());
        } // end try
        catch (XLicenseExpiryPending e)
        {
            getProject().reportException(new InstallException(new Status(this,null,e.getMessage(),2)),false,false);
        } // end catch
        catch (XLicenseFailure e)
        {
            getProject().reportException(new InstallException(new Status(this,null,e.getMessage(),0,e)));
            return false;
        } // end catch
        getProject().setProperty(property,license_file);
        return true;
    } // end executeUnattended()

    /** {@inheritDoc} */
    public Control createContent(Composite parent)
    {
        // Create content
        Composite composite = new Composite(parent,SWT.NONE);
        composite.setFont(parent.getFont());

        // Setup layout
        initializeDialogUnits(parent);
        // Three columns: the label, location field and browse button share one row, while the
        // description labels and spacers span all three.
        GridLayout grid_layout = new GridLayout(3,false);
        grid_layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        grid_layout.verticalSpacing = convertVerticalDLUsToPixels (IDialogConstants.VERTICAL_SPACING);
        grid_layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        grid_layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        composite.setLayout(grid_layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Create widgets
        createLocationDescriptionLabel           (composite);
        createLocationField                      (composite);
        createDescriptionLabel                   (composite);
        // initDefaults needs location_field, so it runs after the widgets are created.
        initDefaults                             ();

        return composite;
    } // end createContent(Composite)

    /** {@inheritDoc} */
    public void init() throws InstallException
    {
        // Verify screen elements
        if (property == null)
        {
            // property is mandatory because complete writes the license path into it.
            throw new AttributeNotSetException(this,"property");
        } // end if
        if (public_key == null)
        {
            // The default key path keeps the ${belvidor.dir} placeholder. getPublicKey resolves
            // it through replaceProperties when validation runs.
            public_key = Shell.joinPaths(new String[] { "${belvidor.dir}","realtime","license","belvidor_license_public.ks"});
        } // end if
		
        // Localize screen
        setTitle(Messages.getString("LicenseScreen.Title"));
        // Read-only screens use their own message. Both messages include the project name and
        // version.
        setMessage(Messages.getString(read_only ? "LicenseScreen.Message.ReadOnly" : "LicenseScreen.Message",
            getProject().getName() + " " + getProject().getVersion()));
    } // end init()

    /** {@inheritDoc} */
    protected void initDefaults()
    {
        // Retrieve directory values
        String lic_file = getProject().getProperty(property);
        if (lic_file != null)
        {
            // An existing property value is shown as an absolute path. Otherwise the field
            // defaults to belvidor.lic in the license directory, and stays empty when
            // belvidor.dir is unset too.
            location_field.setText(normalizeFile(lic_file).getAbsolutePath());
        } // end if
        else
        {
            String belvidor_dir = getProject().getProperty("belvidor.dir");
            if (belvidor_dir != null)
            {
                location_field.setText(Shell.joinPaths(new String[]{ belvidor_dir,"realtime","license","belvidor.lic"}));
            } // end if
        } // end else

    } // end initDefaults()

    /**
     * Sets the public key.
     *
     * @param  public_key  The public key.
     */
    public void setPublicKey(String public_key)
    {
        this.public_key = public_key;
    } // end setPublicKey(String)

    /**
     * Sets the property.
     *
     * @param  property  The property.
     */
    public void setProperty(String property)
    {
        this.property = property;
    } // end setProperty(String)

    /**
     * Sets the read-only flag.
     *
     * @param  read_only  The read-only flag.
     */
    public void setReadOnly(boolean read_only)
    {
        this.read_only = read_only;
    } // end setReadOnly(boolean)

    /**
     * Returns the public key.
     * 
     * @return The public key.
     */
    public String getPublicKey()
    {
        if (public_key == null)
        {
            return null;
        } // end if
        // Placeholders are resolved on every call, and an unset key stays null.
        return replaceProperties(public_key);
    } // end getPublicKey ()
		
    /** {@inheritDoc} */
    public void show()
    {
        // Check if screen is read-only
        if (read_only)
        {
            // The hint text is rebuilt on every show, so it reflects the current belvidor.dir.
            // Read-only screens show no hint.
            description_label.setText("");
        } // end if
        else
        {
            description_label.setText(Messages.getString("LicenseScreen.Description",getLicenseDir()));
        } // end else
    } // end show()

    /**
     * Creates the location field.
     * 
     * @param parent  The parent Composite
     */
    protected void createLocationField(Composite parent)
    {
        // Create label
        Label location_label = new Label(parent,SWT.NONE);
        location_label.setText("Location:");
        location_label.setFont(parent.getFont());
		
        // Create directory field
        if (read_only)
        {				
            location_field = new Text(parent,SWT.BORDER);
            // Read-only mode marks the field with the error background. The field is never
            // editable, so the path changes only through the browse button, which read-only mode
            // disables.
            location_field.setBackground(JFaceColors.getErrorBackground(Display.getDefault()));
        } // end if
        else
        {
            location_field = new Text(parent,SWT.BORDER);
        } // end else
        location_field.setEditable(false);
        location_field.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        location_field.setFont(parent.getFont());
		
        // Create browse button
        browse_button = new Button(parent,SWT.PUSH);
        browse_button.setEnabled(!read_only);
        browse_button.setText("B&rowse...");
        browse_button.setFont(parent.getFont());
        browse_button.setLayoutData(new GridData(90,SWT.DEFAULT));
        browse_button.addSelectionListener
        (
            new SelectionListener()
            {
                /** {@inheritDoc} */
                public void widgetSelected(SelectionEvent event)
                {
                    handleBrowseButtonPressed();
                } // end widgetSelected(SelectionEvent)
                /** {@inheritDoc} */
                public void widgetDefaultSelected(SelectionEvent event)
                {
                    handleBrowseButtonPressed();
                } // end widgetDefaultSelected(SelectionEvent)
            } // end SelectionListener()
        );
			
        // Create spacer
        createSpacer(parent);
    } // end createLocationField(Composite)

    /**
     * Creates location description label.
     * 
     * @param parent  The parent Composite
     */
    protected void createLocationDescriptionLabel(Composite parent)
    {
        // This local label is separate from the description_label field, which
        // createDescriptionLabel creates and show updates.
        Label description_label = new Label(parent,SWT.WRAP);
        description_label.setFont(parent.getFont());
        description_label.setText(Messages.getString("LicenseScreen.Location.Description",getProject().getName()));
        description_label.setLayoutData(new GridData(SWT.LEFT,SWT.TOP,true,false,3,1));
        // Create spacer
        createSpacer(parent);
    } // end createLocationDescriptionLabel(Composite)

    /**
     * Creates description label.
     * 
     * @param parent  The parent Composite
     */
    protected void createDescriptionLabel(Composite parent)
    {
        description_label = new Label(parent,SWT.WRAP);
        description_label.setFont(parent.getFont());
        if (read_only)
        {
            description_label.setText("");
        } // end if
        else
        {
            description_label.setText(Messages.getString("LicenseScreen.Description",getLicenseDir()));
        } // end else
        description_label.setLayoutData(new GridData(SWT.LEFT,SWT.TOP,true,false,3,1));
    } // end createDescriptionLabel(Composite)

    /**
     * Create the spacer.
     * 
     * @param parent  The parent Composite
     */
    protected void createSpacer(Composite parent)
    {
        // Create spacer
        Composite spacer = new Composite(parent,SWT.NONE);
        GridData grid_data = new GridData(SWT.LEFT,SWT.TOP,true,false,3,1);
        // Spans the full row with a 10 pixel height hint to separate the groups.
        grid_data.heightHint = 10;
        spacer.setLayoutData(grid_data);
    } // end createSpacer(Composite)

    /**
     * Returns the location file.
     * 
     * @return String The location file.
     */
    protected String getLocationFile()
    {
        if (location_field == null)
        {
            // Before createContent there is no field, so validation sees an empty path.
            return "";
        } // end if
        // Surrounding whitespace is trimmed before validation and storage.
        return location_field.getText().trim();
			
    } // end getLocationFile ()

    /**
     * Returns the license directory.
     * 
     * @return String The license directory.
     */
    private String getLicenseDir()
    {
        String belvidor_dir = getProject().getProperty("belvidor.dir");
        if (belvidor_dir == null)
        {
            // An unset belvidor.dir becomes an empty first path element rather than null.
            belvidor_dir = "";
        } // end if
        String license_dir = Shell.joinPaths(new String[]{ belvidor_dir,"realtime","license"});
        return license_dir;
    } // end getLicenseDir ()
		
    /**
     * Lets the user pick the license file.
     */
    protected void handleBrowseButtonPressed()
    {
        // Create file dialog
        FileDialog dialog = new FileDialog (location_field.getShell ());
		
        // Get current display directory
        String location_file = getLocationFile();
		
        // The dialog starts at the current path only if it is non-empty and exists on disk.
        // Otherwise the dialog uses its own default.
        if ((location_file.length () > 0) && FileHelper.getInstance ().doesFileExist(new File(location_file)))
        {
            dialog.setFilterPath (new Path(location_file).toOSString());
        } // end if
			
        // Open file dialog
        String selected_file = dialog.open ();
        // open returns null on cancel, leaving the field unchanged.
        if (selected_file != null)
        {
            location_field.setText(selected_file);
        } // end if
    } // end handleBrowseButtonPressed ()

} // end LicenseScreen
