/*
 * Groups database registry actions into an ordered list and runs them against one datasource. The
 * add methods collect child actions in the order they are called, init initialises them together,
 * and execute runs them in that same order, each with one unit of a shared progress task. An
 * optional condition, resolved through project properties, lets shouldExecute decide whether the
 * group runs. A failing action is reported to the project, which may ask for it to be retried; any
 * other answer moves on to the next action.
 */
package belvidor.realtime.sdk.installfw.actiondefs.sql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.progress.IProgressMonitor;
import belvidor.realtime.sdk.installfw.progress.SubProgressMonitor;

/**
 * An implementation of a registry action.
 *
 */
public class Registry extends AComponent implements ISqlAction
{	
	/**
	 * Actions in insertion order; each entry is cast to IRegistryAction when it is initialised or
	 * executed.
	 */
	private List actions = new ArrayList();
	private String condition = null;
	
	public void init()
	{
		// Children are initialised in the order they were added, so a child that rejects its
		// attributes ends the loop with its exception before later children are checked.
		Iterator action_iter = actions.iterator();
		while(action_iter.hasNext())
		{
			IRegistryAction action = (IRegistryAction) action_iter.next();
			action.init();
		}		
	}
	
	public void setIf(String condition)
	{
		this.condition = condition;
	}
	
	public boolean shouldExecute()
	{
		// With no condition set, the group runs.
		boolean should_execute = true;
		
		if(null != condition)
		{
			// The condition is resolved through project properties and then read as a boolean.
			// Only text equal to "true", ignoring case, gives true, so a resolved "TRUE" runs the
			// group while "yes" or "1" skips it.
			should_execute &= new Boolean(replaceProperties(condition));
		}
		
		return should_execute;
	}
	
	public void addBeginInstall(BeginInstall begin_install)
	{
		actions.add(begin_install);
	}
	
	public void addEndInstall(EndInstall end_install)
	{
		actions.add(end_install);
	}
	
	public void addBeginRollback(BeginRollback begin_rollback)
	{
		actions.add(begin_rollback);
	}

	public void addEndRollback(EndRollback end_rollback)
	{
		actions.add(end_rollback);
	}

	public void addRollback(Rollback rollback)
	{
		actions.add(rollback);
	}

	public void addRollbackDependantObjects(RollbackDependantObjects rollback_dependant_objects)
	{
		actions.add(rollback_dependant_objects);
	}

	public void addUninstall(Uninstall uninstall)
	{
		actions.add(uninstall);
	}
	
	public void addScript(Script script)
	{
		actions.add(script);
	}
	
	public void addRenameTable(RenameTable rename_table)
	{
		actions.add(rename_table);
	}
	
	public void addRenameColumn(RenameColumn rename_column)
	{
		actions.add(rename_column);
	}
	
	public void addChangeColumnNulls(ChangeColumnNulls change_column_nulls)
	{
		actions.add(change_column_nulls);
	}
	
	public void addChangeColumnType(ChangeColumnType change_column_type)
	{
		actions.add(change_column_type);
	}
	
	public void addChangeColumnDefault(ChangeDefaultValue change_column_default)
	{
		actions.add(change_column_default);
	}
	
	public void addDropColumn(DropColumn drop_column)
	{
		actions.add(drop_column);
	}
	
	public void addDropProcedure(DropProcedure drop_procedure)
	{
		actions.add(drop_procedure);
	}
	
	public void addRenameProcedure(RenameProcedure rename_procedure)
	{
		actions.add(rename_procedure);
	}
	
	public void addDropFunction(DropFunction drop_function)
	{
		actions.add(drop_function);
	}
	
	public void addDropView(DropView drop_view)
	{
		actions.add(drop_view);
	}
	
	public void addRevokePrivilege(RevokePrivilege revoke_privilege)
	{
		actions.add(revoke_privilege);
	}
	
	public void addRenamePrimaryKey(RenamePrimaryKey rename_primary_key)
	{
		actions.add(rename_primary_key);
	}
	
	public void addDropPrimaryKey(DropPrimaryKey drop_primary_key)
	{
		actions.add(drop_primary_key);
	}
	
	public void addRenameForeignKey(RenameForeignKey rename_foreign_key)
	{
		actions.add(rename_foreign_key);
	}
	
	public void addDropForeignKey(DropForeignKey drop_foreign_key)
	{
		actions.add(drop_foreign_key);
	}
	
	public void addRenameCheckConstraint(RenameCheckConstraint rename_check_constraint)
	{
		actions.add(rename_check_constraint);
	}
	
	public void addDropCheckConstraint(DropCheckConstraint drop_check_constraint)
	{
		actions.add(drop_check_constraint);
	}
	
	public void addRenameUniqueConstraint(RenameUniqueConstraint rename_unique_constraint)
	{
		actions.add(rename_unique_constraint);
	}
	
	public void addDropUniqueConstraint(DropUniqueConstraint drop_unique_constraint)
	{
		actions.add(drop_unique_constraint);
	}
	
	public void addRenameIndex(RenameIndex rename_index)
	{
		actions.add(rename_index);
	}
	
	public void addDropIndex(DropIndex drop_index)
	{
		actions.add(drop_index);
	}
	
	public void addDropTrigger(DropTrigger drop_trigger)
	{
		actions.add(drop_trigger);
	}
	
	public void addDropRollbackTable(DropRollbackTable drop_rollback_table)
	{
		actions.add(drop_rollback_table);
	}
	
	public void addDropRollbackProcedure(DropRollbackProcedure drop_rollback_proc)
	{
		actions.add(drop_rollback_proc);
	}
	
	public void addUpgradePTHT(UpgradePersistentTimedHashtable upgrade_ptht)
	{
		actions.add(upgrade_ptht);
	}
	
	public void execute(IProgressMonitor monitor, String datasource)
	{
		Iterator action_iter = actions.iterator();

		// The task total is the number of actions; for example, three actions give three units,
		// one for the SubProgressMonitor handed to each action.
		monitor.startTask("Performing database registry actions", actions.size());

		while(action_iter.hasNext())
		{
			IRegistryAction action = (IRegistryAction) action_iter.next();

			int user_response = -1;
			do
			{
				// Reset on every attempt so that a successful attempt leaves -1 and ends the loop,
				// even after an earlier attempt asked for a retry.
				user_response = -1;

				try
				{
					// Each attempt gets a fresh sub-monitor covering one unit of the parent task.
					action.execute(new SubProgressMonitor(monitor, 1), datasource);
				}
				catch(InstallException e)
				{
					// The project decides how to answer the failure, and the returned dialog
					// button id drives the loop condition. The exception is not rethrown here, so
					// any answer other than retry continues with the next action.
					user_response = getProject().reportException(e);
				}
			}
			// a response of RETRY_ID asks for the action to be retried
			while(user_response == IDialogConstants.RETRY_ID);
		}

		monitor.done();
	}
}
