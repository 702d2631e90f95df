/*
 * Warns, before an upgrade, that each sink node will get a limit on in-flight advice transactions,
 * and lists the value chosen for each node. shouldShow decides whether the screen is needed by
 * checking the tm_nodes schema and the sink nodes' granularity. When it is needed, shouldShow sets
 * the texts and fills strings through getUpgradeDescription, which calls getNodeCount for each
 * node. show then hands strings to the list viewer built in createContent and makes the list
 * visible. The header and trailer texts are kept in fields so they can be set before or after
 * their labels exist, and each database helper opens its own connection from the nested data
 * source and closes it in a finally block.
 */
package belvidor.realtime.sdk.installfw.actiondefs.screens;

import java.sql.SQLException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.databaseregistry.SqlServerMetaDataHelper;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;

public class SafqWarningScreen extends AScreen 
{
	/**
	 * Nested data source set through addDataSource; init fails without it, and every query takes
	 * its connections from it.
	 */
	private DataSource datasource = null;  
	/**
	 * Display lines, one per sink node, rebuilt by getUpgradeDescription and passed as input to
	 * the list viewer in show.
	 */
	private java.util.List	strings = new ArrayList();
	private ListViewer 		list_viewer = null;
	/**
	 * Latest header text, kept so createContent can apply text that was set before the label was
	 * created.
	 */
	private String 			header_description = null;
	private Label  			header_description_label = null;
	private String 			trailer_description = null;
	private Label  			trailer_description_label = null;
	private Label 			image_label = null;
	
	
	public void addDataSource(DataSource datasource)
	{
		this.datasource = datasource;
	}

	// superclass overrides -------------------------------------------------------------------------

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
		// Two columns: the warning image takes the first column and each text row sits in the
		// second; margins and spacing come from the standard dialog units.
		grid_layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		grid_layout.verticalSpacing   = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		grid_layout.marginWidth       = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		grid_layout.marginHeight      = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		composite.setLayout(grid_layout);

		// create the layout data
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // create warning image
        image_label = new Label(composite, SWT.NONE);
        image_label.setImage(composite.getDisplay().getSystemImage(SWT.ICON_WARNING));
        GridData image_data = new GridData(GridData.CENTER, SWT.TOP, false, false);
        image_data.horizontalIndent = 20; // used to separate the image and wrapping message label
        image_data.widthHint = 60;
        image_label.setLayoutData(image_data);

        // create the header description label
        header_description_label = new Label(composite, SWT.WRAP);
        // create the layout data for the header decription label
        header_description_label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
        // set the header description text
        setHeaderDescription(header_description);

        // create a spacer
        new Label(composite, SWT.NONE);
        
