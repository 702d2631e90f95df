package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import belvidor.realtime.sdk.installfw.typedefs.DataSource;

/**
 * DB2 specific implementation of database metadata helper.
 * 
 */
public class DB2LUWMetaDataHelper extends ADatabaseMetaDataHelper {
	/**
	 * Creates a new instance of DB2LUWMetaDataHelper 
	 * @param datasource The name of the datasource.
	 */
	public DB2LUWMetaDataHelper(String datasource) {
		super(datasource);
	}
	
	/**
	 * Creates a new instance of DB2LUWMetaDataHelper
	 * @param datasource The datasource object.
	 */
	public DB2LUWMetaDataHelper(DataSource datasource) {
		super(datasource);
	}
	
	/**
	 * Checks whether a constraint or an index of the name exists in the current schema.
	 * @param constraint_name Name of the constraint or index.
	 * @return true if it exists
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public boolean doesConstraintExist(String constraint_name) throws SQLException {
		Connection cn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists = false;
		try {
			cn = database_manager.getConnection();
			stmt = cn.prepareStatement(
				"SELECT 1 FROM SYSCAT.TABCONST WHERE CONSTNAME = ? AND TABSCHEMA = CURRENT SCHEMA " +
				"UNION ALL SELECT 1 FROM SYSCAT.INDEXES WHERE INDNAME = ? AND INDSCHEMA = CURRENT SCHEMA");
			stmt.setString(1, constraint_name.toUpperCase());
			stmt.setString(2, constraint_name.toUpperCase());
			rs = stmt.executeQuery();
			exists = rs.next();
			database_manager.commit(cn, stmt, rs);
		} finally {
			database_manager.cleanup(cn, stmt, rs);
		}
		return exists;
	}

	/**
	 * Returns the SQL definition of the column.
	 * @param table_name  Name of table in which column is defined.
	 * @param column_name Column name.
	 * @return Always null; not supported for DB2.
	 */
	public String getColumnDefn(String table_name, String column_name) {
            return null;
	}
	
	/**
	 * Returns the text of the view definition.
	 * @param view_name Name of view for which text is being retrieved.
	 * @return The view definition.
	 * @exception java.sql.SQLException If some error occures.
	 */
	public String[] getViewDefn(String view_name) throws SQLException {
		Connection cn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String[] s_defn = null;
		try {
			cn = database_manager.getConnection();
			stmt = cn.prepareStatement(
				"SELECT TEXT FROM SYSCAT.VIEWS " +
				"WHERE VIEWNAME = ? AND " +
				"VIEWSCHEMA = CURRENT SCHEMA");
			// The name is upper-cased before matching, which is the form DB2 stores unquoted
			// identifiers in within the catalog.
			stmt.setString(1, view_name.toUpperCase());
			rs = stmt.executeQuery();
			// Only the first row is read. When no view of that name exists in the current schema,
			// the method returns null rather than an empty array.
			if (rs.next())
			{
				// String.split treats the separator as a regular expression and drops trailing
				// empty strings. With a separator of "\n", the text "CREATE VIEW V\nAS SELECT 1\n"
				// gives the two elements "CREATE VIEW V" and "AS SELECT 1".
				s_defn = rs.getString(1).split(getLineSeparator());
			}
			// Commit is reached only when the query succeeds. On an SQLException the finally block
			// still releases whatever was opened.
			database_manager.commit(cn, stmt, rs);
		} finally {
			// This runs on every path, including a failure in getConnection. Objects not yet
			// created are passed as null.
			database_manager.cleanup(cn, stmt, rs);
		}
		return s_defn;
	}
	
