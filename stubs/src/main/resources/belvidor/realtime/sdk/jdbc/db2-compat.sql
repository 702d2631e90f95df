-- Stand-in DB2 LUW catalog on PostgreSQL: the SYSCAT, SYSIBMADM and SYSPROC objects the DB2 SQL
-- reads, as views over pg_catalog. Loaded by StandInDataSource on the first connection to a
-- database without schema syscat; safe to run again. Schema columns hold the names as stored
-- (compared with CURRENT_SCHEMA), object names and grantees are upper case as in DB2. Only user
-- schemas are listed, and owner privileges are left out. TEXT columns recreate the object.
CREATE SCHEMA IF NOT EXISTS syscat;
CREATE SCHEMA IF NOT EXISTS sysibmadm;
CREATE SCHEMA IF NOT EXISTS sysproc;

CREATE OR REPLACE VIEW syscat.schemata AS
	SELECT n.nspname::varchar AS schemaname
	FROM pg_namespace n
	WHERE n.nspname NOT LIKE 'pg\_%' AND n.nspname NOT IN ('information_schema', 'syscat', 'sysibmadm', 'sysproc', 'sys');

CREATE OR REPLACE VIEW syscat.views AS
	SELECT n.nspname::varchar AS viewschema, upper(c.relname)::varchar AS viewname,
		'CREATE VIEW ' || quote_ident(c.relname) || ' AS ' || rtrim(btrim(pg_get_viewdef(c.oid)), ';') AS text
	FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
	WHERE c.relkind = 'v' AND n.nspname IN (SELECT schemaname FROM syscat.schemata);

CREATE OR REPLACE VIEW syscat.routines AS
	SELECT n.nspname::varchar AS routineschema, upper(p.proname)::varchar AS routinename,
		upper(p.proname || '_' || p.oid)::varchar AS specificname,
		CASE p.prokind WHEN 'p' THEN 'P' ELSE 'F' END::char(1) AS routinetype,
		CASE WHEN l.lanname IN ('sql', 'plpgsql') THEN 'SQL' ELSE upper(l.lanname) END::varchar AS language,
		pg_get_functiondef(p.oid) AS text
	FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace JOIN pg_language l ON l.oid = p.prolang
	WHERE p.prokind IN ('f', 'p') AND n.nspname IN (SELECT schemaname FROM syscat.schemata);

CREATE OR REPLACE VIEW syscat.routineauth AS
	SELECT DISTINCT upper(p.proname || '_' || p.oid)::varchar AS specificname,
		CASE WHEN a.grantee = 0 THEN 'PUBLIC' ELSE upper(g.rolname) END::varchar AS grantee,
		CASE WHEN a.is_grantable THEN 'G' ELSE 'Y' END::char(1) AS executeauth
	FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace
		CROSS JOIN LATERAL aclexplode(coalesce(p.proacl, acldefault('f', p.proowner))) a
		LEFT JOIN pg_roles g ON g.oid = a.grantee
	WHERE p.prokind IN ('f', 'p') AND a.privilege_type = 'EXECUTE' AND a.grantee <> p.proowner
		AND n.nspname IN (SELECT schemaname FROM syscat.schemata);

CREATE OR REPLACE VIEW syscat.functions AS
	SELECT routineschema AS funcschema, routinename AS funcname, specificname
	FROM syscat.routines WHERE routinetype = 'F';

CREATE OR REPLACE VIEW syscat.funcdep AS
	SELECT DISTINCT n.nspname::varchar AS funcschema, upper(p.proname || '_' || p.oid)::varchar AS funcname,
		upper(r.proname || '_' || r.oid)::varchar AS bname
	FROM pg_depend d JOIN pg_proc p ON p.oid = d.objid JOIN pg_proc r ON r.oid = d.refobjid
		JOIN pg_namespace n ON n.oid = p.pronamespace
	WHERE d.classid = 'pg_proc'::regclass AND d.refclassid = 'pg_proc'::regclass
		AND n.nspname IN (SELECT schemaname FROM syscat.schemata);

CREATE OR REPLACE VIEW syscat.triggers AS
	SELECT n.nspname::varchar AS trigschema, upper(t.tgname)::varchar AS trigname, upper(c.relname)::varchar AS tabname,
		pg_get_triggerdef(t.oid) AS text
	FROM pg_trigger t JOIN pg_class c ON c.oid = t.tgrelid JOIN pg_namespace n ON n.oid = c.relnamespace
	WHERE NOT t.tgisinternal AND n.nspname IN (SELECT schemaname FROM syscat.schemata);

