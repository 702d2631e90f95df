/*
 * On a DB2 LUW datasource, this action calls the stored procedure mnt_fix_invalid_pkgs_n_procs,
 * passing the datasource's current schema name. init requires either a nested DataSource object or
 * a non-blank name. shouldExecute and execute resolve the name the same way, preferring the nested
 * object. shouldExecute reports true only when the base check passes and the platform is DB2 LUW.
 * The whole call counts as one unit of progress.
 */
package belvidor.realtime.sdk.installfw.actiondefs;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.typedefs.DataSource;
import belvidor.realtime.sdk.jdbc.JdbcManager;

public class RebindProcsAndPackages extends AAction
{
  /**
   * Raw value of the 'datasource' attribute; getDatasource passes it through replaceProperties
   * before it is used.
   */
  private String datasource_name = null;
  /**
   * Nested DataSource element; when present, its name takes precedence over datasource_name in
   * shouldExecute and execute.
   */
  private DataSource datasource = null;

  public RebindProcsAndPackages()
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
    // The name is checked before property replacement, so a name made only of spaces fails here,
    // but one that only becomes blank after replacement is not caught.
    if ((this.datasource == null) && (this.datasource_name == null || this.datasource_name.trim().length() == 0))
    {
      throw new InstallException(this,
          "Either a datasource reference object or a datasource name must be specified for a \"rebindprocsandpackages\" action.",
          Project.Severity.ERROR);
    }
  }

  private void rebindProcsAndPackages(String datasource_name) throws SQLException
  {

    Connection cn = null;
    CallableStatement stmt = null;

    try
    {
      cn = JdbcManager.getConnection(datasource_name);
      String schema_name = JdbcManager.getCurrentSchema(datasource_name);
      // The procedure's single argument is the current schema looked up for this datasource, so it
      // works on that schema only.
      stmt = cn.prepareCall("{call mnt_fix_invalid_pkgs_n_procs(?)}");
      stmt.setString(1, schema_name);
      stmt.execute();
      JdbcManager.commit(cn, stmt);
    }
    finally
    {
      // Runs even when the call or the commit throws, so the connection and statement are released
      // on failure too.
      JdbcManager.cleanup(cn, stmt);
    }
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
        // Any platform other than DB2 LUW gives false. A failure to determine the platform is
        // raised as an error rather than treated as false.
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
    monitor.startTask("Executing RebindProcsAndPackages action on datasource [" + datasource_name + "]", 1);
    try
    {
      rebindProcsAndPackages(datasource_name);
    }
    catch (Exception e)
    {
      String msg = "A database exception occured while attempting to rebindprocsandpackages for datasource ["
          + datasource_name + "]";
      throw new InstallException(this, msg, Project.Severity.ERROR, e);
    }
    finally
    {
      // In the finally block, so the monitor is completed whether or not the rebind succeeded.
      monitor.worked(1.0);
      monitor.done();
    }
  }
}