	/**
	 * Returns the procedure definition.
	 * @param procedure_name Name of procedure for which text is being retrieved.
	 * @return The procedure definition as String array.
	 * @exception java.sql.SQLException If some error occures.
	 */
	public String[] getProcedureDefn(String procedure_name) throws SQLException {
		Connection cn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String[] s_defn = null;
		try {
			cn = database_manager.getConnection();
			stmt = cn.prepareStatement( 
				"SELECT TEXT FROM SYSCAT.ROUTINES " +
				"WHERE ROUTINENAME = ? AND " +
				"LANGUAGE = 'SQL' AND ROUTINETYPE = 'P' AND ROUTINESCHEMA = CURRENT SCHEMA");
			stmt.setString(1, procedure_name.toUpperCase());
			rs = stmt.executeQuery();
			if (rs.next()) {
				s_defn = rs.getString(1).split(getLineSeparator());
			}
			database_manager.commit(cn, stmt, rs);
		} finally {
			database_manager.cleanup(cn, stmt, rs);
		}
		return s_defn;
	}
	
	/**
	 * Returns the function definition.
	 * @param function_name Name of function for which text is being retrieved.
	 * @return The function definition as String array.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public String[] getFunctionDefn(String function_name) throws SQLException {
		Connection cn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String[] s_defn = null;
		try {
			cn = database_manager.getConnection();
			// Unlike the procedure lookup, functions of any language are matched. When several
			// overloads share the name, only the first row is used, and the query sets no order.
			stmt = cn.prepareStatement( 
				"SELECT TEXT FROM SYSCAT.ROUTINES " +
				"WHERE ROUTINENAME = ? AND " +
				"ROUTINETYPE = 'F' AND ROUTINESCHEMA = CURRENT SCHEMA");
			stmt.setString(1, function_name.toUpperCase());
			rs = stmt.executeQuery();
			if (rs.next()) {
				s_defn = rs.getString(1).split(getLineSeparator());
			}
			database_manager.commit(cn, stmt, rs);
		} finally {
			database_manager.cleanup(cn, stmt, rs);
		}
		return s_defn;
	}
	
	/** 
	 * Return trigger definition.
	 * @param trigger_name  Name of trigger for which definition is needed.
	 * @return Trigger definition.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public String[] getTriggerDefn(String trigger_name) throws SQLException {
		Connection cn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String[] s_defn = null;
		try {
			cn = database_manager.getConnection();
			stmt = cn.prepareStatement(
				"SELECT TEXT FROM SYSCAT.TRIGGERS " +
				"WHERE TRIGNAME = ? AND " +
				"TRIGSCHEMA = CURRENT SCHEMA");
			stmt.setString(1, trigger_name.toUpperCase());
			rs = stmt.executeQuery();
			if (rs.next()) {
				s_defn = rs.getString(1).split(getLineSeparator());
			}
			database_manager.commit(cn, stmt, rs);
		} finally {
			database_manager.cleanup(cn, stmt, rs);
		}
		return s_defn;
	}
	
    /**
     * Returns the names of functions that are dependent on the function passed.
     * @param function_name function for which to retrieve dependent functions.
     * @return An array of function names that are dependent on the function
     *         passed.
     * @exception java.sql.SQLException Thrown if an error occurred while calling
     *            the underlying database SYS API.
     */
    public String[] getDependentFunctionsForFunction(String function_name) throws SQLException {
        
        Connection cn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List result_list = new LinkedList();
        
        try {
            
            cn = database_manager.getConnection();
            // The fragments are joined with no spaces, so the tab characters are the only token
            // separators; removing one would glue words together, for example "from" onto
            // "syscat.functions". In syscat.funcdep, FUNCNAME holds the specific name of the
            // dependent function and BNAME the specific name of the object it depends on. scf2
            // resolves the passed name to its specific names, and scf1 yields the functions whose
            // dependency rows point at them. Both ends are limited to the current schema.
            stmt = cn.prepareStatement(
            " select "+
			"\tscf1.FUNCNAME as depfunc_name, "+
			"\tscf1.FUNCSCHEMA as depfunc_schema from"+
			"\t\tsyscat.functions as scf1 join syscat.funcdep as scfd"+
			"\ton "+
			"\t("+
			"\t\tscf1.SPECIFICNAME = scfd.FUNCNAME"+
			"\t\tand scf1.FUNCSCHEMA = scfd.FUNCSCHEMA"+
			"\t)"+
			"\tjoin syscat.functions as scf2"+
			"\ton"+
			"\t("+
			"\t\tscfd.BNAME = scf2.SPECIFICNAME"+
			"\t)"+
			"  where"+
			"\t\t\t\t\t"+
			"scf2.FUNCNAME = ?"+
			"\tand scf2.FUNCSCHEMA = CURRENT SCHEMA"+
			"\tand scf1.FUNCSCHEMA = CURRENT SCHEMA");
            stmt.setString(1, function_name.toUpperCase());
            rs = stmt.executeQuery(); 
            
            while (rs.next()) {
                // Only the function name is kept. depfunc_schema is selected but not read, and the
                // WHERE clause fixes it to the current schema anyway.
                result_list.add(rs.getString(1));
            }
            
            // Only the connection is passed here. The statement and result set are still released
            // by cleanup in the finally block.
            database_manager.commit(cn);
            
        } finally {
            database_manager.cleanup(cn, stmt, rs);
        }
        
        // The result is always an array, and it is empty when nothing depends on the function.
        // This differs from the definition methods, which return null when nothing is found.
        String[] result = new String[result_list.size()];
        int idx = 0;
        for (Iterator iter = result_list.iterator(); iter.hasNext(); idx++) {
            result[idx] = (String)iter.next();
        }
        
        return result;
    }
	