        // create the list viewer
		list_viewer = new ListViewer (composite, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		// The unnamed label above fills the first column of the second row, so the list lands
		// under the header text in the second column.
		List list = list_viewer.getList ();
		list.setFont(parent.getFont());
		GridData data = new GridData (GridData.FILL_BOTH);
		list.setLayoutData(data);
		// The list stays hidden until show supplies its input and makes it visible.
		list_viewer.getList().setVisible(false);

        // create a spacer
        new Label(composite, SWT.NONE);
        
        // create the trailer description label
        trailer_description_label = new Label(composite, SWT.WRAP);
        // create the layout data for the trailer decription label
        trailer_description_label.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 1, 1));
        // set the trailer description text
        setTrailerDescription(trailer_description);
		
		// set the content provider for the list
		list_viewer.setContentProvider(new ArrayContentProvider());
		
		// return the container
		return composite;
	}

	@Override
	public void init()
	{
		// Checked here, before any query runs, so a missing nested element fails with a clear
		// message instead of a null data source inside a query helper.
		if (datasource == null)
		{
			throw new InstallException(
                this, "A nested \"datasource\" is required for the \"safqwarningscreen\" screen.", Project.Severity.ERROR
            );
		}
		
		setTitle("Sink Node Configuration Warning");
		setMessage("Note the following changes to the Belvidor Realtime Framework database.");
		// Starts with empty texts; shouldShow replaces them with the warning texts only when the
		// screen is needed.
		setHeaderDescription("");
		setTrailerDescription("");
	}

    public void setHeaderDescription(String header_description) 
    {
        this.header_description = header_description;
        // The label is null until createContent runs, and createContent then applies the stored
        // text from the field.
        if (header_description_label != null)
        {
            header_description_label.setText(header_description);
        }
    }
    
    public void setTrailerDescription(String trailer_description) 
    {
        this.trailer_description = trailer_description;
        if (trailer_description_label != null)
        {
            trailer_description_label.setText(trailer_description);
        }
    }

	@Override
	public void show() throws InstallException
	{
		// Shows the lines built by the last getUpgradeDescription call; if shouldShow has not
		// filled them, strings is empty and the list shows nothing.
		list_viewer.setInput(strings);
		list_viewer.getList().setVisible(true);
		// An index of -1 is out of range, so no item gets selected.
		list_viewer.getList().select(-1);
	}

	@Override
	public boolean shouldShow() 
	{
		if (super.shouldShow() == false)
		{
			return false;
		}
		
		try
        {
			SqlServerMetaDataHelper helper = SqlServerMetaDataHelper.getInstance(this.datasource);
			
            // When tm_nodes already has a max_inflight_advices column the warning is skipped, so
            // the remaining checks run only against a table without that column.
            if (helper.doesColumnExist("tm_nodes", "max_inflight_advices"))
            {
                return false;
            }
            
            // does a sink node exist, with a granulaity that isn't node granulaity ?
            if (nonNodeGranualityExists() == false)
            {
                // Only node-granularity sink nodes exist, so there is nothing to warn about.
                return false;
            }
        }
        catch (SQLException e)
        {
            // The SQLException from the column check is wrapped as an error-severity
            // InstallException; the query helpers below wrap their own failures the same way.
            throw new InstallException(
                "Unable to determine whether any sink node configuration data" + 
                "must be changed for SAFQ enhancements during the upgrade.", 
                Project.Severity.ERROR, e
            );
        }

		setTitle("Sink Node Configuration Warning");
		setMessage("Note the following changes to the Belvidor Realtime Framework database.");
		setHeaderDescription
		(
            "From Belvidor Realtime Framework 4.3, the way that the store-and-forward queue is managed " +
            "has changed. You are now required to specify the maximum number of simultaneous in-flight " +
            "advice transactions that will be allowed per sink node.\n\n" +
            "Setup has chosen the following values based on your existing configuration:"
        );
        setTrailerDescription
        (
            "After the upgrade has completed it is recommended that you refer to the User Guide and" +
            " then modify this value, if necessary, to meet your system's specific requirements."
        );

		// Rebuilds strings only when the screen is to be shown; a query failure inside it throws
		// before true is returned.
		getUpgradeDescription();
		return true;
	}

    protected boolean nonNodeGranualityExists()
    {
        java.sql.Connection 	cn = null;
    	java.sql.Statement  	stmt = null;
    	java.sql.ResultSet	 	rs = null;
        
    	boolean exists = false;
    	
        try 
		{
			cn = this.datasource.getConnection();

	       	stmt = cn.createStatement();
	    	
	    	// Joins each sink node to its tm_nodes row; any row means at least one sink node has a
	    	// granularity other than 3, whose limit is derived from batch lookup counts.
	    	rs = stmt.executeQuery
	    	(
	    		"SELECT * " +
	    		"FROM tm_nodes, tm_sink_nodes " +
	    		"WHERE tm_nodes.node = tm_sink_nodes.node AND " +
	    		"tm_nodes.granularity <> 3"
	    	);

			// Only the existence of a first row matters, so a single next call gives the answer.
			exists = rs.next();
            
		} 
		catch (SQLException e) 
		{
			throw new InstallException(
				"Unable to determine whether any sink node configuration data" + 
				"must be changed for SAFQ enhancements during the upgrade.", 
				Project.Severity.ERROR, e
			);
		}
		finally
		{
			try 
			{
				// Closed in reverse order of opening; a failure while closing is ignored so it
				// cannot replace the result or the wrapped exception.
				if (rs != null) 	{ rs.close(); }
				if (stmt != null) 	{ stmt.close(); }
				if (cn != null) 	{ cn.close(); }
			} 
			catch (SQLException e) {}
		}

		return exists;
    }
    
    
	protected int getNodeCount(String table, String node)
	{
		java.sql.Connection 		cn = null;
    	java.sql.PreparedStatement  stmt = null;
    	java.sql.ResultSet	 		rs = null;
        
    	int count = 0;
    	
        try 
		{
			cn = this.datasource.getConnection();

	       	// The table name is joined into the SQL text while the node is bound as a parameter;
	       	// the callers pass one of three fixed lookup table names.
	       	stmt = cn.prepareStatement
	    	(
	    		"SELECT COUNT(*) " +
	    		"FROM " + table + " " +
	    		"WHERE node = ?"
	    	);
	       	stmt.setString(1, node);
	    	
	    	rs = stmt.executeQuery();

			// COUNT(*) returns one row; if none comes back the count stays 0, which the caller
			// then raises to 10.
			if (rs.next())
            {
                count = rs.getInt(1);
            }
		} 
		catch (SQLException e) 
		{
			throw new InstallException(
				"Unable to determine whether any sink node configuration data" + 
				"must be changed for SAFQ enhancements during the upgrade.", 
				Project.Severity.ERROR, e
			);
		}
		finally
		{
			try 
			{
				if (rs != null) 	{ rs.close(); }
				if (stmt != null) 	{ stmt.close(); }
				if (cn != null) 	{ cn.close(); }
			} 
			catch (SQLException e) {}
		}

		return count;
	}
    
    /**
     * Appends one line per sink node to strings. Granularity 3 maps to a limit of 1. Granularities
     * 0, 1 and 2 use the node's row count in the matching batch lookup table, clamped to 10..100.
     */
    protected void getUpgradeDescription()
    {
        java.sql.Connection 	cn = null;
    	java.sql.Statement  	stmt = null;
    	java.sql.ResultSet	 	rs = null;
        // Cleared first so a repeated shouldShow call replaces the lines instead of appending
        // duplicates.
        strings.clear();
        
        try 
		{
			cn = this.datasource.getConnection();

	       	stmt = cn.createStatement();
	    	
	    	// Unlike nonNodeGranualityExists, this query has no granularity filter, so
	    	// node-granularity sink nodes are listed too.
	    	rs = stmt.executeQuery
	    	(
	    		"SELECT tm_nodes.node, tm_nodes.granularity " +
	    		"FROM tm_nodes, tm_sink_nodes " +
	    		"WHERE tm_nodes.node = tm_sink_nodes.node"
	    	);

	    	while (rs.next())
	    	{
	    		String node = rs.getString(1);
	    		
	    		int granuality = rs.getInt(2);

	    		String granuality_string = null;
				// A granularity outside 0 to 3 keeps a null label and this default of 1, which the
				// clamp below raises to 10.
				int max_inflight_advices = 1;

	    		if (granuality == 3)
	    		{
	    			granuality_string = "Node";
	    			max_inflight_advices = 1;
	    		}
	    		else
				{
					if (granuality == 0)
					{
						granuality_string = "Terminal";
						// getNodeCount opens a second connection while this result set is still
						// open, so two connections are held at once for each such row.
						max_inflight_advices = getNodeCount("tm_term_batch_lookup", node);
					}
					else if (granuality == 1)
					{
						granuality_string = "Card Acceptor";
						max_inflight_advices = getNodeCount("tm_card_acceptor_batch_lookup", node);
					}
					else if (granuality == 2)
					{
						granuality_string = "Acquirer";
						max_inflight_advices = getNodeCount("tm_acquirer_batch_lookup", node);
					}
					
					// Example: 4 terminal rows give 10, 37 give 37, and 250 give 100.
					if (max_inflight_advices < 10)
					{
						max_inflight_advices = 10;
					}
					else if (max_inflight_advices > 100)
					{
						max_inflight_advices = 100;
					}
				}
                
				// Example: a node named N1 with card acceptor granularity and 37 rows yields "N1,
				// Reconcile per Card Acceptor, In-flight advices: 37".
				strings.add(
					node + ", " +
					"Reconcile per " + granuality_string + ", " + 
					"In-flight advices: " + Integer.toString(max_inflight_advices)
				);
	    	}
		} 
		catch (SQLException e) 
		{
			throw new InstallException(
				"Unable to determine whether any sink node configuration data" + 
				"must be changed for SAFQ enhancements during the upgrade.", 
				Project.Severity.ERROR, e
			);
		}
		finally
		{
			try 
			{
				if (rs != null) 	{ rs.close(); }
				if (stmt != null) 	{ stmt.close(); }
				if (cn != null) 	{ cn.close(); }
			} 
			catch (SQLException e) {}
		}
        
    }
}
