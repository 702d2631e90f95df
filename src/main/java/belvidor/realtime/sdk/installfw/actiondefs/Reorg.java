/*
 * This action finds the tables in the current schema that DB2 marks as reorg pending
 * (REORG_PENDING='Y' in SYSIBMADM.ADMINTABINFO) and reorganizes each one through
 * SYSPROC.ADMIN_CMD. The datasource comes from a nested DataSource object if one was added,
 * otherwise from the property-expanded 'datasource' attribute. init requires one of the two.
 * shouldExecute reports true only for DB2 LUW. execute first lists the pending tables, then
 * reorganizes them one at a time, counting one progress unit per table.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;
import belvidor.realtime.sdk.jdbc.JdbcManager;

public class Reorg extends AAction
{
  private String datasource_name = null;
  /**
   * When set, this object's name is used instead of datasource_name.
   */
  private DataSource datasource = null;

  public Reorg()
  {
    super();
  }

  public void setDatasource(String datasource_name)
  {
    this.datasource_name = datasource_name;
  }

  public String getDatasource()
  {
    return replaceProperties(this.datasource_name);
  }

  public void addDatasource(DataSource datasource)
  {
    this.datasource = datasource;
  }

  @Override
  public void init()
  {
    super.init();
    // The check is on the raw attribute, before property replacement, so only a missing or
    // whitespace-only name is rejected here.
    if ((this.datasource == null) && (this.datasource_name == null || this.datasource_name.trim().length() == 0))
    {
      throw new InstallException(this, "Either a datasource reference object or a datasource name must be specified for a \"reorg\" action.",
          Project.Severity.ERROR);
    }
  }

  private void reorgTable(String datasource_name, String table_name) throws SQLException
  {

    Connection cn = null;
    CallableStatement stmt = null;

    try
    {
      cn = JdbcManager.getConnection(datasource_name);
      stmt = cn.prepareCall("{call SYSPROC.ADMIN_CMD(?)}");
      // The table name is unqualified; DB2 resolves it against the connection's current schema,
      // the same schema the pending-table query filters on.
      stmt.setString(1, "REORG TABLE " + table_name);
      stmt.execute();
      JdbcManager.commit(cn, stmt);
    }
    finally
    {
      JdbcManager.cleanup(cn, stmt);
    }
  }

  private ArrayList<String> getReorgPendingTables(String datasource_name) throws SQLException
  {

    Connection cn = null;
    Statement stmt = null;
    ResultSet rs = null;
    ArrayList<String> table_list = new ArrayList<String>();

    try
    {
      cn = JdbcManager.getConnection(datasource_name);
      stmt = cn.createStatement();
      // Only TABNAME (column 1) is read below; TABSCHEMA is selected but not used.
      rs = stmt.executeQuery("SELECT TABNAME,TABSCHEMA FROM SYSIBMADM.ADMINTABINFO WHERE REORG_PENDING='Y' AND TABSCHEMA=CURRENT SCHEMA");

      while (rs.next())
      {
        table_list.add(rs.getString(1));
      }
      // The read-only query is still committed before cleanup.
      JdbcManager.commit(cn, stmt, rs);
    }
    finally
    {
      JdbcManager.cleanup(cn, stmt, rs);
    }
    return table_list;
  }

  @Override
  public boolean shouldExecute()
  {
    if (super.shouldExecute())
    {
      String datasource_name = null;
      if (this.datasource != null)
      {
        datasource_name = this.datasource.getName();

      }
      else
      {
        datasource_name = getDatasource();
      }

      try
      {
        JdbcManager.DatabasePlatform platform = JdbcManager.getDatabasePlatform(datasource_name);
        // A failure to determine the platform is raised as an error rather than treated as false.
        return platform.equals(JdbcManager.DatabasePlatform.DB2LUW);
      }
      catch (SQLException e)
      {
        String msg = "A database exception occured while attempting to determine the platform for datasource ["
            + datasource_name + "]";
        throw new InstallException(this, msg, Project.Severity.ERROR, e);
      }
    }
    return false;
  }

  @Override
  public void execute(IProgressMonitor monitor)
  {
    String datasource_name = null;
    if (this.datasource != null)
    {
      datasource_name = this.datasource.getName();
    }
    else
    {
      datasource_name = getDatasource();
    }

    ArrayList<String> table_list;
    try
    {
      table_list = getReorgPendingTables(datasource_name);
    }
    catch (SQLException e)
    {
      String msg = "A database exception occured while attempting to determine which tables requiring reorganization.";
      throw new InstallException(this, msg, Project.Severity.ERROR, e);
    }

    // With no pending tables, the method returns before startTask, so the monitor is never started
    // or marked done.
    if (table_list.size() == 0)
    {
      return;
    }

    // The total equals the table count. For example, three pending tables give a total of 3, and
    // each successful reorg adds 1.
    monitor.startTask("Executing Reorg table action", table_list.size());

    for (String table_name : table_list)
    {
      try
      {
        reorgTable(datasource_name, table_name);
      }
      catch (Exception e)
      {
        String msg = "A database exception occured while attempting to reorg table [" + table_name
            + "] for datasource [" + datasource_name + "]";
        // The first failing table aborts the loop, and monitor.done is not called. With tables A,
        // B and C, if B fails, A stays reorganized and C is never attempted.
        throw new InstallException(this, msg, Project.Severity.ERROR, e);
      }
      monitor.worked(1.0);
    }

    monitor.done();
  }
}