	/** 
	 * Return the SQL definition of the primary key.
	 * @param table_name  Name of table in which primary key is defined.
	 * @param primary_key Name of primary key.
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public String getPrimaryKeyDefn(String table_name, String primary_key) throws SQLException {
		return null;
	}
	
	/** 
	 * Return the SQL definition of the foreign key.
	 * @param table_name  Name of table in which foreign key is defined.
	 * @param foreign_key Name of foreign key.
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public String getForeignKeyDefn(String table_name, String foreign_key) throws SQLException {
		return null;
	}
	
	/** 
	 * Return the SQL definition of the check constraint.
	 * @param table_name  Name of table in which check constraint is defined.
	 * @param check_constraint Name of check constraint.
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public String getCheckConstraintDefn(String table_name, String check_constraint) throws SQLException {
		return null;
	}
	
	/** 
	 * Return the SQL definition of the unique constraint.
	 * @param table_name  Name of table in which unique constraint is defined.
	 * @param unique_constraint Name of unique constraint.
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public String getUniqueConstraintDefn(String table_name, String unique_constraint) throws SQLException {
		return null;
	}
	
	/**
	 * Return a list of foreign keys related to the primary key constraint named as specified in table.
	 * @param table_name   Name of table for which foreign keys constraints are retrieved. 
	 * @param primary_key Name of primary key constraints for which related foreign keys are retrieved.
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public Map getRelatedForeignKeys(String table_name, String primary_key) throws SQLException {
		return null;
	}
	
	/** 
	 * Return a list of constraint's defined on the column passed.
	 * @param table_name  Table name for which constraints are retrieved.
	 * @param column   Column name for which constraints are retrieed. 
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public Map getColumnConstraints(String table_name, String column) throws SQLException {
		return null;
	}
	
	/** 
	 * @param user_name Return login name of user given supplied as parameter.
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public String getUserLogin(String user_name) throws SQLException {
		return null;
	}
	
        
	/** 
	 * @param name Return explicitly granted privileges for user.
	 * @return List of PrivilegeObjects describing user's privileges.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public List getUserRolePrivileges(String name) throws SQLException {
		Connection                                  cn = null;
		PreparedStatement                           stmt = null;
		ResultSet                                   rs = null;
		String                                      sql_stmt = null;
		PrivilegeObject                             privilege_obj = null;
		ArrayList                                   privileges = new ArrayList();
		
		// Get EXECUTE privileges
		try {
			// Each privilege kind runs in its own try block with a fresh connection, which is
			// released before the next query. The list is built in a fixed order: EXECUTE, then
			// SELECT, INSERT, UPDATE and DELETE. If any later query throws, the entries already
			// collected are not returned.
			cn = database_manager.getConnection();
			// DISTINCT collapses overloads, which share a routine name but have different specific
			// names, into one EXECUTE entry per name and type. 'G' marks a privilege held with
			// grant option, and it counts as granted just like 'Y'.
			sql_stmt = 	"SELECT DISTINCT ROUTINENAME, SYSCAT.ROUTINES.ROUTINETYPE " +
				"FROM SYSCAT.ROUTINEAUTH " +
				"INNER JOIN SYSCAT.ROUTINES ON SYSCAT.ROUTINEAUTH.SPECIFICNAME = SYSCAT.ROUTINES.SPECIFICNAME " +
				"WHERE ROUTINESCHEMA = CURRENT_SCHEMA AND EXECUTEAUTH IN ('Y','G') " +
				"AND GRANTEE = ?";
			stmt = cn.prepareStatement(sql_stmt);
			stmt.setString(1, name.toUpperCase());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The grantee is taken from the upper-cased argument, not from the row.
				String             grantee = name.toUpperCase();
				String             object = rs.getString(1);
				String             routine_type = rs.getString(2);
				String             object_type=null;       
				
				// Any routine type other than F or P leaves object_type null in the resulting
				// PrivilegeObject.
				if (routine_type.equals("F"))
				{
					object_type = "FUNCTION";
				} else if (routine_type.equals("P"))
				{
					object_type = "PROCEDURE";
				}
				
				privilege_obj = new PrivilegeObject(PrivilegeObject.PrivilegeType.GRANT,"EXECUTE",null,object,grantee,null,object_type);
				privileges.add(privilege_obj);
			}
			database_manager.commit(cn, stmt, rs);
		} finally {
			database_manager.cleanup(cn, stmt, rs);
		}
		
		// Get SELECT privileges
		try {
			cn = database_manager.getConnection();
			// SYSCAT.TABAUTH can hold several rows for one table and grantee, for example one per
			// grantor. DISTINCT keeps a single SELECT entry per table.
			sql_stmt = 	"SELECT DISTINCT TABNAME " +
				"FROM SYSCAT.TABAUTH " +
				"WHERE TABSCHEMA = CURRENT_SCHEMA AND SELECTAUTH IN ('Y','G') " +
				"AND GRANTEE = ?";
			stmt = cn.prepareStatement(sql_stmt);
			stmt.setString(1, name.toUpperCase());
			rs = stmt.executeQuery();
			while (rs.next()) {
				String             grantee = name.toUpperCase();
				String             object = rs.getString(1);

				privilege_obj = new PrivilegeObject(PrivilegeObject.PrivilegeType.GRANT,
					"SELECT",  // privilege
					null,      // columns
					object,    // object
					grantee,   // grantee
					null,      // grantor
					"TABLE"    // object_type
				);
				privileges.add(privilege_obj);
			}
			database_manager.commit(cn, stmt, rs);
		} finally {
			database_manager.cleanup(cn, stmt, rs);
		}


		// Get INSERT privileges
		try {
			cn = database_manager.getConnection();
			sql_stmt = 	"SELECT DISTINCT TABNAME " +
				"FROM SYSCAT.TABAUTH " +
				"WHERE TABSCHEMA = CURRENT_SCHEMA AND INSERTAUTH IN ('Y','G') " +
				"AND GRANTEE = ?";
			stmt = cn.prepareStatement(sql_stmt);
			stmt.setString(1, name.toUpperCase());
			rs = stmt.executeQuery();
			while (rs.next()) {
				String             grantee = name.toUpperCase();
				String             object = rs.getString(1);

				privilege_obj = new PrivilegeObject(PrivilegeObject.PrivilegeType.GRANT,
					"INSERT",  // privilege
					null,      // columns
					object,    // object
					grantee,   // grantee
					null,      // grantor
					"TABLE"    // object_type
				);
				privileges.add(privilege_obj);
			}
			database_manager.commit(cn, stmt, rs);
		} finally {
			database_manager.cleanup(cn, stmt, rs);
		}


		// Get UPDATE privileges
		try {
			cn = database_manager.getConnection();
			sql_stmt = 	"SELECT DISTINCT TABNAME " +
				"FROM SYSCAT.TABAUTH " +
				"WHERE TABSCHEMA = CURRENT_SCHEMA AND UPDATEAUTH IN ('Y','G') " +
				"AND GRANTEE = ?";
			stmt = cn.prepareStatement(sql_stmt);
			stmt.setString(1, name.toUpperCase());
			rs = stmt.executeQuery();
			while (rs.next()) {
				String             grantee = name.toUpperCase();
				String             object = rs.getString(1);

				privilege_obj = new PrivilegeObject(PrivilegeObject.PrivilegeType.GRANT,
					"UPDATE",  // privilege
					null,      // columns
					object,    // object
					grantee,   // grantee
					null,      // grantor
					"TABLE"    // object_type
				);
				privileges.add(privilege_obj);
			}
			database_manager.commit(cn, stmt, rs);
		} finally {
			database_manager.cleanup(cn, stmt, rs);
		}


		// Get DELETE privileges
		try {
			cn = database_manager.getConnection();
			sql_stmt = 	"SELECT DISTINCT TABNAME " +
				"FROM SYSCAT.TABAUTH " +
				"WHERE TABSCHEMA = CURRENT_SCHEMA AND DELETEAUTH IN ('Y','G') " +
				"AND GRANTEE = ?";
			stmt = cn.prepareStatement(sql_stmt);
			stmt.setString(1, name.toUpperCase());
			rs = stmt.executeQuery();
			while (rs.next()) {
				String             grantee = name.toUpperCase();
				String             object = rs.getString(1);

				privilege_obj = new PrivilegeObject(PrivilegeObject.PrivilegeType.GRANT,
					"DELETE",  // privilege
					null,      // columns
					object,    // object
					grantee,   // grantee
					null,      // grantor
					"TABLE"    // object_type
				);
				privileges.add(privilege_obj);
			}
			database_manager.commit(cn, stmt, rs);
		} finally {
			database_manager.cleanup(cn, stmt, rs);
		}

		return privileges;
	}
	 
	/** 
	 * @param user_name Return roles to which user is explicitly assigned.
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public List getUserRoles(String user_name) throws SQLException {
		return null;
	}
        
	/** 
	 * @param role_name Return explicitly assigned members of given role
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public List getRoleMembers(String role_name) throws SQLException {
		return null;
	}
	
	/** 
	 * Return the SQL definition of the index.
	 * @param table_name  Name of table in which index is defined.
	 * @param index Name of index.
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public String[] getIndexDefn(String table_name, String index) throws SQLException {
		return null;
	}
	
	/** 
	 * Return statement that will rename table to be used in a set variables script.
	 * @param old_name The current name of the table.
	 * @param new_name The new name of the table.
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public String getRenameTableStatement(String old_name, String new_name) throws SQLException {
		return null;
	}
	
	/** 
	 * Return statement that will rename column to be used in a set variables script.
	 * @param table_name The table name containing the column.
	 * @param old_name The current name of the column.
	 * @param new_name The new name of the column.
	 * @return Always null; not supported for DB2.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public String getRenameColumnStatement(String table_name, String old_name, String new_name) throws SQLException {
		return null;
	}
	
	/** 
	 * Return statement that will rename constraint to be used in a set variables script.
	 * @param old_name The current name of the constraint.
	 * @param new_name The new name of the constraint.
	 * @return Always null; not supported for DB2.
	 */
	public String getRenameConstraintStatement(String old_name, String new_name) {
		return null;
	}
	
