package belvidor.realtime.sdk.installfw.helpers.databaseregistry;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Drops a primary key, and first the foreign keys referencing it, after saving their
 * definitions; rollback adds them all again.
 */
public class PrimaryKeyDropHandler
	extends AConstraintDropHandler
{
	/**
	 * Drops a primary key and first drops each foreign key that references it, because the key
	 * cannot be dropped while it is referenced. Each foreign key's ADD CONSTRAINT text is saved in
	 * the restore list so rollback can add it back.
	 */
	public PrimaryKeyDropHandler(String datasource)
	{
		super(datasource);
	}

	protected String[] getDefinition(String table_name, String name) throws SQLException
	{
		return lines(metadata_helper.getPrimaryKeyDefn(table_name, name));
	}

	protected void beforeDrop(String table_name, String name, List restores) throws SQLException
	{
		// The map goes from foreign key name to the table that holds it.
		Map foreign_keys = metadata_helper.getRelatedForeignKeys(table_name, name);
		if (foreign_keys == null)
		{
			return;
		}
		for (Iterator iter = foreign_keys.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry foreign_key = (Map.Entry) iter.next();
			String fk_table = (String) foreign_key.getValue();
			String fk_name = (String) foreign_key.getKey();
			String defn = metadata_helper.getForeignKeyDefn(fk_table, fk_name);
			// A foreign key whose definition cannot be read is left alone, so it is neither
			// dropped nor added to the restore list.
			if (defn != null)
			{
				dbr_helper.executeSQL("ALTER TABLE " + fk_table + " DROP CONSTRAINT " + fk_name);
				// The definition is added only after the drop succeeds, so the list holds only
				// keys that were actually removed.
				restores.add(defn);
			}
		}
	}
}