CREATE OR REPLACE VIEW syscat.tabauth AS
	SELECT n.nspname::varchar AS tabschema, upper(c.relname)::varchar AS tabname,
		CASE WHEN a.grantee = 0 THEN 'PUBLIC' ELSE upper(g.rolname) END::varchar AS grantee,
		CASE WHEN bool_or(a.privilege_type = 'SELECT' AND a.is_grantable) THEN 'G'
			WHEN bool_or(a.privilege_type = 'SELECT') THEN 'Y' ELSE 'N' END::char(1) AS selectauth,
		CASE WHEN bool_or(a.privilege_type = 'INSERT' AND a.is_grantable) THEN 'G'
			WHEN bool_or(a.privilege_type = 'INSERT') THEN 'Y' ELSE 'N' END::char(1) AS insertauth,
		CASE WHEN bool_or(a.privilege_type = 'UPDATE' AND a.is_grantable) THEN 'G'
			WHEN bool_or(a.privilege_type = 'UPDATE') THEN 'Y' ELSE 'N' END::char(1) AS updateauth,
		CASE WHEN bool_or(a.privilege_type = 'DELETE' AND a.is_grantable) THEN 'G'
			WHEN bool_or(a.privilege_type = 'DELETE') THEN 'Y' ELSE 'N' END::char(1) AS deleteauth
	FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
		CROSS JOIN LATERAL aclexplode(coalesce(c.relacl, acldefault('r', c.relowner))) a
		LEFT JOIN pg_roles g ON g.oid = a.grantee
	WHERE c.relkind IN ('r', 'v', 'm', 'p', 'f') AND a.grantee <> c.relowner
		AND n.nspname IN (SELECT schemaname FROM syscat.schemata)
	GROUP BY n.nspname, c.relname, a.grantee, g.rolname;

CREATE OR REPLACE VIEW syscat.tabconst AS
	SELECT n.nspname::varchar AS tabschema, upper(c.relname)::varchar AS tabname, upper(k.conname)::varchar AS constname
	FROM pg_constraint k JOIN pg_class c ON c.oid = k.conrelid JOIN pg_namespace n ON n.oid = c.relnamespace
	WHERE n.nspname IN (SELECT schemaname FROM syscat.schemata);

CREATE OR REPLACE VIEW syscat.indexes AS
	SELECT n.nspname::varchar AS indschema, upper(i.relname)::varchar AS indname, n.nspname::varchar AS tabschema,
		upper(t.relname)::varchar AS tabname
	FROM pg_index x JOIN pg_class i ON i.oid = x.indexrelid JOIN pg_class t ON t.oid = x.indrelid
		JOIN pg_namespace n ON n.oid = i.relnamespace
	WHERE n.nspname IN (SELECT schemaname FROM syscat.schemata);

-- Tables listed here are reorg-pending; REORG TABLE through SYSPROC.ADMIN_CMD removes them.
CREATE TABLE IF NOT EXISTS sysibmadm.reorg_pending (tabschema varchar(128) NOT NULL, tabname varchar(128) NOT NULL);

CREATE OR REPLACE VIEW sysibmadm.admintabinfo AS
	SELECT n.nspname::varchar AS tabschema, upper(c.relname)::varchar AS tabname,
		CASE WHEN EXISTS (SELECT 1 FROM sysibmadm.reorg_pending r WHERE r.tabschema = n.nspname AND upper(r.tabname) = upper(c.relname))
			THEN 'Y' ELSE 'N' END::char(1) AS reorg_pending
	FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
	WHERE c.relkind IN ('r', 'p') AND n.nspname IN (SELECT schemaname FROM syscat.schemata);

CREATE OR REPLACE PROCEDURE sysproc.admin_cmd(command varchar) LANGUAGE plpgsql AS $$
DECLARE
	m text[];
BEGIN
	m := regexp_match(command, '^\s*REORG\s+TABLE\s+(?:(\w+)\.)?(\w+)', 'i');
	IF m IS NOT NULL THEN
		DELETE FROM sysibmadm.reorg_pending
		WHERE lower(tabschema) = lower(coalesce(m[1], current_schema)) AND upper(tabname) = upper(m[2]);
	END IF;
END
$$;