	/** 
	 * Return statement that will rename index to be used in a set variables script.
	 * @param old_name The current name of the index.
	 * @param new_name The new name of the index.
	 * @return Always null; not supported for DB2.
	 */
	public String getRenameIndexStatement(String table_name, String old_name, String new_name) {
		return null;
	}
	
	/** 
	 * Return statement that will rename procedure to be used in a set variables script.
	 * @param old_name The current name of the procedure.
	 * @param new_name The new name of the procedure.
	 * @return Always null; not supported for DB2.
	 */
	public String getRenameProcedureStatement(String old_name, String new_name) {
		return null;
	}
	
	/** 
	 * Return the grantees of given object and privilege.
	 * @param object_name Name of object
	 * @param privilege Name of privilege
	 * @return List of grantee names.
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public List getGrantees(String object_name, String privilege) throws SQLException {
		Connection                                  cn = null;
		PreparedStatement                           stmt = null;
		ResultSet                                   rs = null;
		String                                      sql_stmt = null;
		ArrayList                                   lst_grantees = new ArrayList();

		try {
			cn = database_manager.getConnection();
			// The privilege name is compared ignoring case. EXECUTE is looked up in the routine
			// catalog by routine name with no schema filter. The table privileges are looked up in
			// SYSCAT.TABAUTH within the current schema only.
			if (privilege.equalsIgnoreCase("EXECUTE"))
			{
				// RTRIM strips trailing blanks from GRANTEE so the returned names compare equal to
				// unpadded strings.
				sql_stmt = 	"SELECT DISTINCT RTRIM(GRANTEE) " +
					"FROM SYSCAT.ROUTINEAUTH " +
					"INNER JOIN SYSCAT.ROUTINES ON SYSCAT.ROUTINEAUTH.SPECIFICNAME = SYSCAT.ROUTINES.SPECIFICNAME " +
					"WHERE EXECUTEAUTH IN ('Y','G') AND ROUTINENAME = ?";
			} else if (privilege.equalsIgnoreCase("SELECT"))
			{
				sql_stmt = 	"SELECT DISTINCT RTRIM(GRANTEE) " +
					"FROM SYSCAT.TABAUTH " +
					"WHERE TABNAME = ? AND TABSCHEMA = CURRENT_SCHEMA AND SELECTAUTH IN " +
					"('Y','G')";
			} else if (privilege.equalsIgnoreCase("INSERT"))
			{
				sql_stmt = 	"SELECT DISTINCT RTRIM(GRANTEE) " +
					"FROM SYSCAT.TABAUTH " +
					"WHERE TABNAME = ? AND TABSCHEMA = CURRENT_SCHEMA AND INSERTAUTH IN " +
					"('Y','G')";
			} else if (privilege.equalsIgnoreCase("UPDATE"))
			{
				sql_stmt = 	"SELECT DISTINCT RTRIM(GRANTEE) " +
					"FROM SYSCAT.TABAUTH " +
					"WHERE TABNAME = ? AND TABSCHEMA = CURRENT_SCHEMA AND UPDATEAUTH IN " +
					"('Y','G')";
			} else if (privilege.equalsIgnoreCase("DELETE"))
			{
				sql_stmt = 	"SELECT DISTINCT RTRIM(GRANTEE) " +
					"FROM SYSCAT.TABAUTH " +
					"WHERE TABNAME = ? AND TABSCHEMA = CURRENT_SCHEMA AND DELETEAUTH IN " +
					"('Y','G')";
			}
			stmt = cn.prepareStatement(sql_stmt);
			// The object name is upper-cased to match the catalog, in the same way as the grantee
			// in the other queries.
			stmt.setString(1, object_name.toUpperCase());
			rs = stmt.executeQuery();
			while (rs.next()) {
				lst_grantees.add(rs.getString(1));
			}
			database_manager.commit(cn, stmt, rs);
		} finally {
			database_manager.cleanup(cn, stmt, rs);
		}

		return lst_grantees;
	}
	
	/** 
	 * Check for existence of privilege on object_name.
	 * @param table_name Name of table on which privilege might be defined.
	 * @param grantee Name of grantee
	 * @param privilege Name of the privilege
	 * @return true if the privilege exists
	 * @exception java.sql.SQLException If some error occurred.
	 */
	public boolean doesTablePrivilegeExist(String table_name, String grantee, String privilege) throws SQLException {
		// Any privilege accepted by getGrantees works here, including EXECUTE. The match ignores
		// case, and a null grantee never matches, so the method returns false.
		List grantees = getGrantees(table_name, privilege);
		
		for(Iterator grantee_iter = grantees.iterator(); grantee_iter.hasNext(); ) {
			String cur_grantee = (String)grantee_iter.next();
			// equalsIgnoreCase lets a caller pass "appuser" and still match the catalog's
			// "APPUSER".
			if ( cur_grantee.equalsIgnoreCase(grantee) ) {
				return true;
			}
		}
		return false;
	}
	
	
	/** 
	 * Return statement that will explicitly deny grantee privilege.
	 * @param object_name Name of object
	 * @param object_type The type of the object (can be TABLE, PROCEDURE, FUNCTION--some implementations might not accept).
	 * @param grantee Name of the grantee
	 * @param privilege Name of the privilege
	 * @return Always null; not supported for DB2.
	 */
	public String getDenyPrivilegeStatement(String object_name, String object_type, String grantee, String privilege) {
		return null;
	}
	
