/*
 * Collects and checks the names and file locations of a SQL Server database's data and log devices
 * inside an install wizard. init() requires both a data source and a database, and swaps a
 * referenced database for the project's shared instance. show() fills the fields once, from
 * configured values or derived defaults. Edits to the four device fields rerun validate(), which
 * only checks for empty text. complete() then checks that the parent folders exist and are
 * writable before copying the four values into the database, and the screen is offered only for
 * SQL Server data sources.
 */
package belvidor.realtime.sdk.installfw.actiondefs.screens;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Objects;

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
import belvidor.realtime.sdk.installfw.helpers.DatabaseHelper;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;
import belvidor.realtime.sdk.installfw.typedefs.Database;
import belvidor.realtime.sdk.installfw.typedefs.Reference;
import belvidor.realtime.sdk.installfw.ui.dialogs.MessageDialog;

/**
 * This screen allows the user to configure the data and log devices of a SQL Server database.
 */
public class DatabaseScreen extends AScreen {
	/**
	 * Supplies the database name, description and type used for defaults, titles and shouldShow();
	 * it must be set through addDataSource before init() runs.
	 */
	private DataSource datasource = null;
	/**
	 * Receives the four device values in complete(); after init() it may be replaced by the
	 * project's shared instance for a reference id.
	 */
	private Database database = null;

	private Text database_name_field = null;
	private Text data_device_name_field = null;
	private Text data_device_filename_field = null;
	private Text log_device_name_field = null;
	private Text log_device_filename_field = null;
	
	private boolean shown = false;	//	prevents the field values from being reset when the screen is shown again.
	
