/*
 * Runs a batch of SQL statements against a named datasource and commits them as one unit. The
 * statements come from an inline text block and from either a classpath resource or a script file.
 * The setters store raw attribute values and init checks which combinations are allowed. execute
 * expands properties through the getters and splits each source into statements, either on
 * semicolons or between start and end tags. It then runs them in order on one connection, inline
 * text statements first, and the progress monitor advances by one per statement.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.DatabaseHelper;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.jdbc.JdbcManager;

public class Transaction extends AComponent implements ISqlAction
{
	private String text_ = null;
	private String script_ = null;
	private String start_delimiter_ = null;
	private String end_delimiter_ = null;
	private String condition_ = null;
	private String resource_ = null;

	public Transaction()
	{
		super();
	}

	public void setIf(String condition)
	{
		this.condition_ = condition;
	}

	/**
	 * With no condition the action runs. Otherwise it runs only when the expanded condition reads
	 * "true" in any letter case, because Boolean parsing treats every other string, such as "yes"
	 * or "1", as false.
	 */
	public boolean shouldExecute()
	{
		boolean should_execute = true; // default value to use if there is no condition set
		if (this.condition_ != null)
		{
			should_execute &= new Boolean(replaceProperties(this.condition_));
		}
		return should_execute;
	}

	public void setFile(String script)
	{
		this.script_ = script;
	}

	public String getFile()
	{
		if (this.script_ == null)
		{
			return null;
		}
		else
		{
			return replaceProperties(this.script_);
		}
	}

	public void setStartTag(String start_delimiter)
	{
		this.start_delimiter_ = start_delimiter;
	}

	/**
	 * Unlike getText and getFile, this calls the project directly rather than the project-checking
	 * replaceProperties, so a project must be set first. getEndTag and getResource work the same
	 * way.
	 */
	public String getStartTag()
	{
		return getProject().replaceProperties(this.start_delimiter_);
	}

	public void setEndTag(String end_delimiter)
	{
		this.end_delimiter_ = end_delimiter;
	}

	public String getEndTag()
	{
		return getProject().replaceProperties(this.end_delimiter_);
	}

	public void setResource(String resource)
	{
		this.resource_ = resource;
	}

	public String getResource()
	{
		return getProject().replaceProperties(this.resource_);
	}

	/**
	 * Each call replaces any earlier text instead of appending to it.
	 */
	public void addText(String text)
	{
		this.text_ = text;
	}

	public String getText()
	{
		return replaceProperties(this.text_);
	}

	/**
	 * A file and a resource together are rejected. The tag check then always rejects an endtag
	 * without a starttag. It rejects a starttag without an endtag only when a file or resource is
	 * set; with inline text alone, execute falls back to splitting on semicolons.
	 */
	public void init()
	{
		if (script_ != null && resource_ != null)
		{
			throw new InstallException(this, "Values for both the " +
				"\"file\" and the \"resource\" attributes cannot be " +
				"specified simulatneously.", Project.Severity.ERROR);
		}

		if (!((((this.script_ == null && this.resource_ == null)
			|| this.start_delimiter_ == null)
			|| this.end_delimiter_ != null)
			&& (this.start_delimiter_ != null
			|| this.end_delimiter_ == null)))
		{
			final String msg = "A \"starttag\"/\"endtag\" specified in a " +
				"\"transaction\" action must be accompanied by a " +
				"corresponding \"endtag\"/\"starttag\"";
			throw new InstallException(this, msg, Project.Severity.ERROR);
		}
	}

	public void execute(final IProgressMonitor monitor,
		final String datasource)
	{
		log("Starting SQL transaction", Project.Severity.INFO);

		String[] file_stmts = null;
		String[] stmts = null;

		final ArrayList statements = new ArrayList();
		File script_file = null;

		String start_delimiter = this.getStartTag();
		String end_delimiter = this.getEndTag();

		String text = this.getText();

		// Process the text block
		if (text != null)
		{
			text = text.trim();
			// Without both tags the text is split at every semicolon, so "a; b;" gives "a" and "
			// b", because String.split drops the trailing empty piece.
			if (start_delimiter == null || end_delimiter == null)
			{
				stmts = text.split("\\;");
				for (int i = 0; i < stmts.length; i++)
				{
					statements.add(stmts[i]);
				}
			}
			else
			{
				int ix_stmt_start;
				int ix_stmt_end;
				// Each pass keeps the text between the first starttag and the first endtag, then
				// drops everything up to and including that endtag. With tags "[" and "]", "[a]
				// [b]" yields "a" and then "b". Text between an endtag and the next starttag, and
				// text after the last endtag, is discarded.
				while (text.indexOf(start_delimiter) >= 0
					&& text.indexOf(end_delimiter) >= 0)
				{
					ix_stmt_start = text.indexOf(start_delimiter)
						+ start_delimiter.length();
					ix_stmt_end = text.indexOf(end_delimiter);
					String stmt = text.substring(ix_stmt_start,
						ix_stmt_end);
					statements.add(stmt);

					text = text.substring(ix_stmt_end
						+ end_delimiter.length());
				}
			}
		}

		String filename = null;
		InputStream input_stream = null;

		// The resource branch is checked first, which init keeps from mattering. In both branches
		// the name first passes through DatabaseHelper.resolveScriptExtension together with the
		// datasource.
		if (getResource() != null)
		{
			// Try to resolve the resource path and locate the file
			filename = DatabaseHelper.getInstance(getProject())
				.resolveScriptExtension(datasource, getResource());
			input_stream = this.getProject().getProjectClassLoader()
				.getResourceAsStream(filename);
			if (input_stream == null)
			{
				final String msg = "The SQL script resource \""
					+ filename + "\" could not be "
					+ "found for processing.";
				throw new InstallException(this, msg, Project.Severity.ERROR);
			}
		}
		else if (getFile() != null)
		{
			// Try to resolve the file path and locate the file
			filename = DatabaseHelper.getInstance(getProject())
				.resolveScriptExtension(datasource, getFile());
			File script = null;
			if (filename != null)
			{
				// File names resolve against the directory of the file that defined this
				// component.
				script = resolveFile(filename);
			}

			if (script != null)
			{
				script_file = script;
				try
				{
					input_stream = new FileInputStream(script_file);
				}
				catch(FileNotFoundException fnfe)
				{
					final String msg = "The SQL script file \""
						+ script + "\" could not be "
						+ "found for processing.";
					throw new InstallException(this, msg,
						Project.Severity.ERROR, fnfe);
				}
			}
		}

		if (getResource() != null || getFile() != null)
		{
			// The file has been located; now we need to parse the commands
			try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(input_stream), 65536))
			{
				StringBuffer sb = new StringBuffer();

				String line = reader.readLine();
				// Without both tags, lines are appended with no separator between them, and the
				// whole script is split on semicolons as one string.
				if (start_delimiter == null || end_delimiter == null)
				{
					while (line != null)
					{
						sb.append(line);
						line = reader.readLine();
					}
					file_stmts = sb.toString().split("\\;");
					for (int i = 0; i < file_stmts.length; i++)
					{
						statements.add(file_stmts[i]);
					}
				}
				else
				{
					// A line counts as a tag only if it equals the tag exactly, without trimming.
					// A starttag line is skipped, an endtag line closes the buffered statement,
					// and other non-blank lines are kept with the platform line separator. The
					// lines "BEGIN", "select 1", "END" give "select 1" plus a separator. Lines
					// after the last endtag are dropped.
					while (line != null)
					{
						if (line.equals(start_delimiter))
						{
							line = reader.readLine();
							continue;
						}
						else if (line.equals(end_delimiter))
						{
							statements.add(sb.toString());
							sb = new StringBuffer();
						}
						else if (line.trim().length() > 0)
						{
							sb.append(line +
								System.getProperty
								("line.separator"));
						}
						line = reader.readLine();
					}
				}
			}
			catch(IOException e)
			{
				final String msg =
					"An I/O error occured while processing the SQL " +
					"script " + filename + "\".";
				throw new InstallException(this, msg, Project.Severity.ERROR,
					e);
			}
		}

		// The monitor is sized to the statement count, and done is called in the finally block
		// whether execution succeeds or fails.
		monitor.startTask("Executing SQL statements", statements.size());
		Connection cn = null;
		Statement stmt = null;
		try
		{
			try
			{
				cn = JdbcManager.getConnection(datasource);
				stmt = cn.createStatement();
				// All statements share one Statement and are committed together only after the
				// last one succeeds. The first SQLException ends the loop and skips the commit,
				// and after cleanup it is rethrown inside an InstallException.
				final Iterator stmt_iter = statements.iterator();
				while (stmt_iter.hasNext())
				{
					String sql_stmt = ((String)stmt_iter.next()).trim();
					log("Executing SQL statement: \"" + sql_stmt + "\"",
						Project.Severity.INFO);
					stmt.execute(sql_stmt);
					monitor.worked(1);
				}
				JdbcManager.commit(cn, stmt);
			}
			finally
			{
				JdbcManager.cleanup(cn, stmt);
				log("Ending SQL transaction", Project.Severity.INFO);
				monitor.done();
			}
		}
		catch(SQLException e)
		{
			final String msg =
				"An exception occured while executing the previous " +
				"SQL statements.";
			throw new InstallException(this, msg, Project.Severity.ERROR, e);
		}
	}
}