	/** 
	 * Return statement that will explicitly grant grantee privilege.
	 * @param object_name Name of object
	 * @param object_type The type of the object (can be TABLE, PROCEDURE, FUNCTION--some implementations might not accept).
	 * @param grantee Name of the grantee
	 * @param privilege Name of the privilege
	 * @return Script text.
	 */
	public String getGrantPrivilegeStatement(String object_name, String object_type, String grantee, String privilege) {
		// Views are granted privileges with the TABLE keyword.
		if ( object_type.equals("VIEW") ) {
			// The comparison is case-sensitive. "view" in lower case is passed through unchanged,
			// and a null object_type throws NullPointerException.
			object_type = "TABLE";
		}
		// Names are inserted verbatim, without quoting. For example, ("ACCT_V", "VIEW", "APPUSER",
		// "SELECT") gives "GRANT SELECT ON TABLE ACCT_V TO APPUSER".
		return "GRANT " + privilege + " ON " + object_type + " " + object_name + " TO " + grantee;
	}
	
	/** 
	 * Return statement that will explicitly revoke grantee privilege.
	 * @param object_name Name of object
	 * @param object_type The type of the object (can be TABLE, PROCEDURE, FUNCTION--some implementations might not accept).
	 * @param grantee Name of the grantee
	 * @param privilege Name of the privilege
	 * @return Script text.
	 */
	public String getRevokePrivilegeStatement(String object_name, String object_type, String grantee, String privilege) {
		String restrict_keyword = "";
		
		// Views are revoked privileges with the TABLE keyword.
		if ( object_type.equals("VIEW") ) {
			object_type = "TABLE";
		}
		
		if ( object_type.equals("PROCEDURE") || 
			object_type.equals("FUNCTION") 
			) {
			// DB2 requires RESTRICT when revoking EXECUTE on a function or procedure. For example,
			// ("P1", "PROCEDURE", "U1", "EXECUTE") gives "REVOKE EXECUTE ON PROCEDURE P1 FROM U1
			// RESTRICT".
			restrict_keyword = " RESTRICT";
		}
		
		// For tables and views the statement ends with the grantee, since restrict_keyword stays
		// empty.
		return "REVOKE " + privilege + " ON " + object_type + " " + object_name + " FROM " + grantee + restrict_keyword ;
	}
	
	
	/** 
	 * Return statement that will create a backup of the original table.
	 * @param original_table Name of original table
	 * @param backup_table Name of the backup table
	 * @return Script text.
	 */
	public String getBackupTableStatement(String original_table, String backup_table) {
		// CREATE TABLE ... LIKE copies the column definitions only, and no rows. For example,
		// ("T", "T_BAK") gives "CREATE TABLE T_BAK LIKE T".
		return "CREATE TABLE " + backup_table + " LIKE " + original_table;
	}
	
}
