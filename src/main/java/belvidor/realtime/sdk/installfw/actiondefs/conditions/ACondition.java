/*
 * Base class for conditions that hold other conditions. Each typed add method, and the generic
 * add, appends to one shared list in call order. init then initializes every child in that order,
 * and subclasses walk the same list through getConditions to evaluate it, as And does. Nested And
 * conditions initialize recursively because their init calls this one.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belvidor.realtime.sdk.installfw.actiondefs.AAction;
import belvidor.realtime.sdk.installfw.core.InstallException;

public abstract class ACondition extends AAction
{
	/**
	 * Raw list of child conditions in insertion order. Duplicates are kept, so the same object
	 * added twice is initialized and evaluated twice.
	 */
	private List conditions = new ArrayList();

	// ===============================================================================================
	// IDirective interface methods
	// ===============================================================================================

	public void init() throws InstallException
	{
		// Each entry is cast to ICondition, so any object put in the list must implement it or
		// init fails with a ClassCastException. The first child whose init throws stops the loop,
		// and later children are left uninitialized.
		for (Iterator condition_iter = getConditions(); condition_iter.hasNext();)
		{
			ICondition condition = (ICondition) condition_iter.next();
			condition.init();
		}
	}

	/**
	 * The typed add methods differ only in their parameter type. Each appends to the same list, so
	 * the order in which they are called is the order of initialization and evaluation.
	 */
	public void addAnd(And and)
	{
		this.conditions.add(and);
	}

	public void addApplication(Application application)
	{
		this.conditions.add(application);
	}

	public void addAttribute(Attribute attribute)
	{
		this.conditions.add(attribute);
	}

	public void addAuditTrailEnabled(AuditTrailEnabled audit_trail_enabled)
	{
		this.conditions.add(audit_trail_enabled);
	}

	public void addConfigMigratorPublisherEnabled(ConfigMigratorPublisherEnabled publisher_enabled)
	{
		this.conditions.add(publisher_enabled);
	}

	public void addConfigMigratorSubscriberEnabled(ConfigMigratorSubscriberEnabled subscriber_enabled)
	{
		this.conditions.add(subscriber_enabled);
	}
	
	public void addContains(Contains contains)
	{
		this.conditions.add(contains);
	}

	public void addDependentApplications(DependentApplications dependent_applications)
	{
		this.conditions.add(dependent_applications);
	}

	public void addDependentPatches(DependentPatches dependent_patches)
	{
		this.conditions.add(dependent_patches);
	}

	public void addEquals(Equals equals)
	{
		this.conditions.add(equals);
	}
	
	public void addExists(Exists exists)
	{
		this.conditions.add(exists);
	}
	
	public void addGreaterThan(GreaterThan greater_than)
	{
		this.conditions.add(greater_than);
	}
	
	public void addIsSet(IsSet isset)
	{
		this.conditions.add(isset);
	}
	
	public void addIsFalse(IsFalse isfalse)
	{
		this.conditions.add(isfalse);
	}
	
	public void addIsNumeric(IsNumeric isnumeric)
	{
		this.conditions.add(isnumeric);
	}
	
	public void addIsTrue(IsTrue istrue)
	{
		this.conditions.add(istrue);
	}
	
	public void addLessThan(LessThan less_than)
	{
		this.conditions.add(less_than);
	}
	
	public void addNot(Not not)
	{
		this.conditions.add(not);
	}
	
	public void addOr(Or or)
	{
		this.conditions.add(or);
	}
	
	public void addOs(Os os)
	{
		this.conditions.add(os);
	}

	public void addService(Service service)
	{
		this.conditions.add(service);
	}

	public void addStartsWith(StartsWith starts_with)
	{
		this.conditions.add(starts_with);
	}
	
	public void addSqlServer2000And2005Clients(SqlServer2000And2005Clients sql_server_2000_and_2005_clients)
	{
		this.conditions.add(sql_server_2000_and_2005_clients);
	}
	
	public void addSqlServerClientTcpEnabled(SqlServerClientTcpEnabled sql_server_client_tcp_enabled)
	{
		this.conditions.add(sql_server_client_tcp_enabled);
	}

	public void addSqlServerTcpEnabled(SqlServerTcpEnabled sql_server_tcp_enabled)
	{
		this.conditions.add(sql_server_tcp_enabled);
	}
	
	/**
	 * Adds the specified condition to the conditions associated with this element.
	 * 
	 * @param condition
	 * 			Any <code>ICondition</code> directive.
	 */
	
	public void add(ICondition condition)
	{
		this.conditions.add(condition);
	}

	/**
	 * Returns the number of condition directives 
	 * 
	 * @return size
	 */   

	protected int getSize()
	{
		// Counts every added entry, duplicates included; zero when nothing was added.
		return this.conditions.size();
	}

	/**
	 * Returns an <code>Iterator</code> for the conditions associated with this element.
	 * 
	 * @return Iterator for the conditions associated with this element.
	 */

	protected Iterator getConditions()
	{
		// Returns a fresh iterator over the live list on each call. Adding a condition while an
		// iterator is in use makes that iterator's next call fail with
		// ConcurrentModificationException.
		return this.conditions.iterator();
	}
}