	/**
	 * Shared by the four editable fields, so any change to their text re-evaluates whether the
	 * screen may complete; the read-only database name field is not attached.
	 */
	private ModifyListener field_modify_listener = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			validate();
		}
	};
	
	public void addDatabase(Database database) {
		this.database = database;
	}
	
	public void addDataSource(DataSource datasource) {
		this.datasource = datasource;
	}
	
	/**
	 * Emptiness is already enforced by validate() through setComplete, so this only checks the
	 * folders; the field text is stored as typed, without trimming.
	 */
	public boolean complete() {
		if(!validatePaths()) {
			return false;
		}
		
		// Values are copied only after both locations pass, so a failed check leaves the database
		// element unchanged.
		database.setDataDeviceName(getDataDeviceName());
		database.setDataDeviceFilename(getDataDeviceFilename());
		database.setLogDeviceName(getLogDeviceName());
		database.setLogDeviceFilename(getLogDeviceFilename());
		return true;
	}
	
	/**
	 * The grid has three columns and each create method adds a label plus a text spanning two
	 * columns, so every field takes one row and the call order sets the row order.
	 */
	public Control createContent(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());

		// Must run before the DLU conversions below, since they depend on the font metrics
		// measured here.
		initializeDialogUnits(parent);
		GridLayout grid_layout = new GridLayout(3, false);  // used for control components inside of the composite
		grid_layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		grid_layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		grid_layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		grid_layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		composite.setLayout(grid_layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createDatabaseNameField(composite);
		createDataDeviceNameField(composite);
		createDataDeviceFilenameField(composite);
		createLogDeviceNameField(composite);
		createLogDeviceFilenameField(composite);
		return composite;
	}

	/**
	 * Fails with ElementNotSetException naming whichever required element was not added.
	 */
	public void init() throws InstallException {
		if(datasource == null) {
			throw new ElementNotSetException(this, "datasource");
		}
		if(database == null) {
			throw new ElementNotSetException(this, "database");
		}

		// A database given as a reference is resolved by id; if nothing is registered yet, an
		// empty Database named after the id is created and registered so later users of the same
		// id share it.
		if(database != null && database.isReference()) {
			final Reference ref = database.getRefId();
			final String ref_id = ref.getReferenceId();

			database = (Database) getProject().getReference(ref_id);

			if(database == null) {
				database = new Database();
				database.setElementName(ref_id);
				getProject().addReference(ref_id, database);
			}
		}
	}
	
	public boolean shouldShow() {
		if(!super.shouldShow()) {
			return false;
		}
		// The comparison ignores case, so "sqlserver" and "SQLSERVER" both match the type
		// constant.
		return datasource.getType().equalsIgnoreCase(DataSource.DataSourceType.SQLSERVER);  // show only if the datasource is SQL Server
	}
	
	/**
	 * Requires createContent() to have built the fields first; only the first call fills them, so
	 * later visits keep whatever the user typed.
	 */
	public void show() throws InstallException {
		if(shown) {
			return;
		}
		
		setTitle(Messages.getString("DatabaseScreen.Title", datasource.getDescription()));
		setMessage(Messages.getString("DatabaseScreen.Message", datasource.getDescription()));
		
		// Objects.toString keeps a null value from reaching setText; the device name defaults need
		// no wrapping because they are built by string concatenation or returned only when
		// non-null.
		database_name_field.setText(Objects.toString(datasource.getDatabase(), ""));
		data_device_name_field.setText(getDefaultDataDeviceName());
		data_device_filename_field.setText(Objects.toString(getDefaultDataDeviceFilename(), ""));
		log_device_name_field.setText(getDefaultLogDeviceName());
		log_device_filename_field.setText(Objects.toString(getDefaultLogDeviceFilename(), ""));
		shown = true;  // so the user's values are kept when the screen is shown again.
	}

	protected void createDatabaseNameField(Composite parent) {
		Label database_name_label = new Label(parent, SWT.None);
		database_name_label.setText("Database Name:"); 
		database_name_label.setFont(parent.getFont());
		
		// Read-only and never written back in complete(), so it only shows the data source's
		// database for context.
		database_name_field = new Text(parent, SWT.READ_ONLY | SWT.BORDER);
		database_name_field.setFont(parent.getFont());
		database_name_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));		
	}

	protected void createDataDeviceFilenameField(Composite parent) {
		
		Label data_device_filename_label = new Label(parent, SWT.None);
		data_device_filename_label.setText("Data Device Filename:"); 
		data_device_filename_label.setFont(parent.getFont());
		
		data_device_filename_field = new Text(parent, SWT.BORDER);
		data_device_filename_field.setFont(parent.getFont());
		data_device_filename_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		data_device_filename_field.addModifyListener(field_modify_listener);
	}
	
	protected void createDataDeviceNameField(Composite parent) {
		Label data_device_name_label = new Label(parent, SWT.None);
		data_device_name_label.setText("Data Device Name:"); 
		data_device_name_label.setFont(parent.getFont());
	
		data_device_name_field = new Text(parent, SWT.BORDER);
		data_device_name_field.setFont(parent.getFont());
		data_device_name_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		data_device_name_field.addModifyListener(field_modify_listener);
	}

	protected void createLogDeviceFilenameField(Composite parent) {
		Label log_device_filename_label = new Label(parent, SWT.None);
		log_device_filename_label.setText("Log Device Filename:"); 
		log_device_filename_label.setFont(parent.getFont());
		
		log_device_filename_field = new Text(parent, SWT.BORDER);
		log_device_filename_field.setFont(parent.getFont());
		log_device_filename_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		log_device_filename_field.addModifyListener(field_modify_listener);
	}
	
	protected void createLogDeviceNameField(Composite parent) {
		Label log_device_name_label = new Label(parent, SWT.None);
		log_device_name_label.setText("Log Device Name:"); 
		log_device_name_label.setFont(parent.getFont());
		
		log_device_name_field = new Text(parent, SWT.BORDER);
		log_device_name_field.setFont(parent.getFont());
		log_device_name_field.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		log_device_name_field.addModifyListener(field_modify_listener);
	}
	
	protected String getDataDeviceFilename() {
		return data_device_filename_field.getText();
	}
	
	protected String getDataDeviceName() {
		return data_device_name_field.getText();
	}

	/**
	 * When no filename was configured, builds "<database path>/data/<device name>.mdf" as an
	 * absolute path, e.g. path C:\mssql and name sales_data give C:\mssql\data\sales_data.mdf.
	 */
	protected String getDefaultDataDeviceFilename() {
		
		try {
			if(database.getDataDeviceFilename() == null) {  // if the data device filename have not been configured using an attribute
				final File database_path = new File(DatabaseHelper.getInstance(getProject()).getDatabasePath(datasource));
				return new File(new File(database_path, "data"), getDefaultDataDeviceName() + ".mdf").getAbsolutePath();
			}
		} catch(SQLException e) {
		}
		// Also reached when getDatabasePath throws SQLException; the filename is then still null
		// and show() displays an empty field.
		return database.getDataDeviceFilename();
	}
	
	/**
	 * With no configured name the default is the data source's database plus "_data", e.g. sales
	 * gives sales_data; the result is never null.
	 */
	protected String getDefaultDataDeviceName() {
		if(database.getDataDeviceName() == null) {  // if the data device name have not been configured using an attribute		
			return datasource.getDatabase() + "_data";
		}
		return database.getDataDeviceName();
	}
	
	/**
	 * Same derivation as the data file but with the log device name and the .ldf extension, e.g.
	 * C:\mssql\data\sales_log.ldf.
	 */
	protected String getDefaultLogDeviceFilename() {
		
		try {
			if(database.getLogDeviceFilename() == null) {  // if the log device filename have not been configured using an attribute
				final File database_path = new File(DatabaseHelper.getInstance(getProject()).getDatabasePath(datasource));
				return new File(new File(database_path, "data"), getDefaultLogDeviceName() + ".ldf").getAbsolutePath();
			}
		} catch(SQLException e) {
		}
		return database.getLogDeviceFilename();
	}
	
	protected String getDefaultLogDeviceName() {
		if(database.getLogDeviceName() == null) {  // if the log device name have not been configured using an attribute
			return datasource.getDatabase() + "_log";
		}
		return database.getLogDeviceName();
	}
	
	protected String getLogDeviceFilename() {
		return log_device_filename_field.getText();
	}
	
	protected String getLogDeviceName() {
		return log_device_name_field.getText();
	}
	
	/**
	 * Restores the normal title and message and clears any error, then checks the four device
	 * fields in a fixed order; the first empty one sets its prompt and blocks completion, so only
	 * one prompt shows at a time.
	 */
	protected void validate() {
		setTitle(Messages.getString("DatabaseScreen.Title", datasource.getDescription()));
		setMessage(Messages.getString("DatabaseScreen.Message", datasource.getDescription()));
		clearErrorMessage();
		
		// Only a length of zero fails; text made of spaces counts as entered.
		if(getDataDeviceName().length() == 0) {
			setMessage("Enter a data device name.");
			setComplete(false);
			return;
		} else if(getDataDeviceFilename().length() == 0) {
			setMessage("Enter a data device filename.");
			setComplete(false);
			return;
		} else if(getLogDeviceName().length() == 0) {
			setMessage("Enter a log device name.");
			setComplete(false);
			return;
		} else if(getLogDeviceFilename().length() == 0) {
			setMessage("Enter a log device filename.");
			setComplete(false);
			return;
		}
		setComplete(true);
	}
	
	/**
	 * Validates that the database paths are valid.
	 * <br /><br />
	 * Once #complete() returns <code>true</code>, it can be assumed that the database paths exist,
	 * are directories and can be written to.
	 * 
	 * @return	Whether the database paths are valid.
	 */
	protected boolean validatePaths() {
		// Checks only the folder that would hold each file, not the file itself; the data file is
		// checked before the log file and the first failure shows a dialog, focuses and selects
		// the offending field, and returns false.
		final String data_device_filename = data_device_filename_field.getText(); 
		final File data_device_file = new File(data_device_filename);
		// getParentFile gives null for a bare name such as "sales.mdf", which is reported as a
		// location that does not exist.
		File parent_file = data_device_file.getParentFile();

		//	check if the data device filename path exists
		if(parent_file == null || !parent_file.exists()) {
			MessageDialog.openDialog(getWizardPage().getShell(),
					"Location does not exist", 
					"The data device file location does not exist. Please ensure that the specified location exists before attempting to continue.",
					MessageDialog.ERROR,
					new String[] { IDialogConstants.OK_LABEL });

			data_device_filename_field.setFocus();
			data_device_filename_field.selectAll();
			return false;
		} else if(!parent_file.isDirectory()) {
			MessageDialog.openDialog(getWizardPage().getShell(),
					"Location invalid", 
					"The specified data device file location is not a directory.",
					MessageDialog.ERROR,
					new String[] { IDialogConstants.OK_LABEL });

			data_device_filename_field.setFocus();
			data_device_filename_field.selectAll();
			return false;
		}
		
		//	check if the data device filename path can be(is not read-only) written to
		try {
			// Writability is tested by creating a temporary file with prefix "tst" in the folder
			// and deleting it; an IOException while creating it is reported as read-only.
			final File tmp_file = File.createTempFile("tst", null, parent_file);  // in this case delete(..) should succeed
			tmp_file.delete();
		} catch(IOException e) {
			MessageDialog.openDialog(getWizardPage().getShell(),
					"Read-only location",
					"The specified data device location is read-only. Setup requires write access to the data device location.", 
					MessageDialog.ERROR,
					new String[] { IDialogConstants.OK_LABEL });

			data_device_filename_field.setFocus();
			data_device_filename_field.selectAll();
			return false;
		}
		
		// Runs only once the data location has passed all three checks, then repeats them for the
		// log location.
		final String log_device_filename = log_device_filename_field.getText(); 
		final File log_device_file = new File(log_device_filename);
		parent_file = log_device_file.getParentFile();

		//	check if the log device filename path exists
		if(parent_file == null || !parent_file.exists()) {
			MessageDialog.openDialog(getWizardPage().getShell(),
					"Location does not exist", 
					"The log device file location does not exist. Please ensure that the specified location exists before attempting to continue.",
					MessageDialog.ERROR,
					new String[] { IDialogConstants.OK_LABEL });

			log_device_filename_field.setFocus();
			log_device_filename_field.selectAll();
			return false;
		} else if(!parent_file.isDirectory()) {
			MessageDialog.openDialog(getWizardPage().getShell(),
					"Location invalid", 
					"The specified log device file location is not a directory.",
					MessageDialog.ERROR,
					new String[] { IDialogConstants.OK_LABEL });

			log_device_filename_field.setFocus();
			log_device_filename_field.selectAll();
			return false;
		}
		
		//	check if the log device filename path can be(is not read-only) written to
		try {
			final File tmp_file = File.createTempFile("tst", null, parent_file);  // in this case delete(..) should succeed
			tmp_file.delete();
		} catch(IOException e) {
			MessageDialog.openDialog(getWizardPage().getShell(),
					"Read-only location",
					"The specified log device location is read-only. Setup requires write access to the log device location.", 
					MessageDialog.ERROR,
					new String[] { IDialogConstants.OK_LABEL });

			log_device_filename_field.setFocus();
			log_device_filename_field.selectAll();
			return false;
		}
		// Reached only when both folders exist, are directories and accepted a temporary file.
		return true;
	}
}
