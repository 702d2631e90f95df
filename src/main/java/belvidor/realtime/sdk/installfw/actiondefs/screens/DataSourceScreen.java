package belvidor.realtime.sdk.installfw.actiondefs.screens;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.core.Status;
import belvidor.realtime.sdk.installfw.helpers.PlatformHelper;
import belvidor.realtime.sdk.installfw.typedefs.AEnumeratedAttribute;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;
import belvidor.realtime.sdk.installfw.ui.dialogs.ErrorDialog;

/**
  * Provides an screen for gathering details regarding a data source.
  *
  */
public class DataSourceScreen
    extends AScreen
{

  /**
    * Factory method for creating a &lt;datasource/&gt; nested element.
    *
    * @param datasource        Datasource to add
    *
    */
  public void addDataSource(
    DataSource  datasource)
  {
    // Only one data source is held. A second nested element replaces the first.
    this.datasource = datasource;
  }

  /**
    * @see belvidor.realtime.sdk.installfw.actiondefs.screens.AScreen#complete()
    */
  public boolean complete()
  {
    // Apply entered details to data source
    datasource.setType(this.platform.getType());
    datasource.setServer(getServer());
    datasource.setPort(getPort());
    datasource.setDatabase(getDatabase());
    datasource.setSchema(getSchema());

    // With trusted authentication the credentials are cleared to null, so none are stored. This
    // never applies to DB2, which does not support trusted authentication.
    if (this.isTrustedAuthentication())
    {
      datasource.setUsername(null);
      datasource.setPassword(null);
    }
    else
    {
      datasource.setUsername(getUsername());
      datasource.setPassword(getPassword());
    }

    // Test connection, if requested
    if (this.shouldCheckAvailability())
    {
      // A failed test returns false, so the screen does not complete and the user stays on it to
      // correct the details.
      return this.testConnection();
    }

    // No requirement to check availability, so screen is complete
    return true;
  }

  /**
    * @see belvidor.realtime.sdk.installfw.actiondefs.screens.AScreen#createContent(org.eclipse.swt.widgets.Composite)
    */
  public Control createContent(
    Composite  parent)
  {
    Composite  composite = new Composite(parent, SWT.NONE);
    composite.setFont(parent.getFont());
    // Must come before the DLU conversions below, which use the font metrics it records.
    initializeDialogUnits(parent);

    // Set layout params
    GridLayout  grid_layout = new GridLayout(4, false);
    grid_layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
    grid_layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
    grid_layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
    grid_layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
    composite.setLayout(grid_layout);
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // Create nested components
    this.createPlatformField(composite);
    this.createServerField(composite);
    this.createSchemaField(composite);
    this.createDatabaseField(composite);
    this.createAuthenticationField(composite);
    this.createLoginField(composite);
    this.createPasswordField(composite);
    this.createCheckAvailabilityCheckbox(composite);

    // Initialize screen defaults
    this.initDefaults();

    return composite;
  }

  /**
    * @see belvidor.realtime.sdk.installfw.interfaces.IInitializable#init()
    */
  public void init()
    throws InstallException
  {
    // Validate datasource data
    if (datasource == null)
    {
      // The screen cannot work without a data source, since every field reads from or writes to
      // it.
      throw new InstallException(this, "A nested \"datasource\" is required for the \"datasource\" screen.", Project.Severity.ERROR);
    }
    else if (datasource.isReference())
    {
      String  ref_id = datasource.getRefId().getReferenceId();
      // A reference is replaced by the referenced instance, so edits made on this screen go to
      // that shared data source.
      datasource = (DataSource)getProject().getReference(ref_id);
      if (datasource == null)
      {
        throw new InstallException(this, "The referenced \"datasource\" does not exist.", Project.Severity.ERROR);
      }
    }

    // Initialize supported database platforms
    this.initDatabasePlatforms();
  }

  /**
    * The CheckAvailability property.
    *
    * @return  <b>True</b> if the datasource availability should be tested
    */
  public String getCheckAvailability()
  {
    // Property references are resolved on every read. The default value is "true".
    return replaceProperties(this.check_availability);
  }

  /**
    * Sets the property indicating whether the datasource availability
    * should be tested or not.
    *
    * @param   availability    <b>True</b> if the datasource availability
    *                          should be tested
    *
    */
  public void setCheckAvailability(
    String  availability)
  {
    this.check_availability = availability;
  }

  /**
    * The ChooseDatabasePlatform property.
    *
    * @return  <b>True</b> if the database platform can be chosen
    */
  public boolean getChooseDatabasePlatform()
  {
    boolean  can_choose = false;
    if (this.choose_db_platform != null)
    {
      // Anything but "true", in any case, yields false. An unset property therefore leaves the
      // platform combo disabled.
      can_choose = Boolean.parseBoolean(replaceProperties(this.choose_db_platform));
    }
    return can_choose;
  }

  /**
    * Sets the property indicating whether a database platform can
    * be chosen or not.
    *
    * @param   choose_db_platform  <b>True</b> if a database platform
    *                              can be chosen or not.
    *
    */
  public void setChooseDatabasePlatform(
    String  choose_db_platform)
  {
    this.choose_db_platform = choose_db_platform;
  }

  /**
    * @see belvidor.realtime.sdk.installfw.actiondefs.screens.AScreen#show()
    */
  public void show()
  {
    // Set title and message text
    this.setTitle(Messages.getString("DataSourceScreen.Title", datasource.getDescription()));
    this.setMessage(Messages.getString("DataSourceScreen.Message", datasource.getDescription()));

    // Set initial field values
    if (this.platform == null)
    {
      // This only runs until a platform has been chosen, so later visits keep the user's
      // selection. Windows selects SQL Server, unix selects DB2, and any other family falls back
      // to the first combo item.
      int  selection = 0;

      if (PlatformHelper.getInstance().isFamily("windows"))
      {
        selection = this.platform_field.indexOf(new SQLServerDatabasePlatform().getName());
      }
      else if (PlatformHelper.getInstance().isFamily("unix"))
      {
        selection = this.platform_field.indexOf(new DB2DatabasePlatform().getName());
      }

      this.platform_field.select(selection);
    }

    // Show Check Availability field if optional
    if (this.getCheckAvailability().equalsIgnoreCase("optional"))
    {
      this.availability_checkbox.setVisible(true);
    }
    else
    {
      this.availability_checkbox.setVisible(false);
    }

    // Specify if database platform can be chosen
    this.platform_field.setEnabled(this.getChooseDatabasePlatform());
  }

  /**
    * Creates the authentication type component.
    *
    * @param   parent          Parent component of the authentication type component
    *
    */
  protected void createAuthenticationField(
    Composite  parent)
  {
    // Create label
    Label  authentication_label = new Label(parent, SWT.NONE);
    authentication_label.setText("Authentication:");
    authentication_label.setFont(parent.getFont());

    // Create field
    this.authentication_field = new Combo(parent, SWT.READ_ONLY);
    this.authentication_field.setFont(parent.getFont());
    this.authentication_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
    this.authentication_field.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent event)
      {
        handleAuthenticationChanged(event);
      }
    });
  }

  /**
    * Creates the Check Availability checkbox component.
    *
    * @param   parent            Parent component of the checkbox component
    *
    */
  protected void createCheckAvailabilityCheckbox(
    Composite  parent)
  {
    // Create label
    Label  availability_label = new Label(parent, SWT.NONE);
    availability_label.setText("");
    availability_label.setFont(parent.getFont());

    // Create checkbox
    this.availability_checkbox = new Button(parent, SWT.CHECK);
    this.availability_checkbox.setFont(parent.getFont());
    this.availability_checkbox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
    this.availability_checkbox.setSelection(true);
    this.availability_checkbox.setText("Check database availability");
    this.availability_checkbox.setVisible(false);
  }

  /**
    * Creates the database component.
    *
    * @param   parent          Parent component of the database component
    *
    */
  protected void createDatabaseField(
    Composite  parent)
  {
    // Create label
    Label  database_label = new Label(parent, SWT.NONE);
    database_label.setText("Database:");
    database_label.setFont(parent.getFont());

    // Create field
    this.database_field = new Text(parent, SWT.BORDER);
    this.database_field.setFont(parent.getFont());
    this.database_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
    this.database_field.addModifyListener(this.field_modify_listener);
  }

  /**
    * Creates the username component.
    *
    * @param   parent          Parent component of the username component
    *
    */
  protected void createLoginField(
    Composite  parent)
  {
    // Create label
    this.login_label = new Label(parent, SWT.NONE);
    this.login_label.setText("Login:");
    this.login_label.setFont(parent.getFont());

    // Create field
    this.login_field = new Text(parent, SWT.BORDER);
    this.login_field.setFont(parent.getFont());
    this.login_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
    this.login_field.addModifyListener(this.field_modify_listener);
  }

  /**
    * Creates the password component.
    *
    * @param   parent          Parent component of the password component
    *
    */
  protected void createPasswordField(
    Composite  parent)
  {
    // Create label
    this.password_label = new Label(parent, SWT.NONE);
    this.password_label.setText("Password:");
    this.password_label.setFont(parent.getFont());

    // Create field
    this.password_field = new Text(parent, SWT.BORDER | SWT.PASSWORD);
    this.password_field.setFont(parent.getFont());
    this.password_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
    this.password_field.addModifyListener(this.field_modify_listener);
  }

  /**
    * Creates the database platform component.
    *
    * @param   parent          Parent component of the database platform component
    *
    */
  protected void createPlatformField(
    Composite  parent)
  {
    // Create label
    Label  platform_label = new Label(parent, SWT.NONE);
    platform_label.setText("Platform:");
    platform_label.setFont(parent.getFont());

    // Create field
    this.platform_field = new Combo(parent, SWT.READ_ONLY);
    this.platform_field.setFont(parent.getFont());
    this.platform_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
    this.platform_field.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent event)
      {
        handlePlatformChanged(event);
      }
    });
  }

  /**
    * Creates the schema component.
    *
    * @param   parent          Parent component of the schema component
    *
    */
  protected void createSchemaField(
    Composite  parent)
  {
    // Create label
    this.schema_label = new Label(parent, SWT.NONE);
    this.schema_label.setText("Schema:");
    this.schema_label.setFont(parent.getFont());

    // Create field
    this.schema_field = new Text(parent, SWT.BORDER);
    this.schema_field.setFont(parent.getFont());
    this.schema_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
    this.schema_field.addModifyListener(this.field_modify_listener);
  }

  /**
    * Creates the server component.
    *
    * @param   parent          Parent component of the server component
    *
    */
  protected void createServerField(
    Composite  parent)
  {
    // Create label
    Label  server_label = new Label(parent, SWT.NONE);
    server_label.setText("Server:");
    server_label.setFont(parent.getFont());

    // Create field
    this.server_field = new Text(parent, SWT.BORDER);
    this.server_field.setFont(parent.getFont());
    this.server_field.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    this.server_field.addModifyListener(this.field_modify_listener);

    // Create label
    Label  port_label = new Label(parent, SWT.NONE);
    port_label.setText("Port:");
    port_label.setFont(parent.getFont());
    GridData  port_label_grid_data = new GridData();
    // The indent separates the port label from the server text on the same row.
    port_label_grid_data.horizontalIndent = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
    port_label.setLayoutData(port_label_grid_data);

    // Create field
    this.port_field = new Text(parent, SWT.BORDER);
    this.port_field.setFont(parent.getFont());
    // A fixed width hint keeps the port box narrow, so the server text takes up the remaining
    // width.
    this.port_field.setLayoutData(new GridData(50, SWT.DEFAULT));
    this.port_field.addModifyListener(this.field_modify_listener);
  }

  /**
    * The Authentication property.
    *
    * @return  User-selected Authentication
    */
  protected String getAuthentication()
  {
    return this.authentication_field.getText();
  }

  /**
    * The Database property.
    *
    * @return  User-entered database
    */
  protected String getDatabase()
  {
    return this.database_field.getText();
  }

  /**
    * The Password property.
    *
    * @return  User-entered password
    */
  protected String getPassword()
  {
    return this.password_field.getText();
  }

  /**
    * The Platform property.
    *
    * @return  Platform name
    */
  protected String getPlatform()
  {
    return this.platform_field.getText();
  }

  /**
    * The Port property.
    *
    * @return  User-entered port
    */
  protected String getPort()
  {
    return this.port_field.getText();
  }

  /**
    * The Schema property.
    *
    * @return  User-entered schema
    */
  protected String getSchema()
  {
    return this.schema_field.getText();
  }

  /**
    * The Server property.
    *
    * @return  User-entered server
    */
  protected String getServer()
  {
    return this.server_field.getText();
  }

  /**
    * The Username property.
    *
    * @return  User-entered username
    */
  protected String getUsername()
  {
    return this.login_field.getText();
  }

  /**
    * Handles the selection of a new authentication method.
    *
    * @param   event           Event that occurred on authentication method change
    *
    */
  protected void handleAuthenticationChanged(
    ModifyEvent  event)
  {
    // Matching is by display term. Login and password are required only for database
    // authentication.
    boolean  database_authentication = this.authentication_field.getText().equals(this.platform.getDatabaseAuthenticationTerm());
    this.login_label.setEnabled(database_authentication);
    this.login_field.setEnabled(database_authentication);
    this.password_label.setEnabled(database_authentication);
    this.password_field.setEnabled(database_authentication);

    // The authentication combo matches none of the text-field branches, so this only validates.
    this.handleFieldChanged(event);
    this.validate();
  }

  /**
    * Handles any change to any field in the datasource screen.
    *
    * @param   event           Event that occurred on field change
    *
    */
  protected void handleFieldChanged(
    ModifyEvent  event)
  {
    Object  source = event.getSource();

    // Source identity picks the single field to push into the data source. Edits are copied live,
    // so a later platform switch keeps the user's server, port, schema and credentials.
    if (this.server_field == source)
    {
      this.datasource.setServer(this.getServer());
    }
    if (this.port_field == source)
    {
      this.datasource.setPort(this.getPort());
    }
    if (this.schema_field == source)
    {
      this.datasource.setSchema(this.getSchema());
    }
    if (this.database_field == source)
    {
      this.datasource.setDatabase(this.getDatabase());
    }
    if (this.login_field == source)
    {
      this.datasource.setUsername(this.getUsername());
    }
    if (this.password_field == source)
    {
      this.datasource.setPassword(this.getPassword());
    }

    this.validate();
  }

  /**
    * Handles the selection of a new database platform.
    *
    * @param   event           Event that occurred on database platform change
    *
    */
  protected void handlePlatformChanged(
    ModifyEvent  event)
  {
    // The map is keyed by platform name, and the combo items come from the same keys, so the
    // selected text always finds its platform.
    this.platform = (ADatabasePlatform)this.database_platforms.get(this.platform_field.getText());
    // Text listeners are muted while fields are filled from the data source or platform defaults.
    // Otherwise each setText would write the shown default back into the data source, and a later
    // platform switch would keep that default instead of applying the new platform's one. The
    // listener is created disabled, so text edits are ignored until the first platform change
    // re-enables it at the end of this method.
    this.field_modify_listener.setEnabled(false);

    if (this.datasource.getServer() == null)
    {
      this.server_field.setText(this.platform.getDefaultServer());
    }
    else
    {
      this.server_field.setText(this.datasource.getServer());
    }

    if (this.datasource.getPort() == null)
    {
      this.port_field.setText(String.valueOf(this.platform.getDefaultPort()));
    }
    else
    {
      this.port_field.setText(this.datasource.getPort());
    }

    // SQL Server always shows its default schema and ignores any stored schema. Its schema field
    // is disabled below, so the user cannot change it either.
    if (this.platform.getType().equals(DataSource.DataSourceType.SQLSERVER))
    {
      this.schema_field.setText(this.platform.getDefaultSchema());
    }
    else
    {
      if (this.datasource.getSchema() == null)
      {
        this.schema_field.setText(this.platform.getDefaultSchema());
      }
      else
      {
        this.schema_field.setText(this.datasource.getSchema());
      }
    }
    this.schema_label.setEnabled(this.platform.supportsSchema());
    this.schema_field.setEnabled(this.platform.supportsSchema());

    this.database_field.setText(Objects.toString(this.datasource.getDatabase(), ""));

    this.authentication_field.removeAll();
    // Refilling the combo and setting its text drives handleAuthenticationChanged through the
    // combo's own listener. That listener is not gated by the enabled flag, so the login and
    // password enablement follows the new platform.
    this.authentication_field.add(this.platform.getDatabaseAuthenticationTerm());
    if (this.platform.supportsTrustedAuthentication())
    {
      this.authentication_field.add(this.platform.getTrustedAuthenticationTerm());
    }
    // A stored trusted-authentication choice is only honoured on platforms that support it.
    // Otherwise database authentication is shown.
    if (this.platform.supportsTrustedAuthentication() && this.datasource.isTrustedAuthentication())
    {
      this.authentication_field.setText(this.platform.getTrustedAuthenticationTerm());
    }
    else
    {
      this.authentication_field.setText(this.platform.getDatabaseAuthenticationTerm());
    }

    // Login and password are only overwritten when the data source holds a value. Otherwise
    // whatever the fields already contained is left in place.
    if (this.datasource.getUsername() != null)
    {
      this.login_field.setText(this.datasource.getUsername());
    }
    if (this.datasource.getPassword() != null)
    {
      this.password_field.setText(this.datasource.getPassword());
    }

    // The event source is the platform combo, which matches none of the text-field branches, so
    // this call only re-runs validation.
    this.handleFieldChanged(event);
    this.validate();
    this.field_modify_listener.setEnabled(true);
  }

  /**
    * Initializes the supported database platforms.
    */
  protected void initDatabasePlatforms()
  {
    // Initialize Microsoft SQL Server
    SQLServerDatabasePlatform  sql_server_platform = new SQLServerDatabasePlatform();
    // Keyed by display name, the same text that the platform combo shows and that
    // handlePlatformChanged looks up.
    this.database_platforms.put(sql_server_platform.getName(), sql_server_platform);

    // Initialize IBM DB2 Universal Database
    DB2DatabasePlatform  db2_platform = new DB2DatabasePlatform();
    this.database_platforms.put(db2_platform.getName(), db2_platform);
  }

  /**
    * Initialize the screen defaults.
    */
  protected void initDefaults()
  {
    // Initialize platform selections
    this.initPlatformDefaults();
  }

  /**
    * Initializes the platform screen defaults.
    */
  protected void initPlatformDefaults()
  {
    // Add all known database platforms
    Iterator platform_iter = this.database_platforms.values().iterator();
    // HashMap iteration decides the item order, and so which platform is first when show() falls
    // back to index 0.
    while (platform_iter.hasNext())
    {
      ADatabasePlatform  platform = (ADatabasePlatform)platform_iter.next();
      this.platform_field.add(platform.getName());
    }
  }

  /**
    * Returns <b>true</b> if trusted authentication is requested, <b>false</b>
    * if database authentication is requested.
    *
    * @return <b>true</b> if trusted authentication is requested
    */
  protected boolean isTrustedAuthentication()
  {
    // Both conditions are needed. DB2 offers only database authentication, so it is never treated
    // as trusted.
    return this.platform.supportsTrustedAuthentication() && this.authentication_field.getText().equals(this.platform.getTrustedAuthenticationTerm());
  }

  /**
    * Returns <b>true</b> if the availability of the database should
    * be tested on connection, <b>false</b> otherwise.
    *
    * @return <b>true</b> if a connection attempt to the database should be made
    */
  protected boolean shouldCheckAvailability()
  {
    // A visible checkbox (the "optional" setting) decides on its own. Otherwise only "true", in
    // any case, requests the test. "false" or any other value skips it.
    if (this.availability_checkbox.isVisible())
    {
      return this.availability_checkbox.getSelection();
    }
    else if (this.getCheckAvailability().equalsIgnoreCase(CheckAvailabilityAttribute.TRUE))
    {
      return true;
    }
    return false;
  }

  /**
    * Attempts to test the database connection, if requested.  A boolean
    * is returned indicating whether the connection test succeeded or
    * failed.
    *
    * @return Boolean indicating whether the connection test succeeded
    */
  protected boolean testConnection()
  {
    // Create connection runnable to check connectivity
    IRunnableWithProgress  runnable =
      new IRunnableWithProgress()
      {
        public void run(
          IProgressMonitor  monitor)
          throws InvocationTargetException, InterruptedException
        {
          // 30 units at one per half second fill the bar after about 15 seconds. The loop keeps
          // waiting after that until the thread reports success or an exception.
          monitor.beginTask("Connecting ...", 30);

          // Test database connectivity
          Object  mutex = new Object();
          ConnectionThread  connection_thread = new ConnectionThread(mutex);
          connection_thread.start();

          // Loop until connected or an exception is thrown
          synchronized (mutex)
          {
            // The 500 ms timed wait re-checks the state even if notifyAll ran before this thread
            // took the mutex, so an early finish is not missed. The connection thread writes its
            // fields before entering the same mutex, so reads made under it see those writes.
            while (connection_thread.isConnected() == false && connection_thread.getException() == null)
            {
              mutex.wait(500);
              monitor.worked(1);
            }
          }

          // Throw any exceptions that occurred during connection test
          if (!connection_thread.isConnected())
          {
            // The loop only ends when connected or when an exception was recorded, so a failure
            // here always carries the recorded exception.
            throw new InvocationTargetException(connection_thread.getException());
          }
        }
      };

    try
    {
      // Attempt to execute the connectivity test
      this.run(runnable, false);
    }
    catch (InterruptedException e)
    {
      // Ignore
    }
    catch (InvocationTargetException e)
    {
      // Create new status for dialog
      Status  status = new Status(this,
                                  null,
                                  "Error occurred while attempting to connect to the \"" + this.datasource.getName() +
                                  "\" datasource.\n\nEnsure that the datasource details are correct and that the " +
                                  "database server has been started before continuing.",
                                  Project.Severity.ERROR,
                                  e);

      // Display error dialog
      ErrorDialog.openError(this.getWizardPage().getShell(), "Data Source Error", null, status, true);

      return false;
    }

    // Return true if successful
    return true;
  }

  /**
    * Validates the field data.  If errors exist, the user is advised
    * and must correct any modified data before being able to continue.
    */
  protected void validate()
  {
    // Resets the prompt and clears any error first, so a message from an earlier failing check
    // does not persist once that field is fixed.
    this.setMessage(Messages.getString("DataSourceScreen.Message", datasource.getDescription()));
    this.clearErrorMessage();

    // Validate server
    if (this.getServer().length() == 0)
    {
      this.setMessage("Enter a server name.");
      this.setComplete(false);
      return;
    }

    // Validate port
    if (this.getPort().length() == 0)
    {
      this.setMessage("Enter a port number.");
      this.setComplete(false);
      return;
    }

    // Ensure port is a valid integer
    try
    {
      int  port = Integer.parseInt(this.getPort());
      // Accepts 1 to 65535. For example "1433" passes, while "0" and "65536" are rejected.
      if (port <= 0 || port >= 65536)
      {
        this.setErrorMessage("\"" + this.getPort() + "\" is not a valid port number.");
        this.setComplete(false);
        return;
      }
    }
    catch (NumberFormatException e)
    {
      this.setErrorMessage("\"" + this.getPort() + "\" is not a valid port number.");
      this.setComplete(false);
      return;
    }

    // Validate schema
    if (this.schema_field.isEnabled())
    {
      if (this.getSchema().length() == 0)
      {
        this.setMessage("Enter a schema name.");
        this.setComplete(false);
        return;
      }
    }

    // Validate database
    if (this.getDatabase().length() == 0)
    {
      this.setMessage("Enter a database name.");
      this.setComplete(false);
      return;
    }

    // Validate login/username
    if (this.login_field.isEnabled())
    {
      if (this.getUsername().length() == 0)
      {
        this.setMessage("Enter a username.");
        this.setComplete(false);
        return;
      }
    }

    // Screen validation successful - screen is complete
    this.setComplete(true);
  }

  /**
    * Attribute class for the CheckAvailability attribute.
    */
  public static class CheckAvailabilityAttribute
    extends AEnumeratedAttribute
  {
		/** Value used to specify that the database availability should be tested */
    public static final String  TRUE = "true";

		/** Value used to specify that the database availability need not be tested */
    public static final String  FALSE = "false";

		/** Value used to specify that the database availability tested optional */
    public static final String  OPTIONAL = "optional";

    /**
      * @see belvidor.realtime.sdk.installfw.typedefs.AEnumeratedAttribute#getValues()
      */
    public String[] getValues()
    {
      // These are the accepted values for the CheckAvailability attribute. Checks elsewhere
      // compare them ignoring case.
      return new String[] {TRUE, FALSE, OPTIONAL};
    }
  }

  /**
    * Abstract class containing information on a specific database platform.
    */
  protected abstract class ADatabasePlatform
  {
    /**
      * The name of the database platform.
      *
      * @return  Database platform name
      */
    public abstract String getName();

    /**
      * The type of the database platform.
      *
      * @return  Database platform type
      */
    public abstract String getType();

    /**
      * The term used to represent the "server" of the database platform.
      *
      * @return  Database platform server term
      */
    public abstract String getServerTerm();

    /**
      * The term used to represent the "port" of the database platform.
      *
      * @return  Database platform port term
      */
    public abstract String getPortTerm();

    /**
      * The term used to represent the "catalog" of the database platform.
      *
      * @return  Database platform catalog term
      */
    public abstract String getCatalogTerm();

    /**
      * The term used to represent the "schema" of the database platform.
      *
      * @return  Database platform schema term
      */
    public abstract String getSchemaTerm();

    /**
      * The term used to represent the type of database authentication used by the
      * database platform.
      *
      * @return  Database platform database authentication term
      */
    public abstract String getDatabaseAuthenticationTerm();

    /**
      * The term used to represent the type of trusted authentication used by the
      * database platform.
      *
      * @return  Database platform trusted authentication term
      */
    public abstract String getTrustedAuthenticationTerm();

    /**
      * The default port used by the database platform.
      *
      * @return  Database platform default port
      */
    public abstract int getDefaultPort();

    /**
      * The default server used by the database platform.
      *
      * @return  Database platform default server
      */
    public abstract String getDefaultServer();

    /**
      * The default schema used by the database platform.
      *
      * @return  Database platform default schema
      */
    public abstract String getDefaultSchema();

    /**
      * Specifies whether the database platform is supported or not.
      *
      * @return Boolean indicating whether the database platform is supported or not
      */
    public abstract boolean isSupported();

    /**
      * Specifies whether the database platform supports a database schema.
      *
      * @return Boolean indicating whether the database platform supports a schema or not
      */
    public abstract boolean supportsSchema();

    /**
      * Specifies whether the database platform supports trusted authentication.
      *
      * @return Boolean indicating whether the database platform supports trusted authentication or not
      */
    public abstract boolean supportsTrustedAuthentication();
  }

  /**
    * Class representing a connection thread for testing the
    * database connectivity.
    */
  protected class ConnectionThread
    extends Thread
  {
    /**
     * Written by the connection thread and read by the UI thread while both hold the mutex.
     */
    private boolean  connected = false;
    private Object  mutex = null;
    private Throwable  exception = null;

    /**
      * Class constructor.
      */
    public ConnectionThread(
      Object  mutex)
    {
      this.mutex = mutex;
    }

    /**
      * If an exception occurs during the connection attempt, the exception
      * is returned.  If no exception occurred, <b>null</b> is returned.
      *
      * @return Exception that occurred while attempting to create a connection
      */
    public Throwable getException()
    {
      return this.exception;
    }

    /**
      * Boolean value specifying whether the connection could be created,
      * or not.
      *
      * @return <b>true</b> if a connection was able to be created
      */
    public boolean isConnected()
    {
      return this.connected;
    }

    /**
      * @see java.lang.Thread#run()
      */
    public void run()
    {
      Connection  cn = null;

      // Attempt to create a connection
      try
      {
        cn = datasource.getServerConnection();

        // Validate Schema if provided...
        this.validateSchema(cn);

        this.connected = true;
      }
      catch (Throwable e)
      {
        // What is thrown is stored, an InstallException as its cause when that is an Exception, so
        // the error dialog reports the underlying connection or schema error.
        this.exception = (e instanceof InstallException && e.getCause() instanceof Exception) ? e.getCause() : e;
      }
      finally
      {
        try
        {
          if (cn != null)
          {
            // Close failures are ignored and do not change the outcome of the test.
            cn.close();
          }
        }
        catch (SQLException e)
        {
          // Ignore the exception...
        }
      }

      // Notify all waiting threads that the connection thread
      // has finished executing.
      synchronized (this.mutex)
      {
        // This wakes the waiting UI thread as soon as the attempt ends, rather than leaving it to
        // its next 500 ms timeout.
        this.mutex.notifyAll();
      }
    }

    /**
      * Attempts to verify the schema name on the target
      * database.
      *
      * @param   cn                  Connection to the database instance
      *
      * @throws  InstallException    If the schema does not exist
      */
    protected void validateSchema(
      Connection  cn)
      throws InstallException
    {
      DataSource  datasource = DataSourceScreen.this.datasource;

      // Check that the schema exists on the target database instance
      if (datasource.getType().equalsIgnoreCase(DataSource.DataSourceType.DB2LUW))
      {
        PreparedStatement  stmt = null;
        ResultSet  rs = null;

        try
        {
          // Prepare SQL statement
          String  stmt_sql = "SELECT SCHEMANAME FROM SYSCAT.SCHEMATA WHERE SCHEMANAME = ?";
          stmt = cn.prepareStatement(stmt_sql);
          // The schema is bound as a parameter and compared with "=", so it must match the catalog
          // entry exactly.
          stmt.setString(1, datasource.getSchema());

          // Execute statement
          rs = stmt.executeQuery();

          // Check whether result set contains schema
          boolean  exists = rs.next();

          if (!exists)
          {
            // Thrown inside the try so that a missing schema is wrapped into an InstallException
            // by the same catch as driver errors.
            throw new SQLException("Unable to locate the schema \"" + datasource.getSchema() + "\" in the database \"" + datasource.getDatabase() + "\".");
          }
        }
        catch (SQLException e)
        {
          throw new InstallException("Error occurred while validating schema \"" + datasource.getSchema() + "\".", Project.Severity.ERROR, e);
        }
      }
    }
  }

  /**
    * Class containing information regarding the DB2 Universal Database platform.
    */
  protected class DB2DatabasePlatform
    extends ADatabasePlatform
  {
    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getName()
      */
    public String getName()
    {
      return "IBM DB2 Universal Database";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getType()
      */
    public String getType()
    {
      return DataSource.DataSourceType.DB2LUW;
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getServerTerm()
      */
    public String getServerTerm()
    {
      return "Server";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getPortTerm()
      */
    public String getPortTerm()
    {
      return "Port";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getCatalogTerm()
      */
    public String getCatalogTerm()
    {
      return "Database";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getSchemaTerm()
      */
    public String getSchemaTerm()
    {
      return "Schema";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getDatabaseAuthenticationTerm()
      */
    public String getDatabaseAuthenticationTerm()
    {
      return "Database Authentication";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getTrustedAuthenticationTerm()
      */
    public String getTrustedAuthenticationTerm()
    {
      return "";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getDefaultPort()
      */
    public int getDefaultPort()
    {
      return 50001;
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getDefaultServer()
      */
    public String getDefaultServer()
    {
      return "localhost";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getDefaultSchema()
      */
    public String getDefaultSchema()
    {
      return "";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#isSupported()
      */
    public boolean isSupported()
    {
      return PlatformHelper.getInstance().isFamily("unix");
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#supportsSchema()
      */
    public boolean supportsSchema()
    {
      return true;
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#supportsTrustedAuthentication()
      */
    public boolean supportsTrustedAuthentication()
    {
      return false;
    }
  }

  /**
    * Modify listener for all text components.
    */
  protected class FieldModifyListener
    implements ModifyListener
  {
    private boolean  enabled = true;

    /**
      * Class constructor.
      */
    public FieldModifyListener()
    {
      // Enabled by default. The screen itself creates its listener disabled and switches it on in
      // handlePlatformChanged.
      this(true);
    }

    /**
      * Class constructor accepting a boolean which enables/disables
      * the field listener.
      */
    public FieldModifyListener(
      boolean  enabled)
    {
      super();
      this.enabled = enabled;
    }

    /**
      * If the field listener is enabled, <b>true</b> is returned (by
      * default).
      *
      * @return Listener enabled (or not)
      */
    public boolean isEnabled()
    {
      return this.enabled;
    }

    /**
      * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
      */
    public void modifyText(
      ModifyEvent  event)
    {
      // Return if listener is disabled
      if (!this.enabled)
      {
        return;
      }

      handleFieldChanged(event);
    }

    /**
      * Enables if the listener will perform actions or ignore field
      * changes.
      *
      * @param   enabled         Enable/disable field modify listener
      *
      */
    public void setEnabled(
      boolean  enabled)
    {
      this.enabled = enabled;
    }
  }

  /**
    * Class containing information regarding the Microsoft SQL Server platform.
    */
  protected class SQLServerDatabasePlatform
    extends ADatabasePlatform
  {
    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getName()
      */
    public String getName()
    {
      return "Microsoft SQL Server";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getType()
      */
    public String getType()
    {
      return DataSource.DataSourceType.SQLSERVER;
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getServerTerm()
      */
    public String getServerTerm()
    {
      return "Server";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getPortTerm()
      */
    public String getPortTerm()
    {
      return "Port";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getCatalogTerm()
      */
    public String getCatalogTerm()
    {
      return "Database";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getSchemaTerm()
      */
    public String getSchemaTerm()
    {
      return "Schema";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getDatabaseAuthenticationTerm()
      */
    public String getDatabaseAuthenticationTerm()
    {
      return "SQL Server Authentication";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getTrustedAuthenticationTerm()
      */
    public String getTrustedAuthenticationTerm()
    {
      return "Windows Authentication";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getDefaultPort()
      */
    public int getDefaultPort()
    {
      return 1433;
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getDefaultServer()
      */
    public String getDefaultServer()
    {
      try
      {
        // The local host name is upper-cased. If it cannot be resolved, "localhost" is used.
        return InetAddress.getLocalHost().getHostName().toUpperCase();
      }
      catch (UnknownHostException e)
      {
        // return localhost as a default server
      }
      return "localhost";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#getDefaultSchema()
      */
    public String getDefaultSchema()
    {
      return "dbo";
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#isSupported()
      */
    public boolean isSupported()
    {
      return PlatformHelper.getInstance().isFamily("windows");
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#supportsSchema()
      */
    public boolean supportsSchema()
    {
      return false;
    }

    /**
      * @see belvidor.realtime.sdk.installfw.actiondefs.screens.DataSourceScreen.ADatabasePlatform#supportsTrustedAuthentication()
      */
    public boolean supportsTrustedAuthentication()
    {
      return true;
    }
  }

  /** Datasource to be configured */
  private DataSource  datasource = null;

  /** Map of supported database platforms */
  private Map  database_platforms = new HashMap();

  /** Currently selected database platform */
  private ADatabasePlatform  platform = null;

  /** Platform field component */
  private Combo  platform_field = null;

  /** Server field component */
  private Text  server_field = null;

  /** Port field component */
  private Text  port_field = null;

  /** Schema label */
  private Label  schema_label = null;

  /** Schema field component */
  private Text  schema_field = null;

  /** Database field component */
  private Text  database_field = null;

  /** Authentication method field component */
  private Combo  authentication_field = null;

  /** Username field label component */
  private Label  login_label = null;

  /** Username field component */
  private Text  login_field = null;

  /** Password field label component */
  private Label  password_label = null;

  /** Password field component */
  private Text  password_field = null;

  /** Modify listener for all text components */
  private FieldModifyListener  field_modify_listener = new FieldModifyListener(false);

  /** Check Availability property */
  private String check_availability = CheckAvailabilityAttribute.TRUE;

  /** Choose Database Platform property */
  private String choose_db_platform;

  /** Check Availability field component */
  private Button  availability_checkbox = null;
}
