-- Stand-in SQL Server catalog on PostgreSQL: the compatibility views, functions and procedures the
-- project's T-SQL reads and calls, over pg_catalog, in schema sys (on the search path of SQL Server
-- connections). Loaded by StandInDataSource on the first connection to a database without schema
-- sys; safe to run again. The database's objects are those of the current schema; names compare
-- without case (citext) as in SQL Server's default collation. Ids are PostgreSQL oids, the public
-- role has uid 0, a primary key's index has indid 1 (the clustered one) and the others 2 and up.
-- Default constraints are column defaults; the names given to them are kept by table and column in
-- sys.default_names.
CREATE SCHEMA IF NOT EXISTS sys;
CREATE EXTENSION IF NOT EXISTS citext SCHEMA sys;
CREATE TABLE IF NOT EXISTS sys.default_names (id oid, colid int2, name sys.citext NOT NULL, PRIMARY KEY (id, colid));

-- The database's own schema: the current one.
CREATE OR REPLACE FUNCTION sys.schema_id() RETURNS oid LANGUAGE sql STABLE AS $$
	SELECT n.oid FROM pg_namespace n WHERE n.nspname = current_schema()
$$;

CREATE OR REPLACE VIEW sys.sysobjects AS
	SELECT o.id, o.name::sys.citext AS name, o.xtype, o.parent_obj, o.xtype AS type FROM (
		SELECT c.oid AS id, c.relname::text AS name, CASE c.relkind WHEN 'v' THEN 'V' ELSE 'U' END::varchar AS xtype,
			0::oid AS parent_obj
		FROM pg_class c WHERE c.relkind IN ('r', 'p', 'v') AND c.relnamespace = sys.schema_id()
		UNION ALL
		SELECT p.oid, p.proname::text, CASE WHEN p.prokind = 'p' THEN 'P' WHEN p.proretset THEN 'TF' ELSE 'FN' END, 0
		FROM pg_proc p WHERE p.prokind IN ('f', 'p') AND p.pronamespace = sys.schema_id()
		UNION ALL
		SELECT t.oid, t.tgname::text, 'TR', t.tgrelid
		FROM pg_trigger t JOIN pg_class c ON c.oid = t.tgrelid
		WHERE NOT t.tgisinternal AND c.relnamespace = sys.schema_id()
		UNION ALL
		SELECT k.oid, k.conname::text, CASE k.contype WHEN 'p' THEN 'PK' WHEN 'u' THEN 'UQ' WHEN 'c' THEN 'C' ELSE 'F' END, k.conrelid
		FROM pg_constraint k WHERE k.contype IN ('p', 'u', 'c', 'f') AND k.connamespace = sys.schema_id()
		UNION ALL
		SELECT d.oid, coalesce(n.name, 'df_' || c.relname || '_' || a.attname), 'D', d.adrelid
		FROM pg_attrdef d JOIN pg_class c ON c.oid = d.adrelid
			JOIN pg_attribute a ON a.attrelid = d.adrelid AND a.attnum = d.adnum LEFT JOIN sys.default_names n ON n.id = d.adrelid AND n.colid = d.adnum
		WHERE c.relnamespace = sys.schema_id()) o;

-- The text that recreates each view, routine and trigger; a check's condition; a default's value.
CREATE OR REPLACE VIEW sys.syscomments AS
	SELECT o.id, 1::int AS colid, CASE o.xtype
			WHEN 'V' THEN 'CREATE VIEW ' || quote_ident(o.name::text) || ' AS ' || rtrim(btrim(pg_get_viewdef(o.id)), ';')
			WHEN 'TR' THEN (SELECT pg_get_triggerdef(o.id))
			WHEN 'C' THEN (SELECT '(' || pg_get_expr(k.conbin, k.conrelid) || ')' FROM pg_constraint k WHERE k.oid = o.id)
			WHEN 'D' THEN (SELECT pg_get_expr(d.adbin, d.adrelid) FROM pg_attrdef d WHERE d.oid = o.id)
			ELSE pg_get_functiondef(o.id) END AS text
	FROM sys.sysobjects o WHERE o.xtype IN ('V', 'P', 'FN', 'TF', 'TR', 'C', 'D');

CREATE OR REPLACE VIEW sys.systypes AS
	SELECT t.oid AS xusertype, CASE t.oid WHEN 'varchar'::regtype THEN 'varchar' WHEN 'bpchar'::regtype THEN 'char'
		ELSE format_type(t.oid, NULL) END::sys.citext AS name
	FROM pg_type t;

-- length: characters of a (var)char (-1 without a limit), else bytes; prec and scale of a numeric.
CREATE OR REPLACE VIEW sys.syscolumns AS
	SELECT a.attrelid AS id, a.attnum::int AS colid, a.attname::text::sys.citext AS name, a.atttypid AS xusertype,
		CASE WHEN a.atttypid IN ('varchar'::regtype, 'bpchar'::regtype) THEN greatest(a.atttypmod - 4, -1) ELSE a.attlen END::int AS length,
		CASE WHEN a.atttypid = 'numeric'::regtype AND a.atttypmod >= 4 THEN (a.atttypmod - 4) >> 16 END::int AS prec,
		CASE WHEN a.atttypid = 'numeric'::regtype AND a.atttypmod >= 4 THEN (a.atttypmod - 4) & 65535 END::int AS scale,
		(NOT a.attnotnull)::int AS isnullable, coalesce(d.oid, 0) AS cdefault
	FROM pg_attribute a JOIN sys.sysobjects o ON o.id = a.attrelid AND o.xtype IN ('U', 'V')
		LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum
	WHERE a.attnum > 0 AND NOT a.attisdropped;

CREATE OR REPLACE VIEW sys.sysindexes AS
	SELECT x.indrelid AS id, CASE WHEN x.indisprimary THEN 1
			ELSE 1 + row_number() OVER (PARTITION BY x.indrelid, x.indisprimary ORDER BY x.indexrelid) END::int AS indid,
		i.relname::text::sys.citext AS name
	FROM pg_index x JOIN pg_class i ON i.oid = x.indexrelid
	WHERE i.relnamespace = sys.schema_id();

CREATE OR REPLACE VIEW sys.sysindexkeys AS
	SELECT i.id, i.indid, k.colid::int AS colid, k.keyno::int AS keyno
	FROM sys.sysindexes i JOIN pg_class c ON c.relname = i.name::text AND c.relnamespace = sys.schema_id()
		JOIN pg_index x ON x.indexrelid = c.oid CROSS JOIN LATERAL unnest(x.indkey::int2[]) WITH ORDINALITY AS k(colid, keyno)
	WHERE k.colid > 0 AND k.keyno <= x.indnkeyatts;

CREATE OR REPLACE VIEW sys.sysforeignkeys AS
	SELECT k.oid AS constid, k.conrelid AS fkeyid, f.fkey::int AS fkey, k.confrelid AS rkeyid, f.rkey::int AS rkey, f.keyno::int AS keyno
	FROM pg_constraint k CROSS JOIN LATERAL unnest(k.conkey, k.confkey) WITH ORDINALITY AS f(fkey, rkey, keyno)
	WHERE k.contype = 'f' AND k.connamespace = sys.schema_id();

CREATE OR REPLACE VIEW sys.sysreferences AS
	SELECT k.oid AS constid, k.conrelid AS fkeyid, k.confrelid AS rkeyid, i.indid AS rkeyindid
	FROM pg_constraint k JOIN sys.sysindexes i ON i.id = k.confrelid AND i.name::text = (SELECT c.relname FROM pg_class c WHERE c.oid = k.conindid)
	WHERE k.contype = 'f' AND k.connamespace = sys.schema_id();

-- colid: the column of a default or of a one-column constraint, else 0.
CREATE OR REPLACE VIEW sys.sysconstraints AS
	SELECT o.id AS constid, o.parent_obj AS id, coalesce((SELECT d.adnum FROM pg_attrdef d WHERE d.oid = o.id),
			(SELECT k.conkey[1] FROM pg_constraint k WHERE k.oid = o.id AND cardinality(k.conkey) = 1), 0)::int AS colid
	FROM sys.sysobjects o WHERE o.xtype IN ('PK', 'UQ', 'C', 'F', 'D');

CREATE OR REPLACE VIEW sys.sysdepends AS
	SELECT DISTINCT d.objid AS id, d.refobjid AS depid
	FROM pg_depend d WHERE d.classid = 'pg_proc'::regclass AND d.refclassid = 'pg_proc'::regclass;

CREATE OR REPLACE VIEW sys.sysusers AS
	SELECT 0::oid AS uid, 'public'::sys.citext AS name, NULL::oid AS sid
	UNION ALL SELECT r.oid, r.rolname::text::sys.citext, r.oid FROM pg_roles r;

CREATE OR REPLACE VIEW sys.syslogins AS
	SELECT r.rolname::text::sys.citext AS name, r.oid AS sid FROM pg_roles r WHERE r.rolcanlogin;

CREATE OR REPLACE VIEW sys.sysmembers AS
	SELECT m.member AS memberuid, m.roleid AS groupuid FROM pg_auth_members m;

-- Privileges granted on the tables, views and routines (the owner's left out); protecttype 204 is
-- a grant with grant option, 205 a grant.
CREATE OR REPLACE VIEW sys.sysprotects AS
	SELECT o.id, a.grantee AS uid, CASE a.privilege_type WHEN 'SELECT' THEN 193 WHEN 'INSERT' THEN 195 WHEN 'DELETE' THEN 196
			WHEN 'UPDATE' THEN 197 WHEN 'EXECUTE' THEN 224 ELSE 26 END::int AS action,
		CASE WHEN a.is_grantable THEN 204 ELSE 205 END::int AS protecttype, a.grantor
	FROM (SELECT c.oid AS id, c.relacl AS acl, c.relowner AS owner FROM pg_class c
			WHERE c.relkind IN ('r', 'p', 'v') AND c.relnamespace = sys.schema_id()
		UNION ALL SELECT p.oid, p.proacl, p.proowner FROM pg_proc p WHERE p.prokind IN ('f', 'p') AND p.pronamespace = sys.schema_id()) o
		CROSS JOIN LATERAL aclexplode(o.acl) a
	WHERE a.grantee <> o.owner AND a.privilege_type IN ('SELECT', 'INSERT', 'DELETE', 'UPDATE', 'EXECUTE', 'REFERENCES');

-- The primary file, in the server's data directory as in SQL Server (<root>/data/master.mdf): a
-- file of the top of the data directory.
CREATE OR REPLACE VIEW sys.sysfiles AS
	SELECT 1::int AS fileid, current_setting('data_directory') || '/PG_VERSION' AS filename;

CREATE OR REPLACE FUNCTION sys.object_id(object_name text) RETURNS oid LANGUAGE sql STABLE AS $$
	SELECT o.id FROM sys.sysobjects o WHERE o.name = regexp_replace(object_name, '^.*\.', '')::sys.citext ORDER BY o.parent_obj = 0 DESC LIMIT 1
$$;

CREATE OR REPLACE FUNCTION sys.object_name(object_id oid) RETURNS sys.citext LANGUAGE sql STABLE AS $$
	SELECT o.name FROM sys.sysobjects o WHERE o.id = object_id
$$;

CREATE OR REPLACE FUNCTION sys.col_name(table_id oid, column_id int) RETURNS sys.citext LANGUAGE sql STABLE AS $$
	SELECT c.name FROM sys.syscolumns c WHERE c.id = table_id AND c.colid = column_id
$$;

CREATE OR REPLACE FUNCTION sys.index_col(table_name text, index_id int, key_id int) RETURNS sys.citext LANGUAGE sql STABLE AS $$
	SELECT sys.col_name(k.id, k.colid) FROM sys.sysindexkeys k WHERE k.id = sys.object_id(table_name) AND k.indid = index_id AND k.keyno = key_id
$$;

CREATE OR REPLACE FUNCTION sys.indexkey_property(object_id oid, index_id int, key_id int, property text) RETURNS int LANGUAGE sql STABLE AS $$
	SELECT CASE WHEN lower(property) = 'isdescending' THEN x.indoption[key_id - 1]::int & 1 END
	FROM sys.sysindexes i JOIN pg_class c ON c.relname = i.name::text AND c.relnamespace = sys.schema_id()
		JOIN pg_index x ON x.indexrelid = c.oid WHERE i.id = object_id AND i.indid = index_id
$$;

CREATE OR REPLACE FUNCTION sys.indexproperty(object_id oid, index_name text, property text) RETURNS int LANGUAGE sql STABLE AS $$
	SELECT CASE lower(property) WHEN 'isunique' THEN x.indisunique::int WHEN 'isstatistics' THEN 0 WHEN 'ishypothetical' THEN 0 END
	FROM sys.sysindexes i JOIN pg_class c ON c.relname = i.name::text AND c.relnamespace = sys.schema_id()
		JOIN pg_index x ON x.indexrelid = c.oid WHERE i.id = object_id AND i.name = index_name::sys.citext
$$;

CREATE OR REPLACE FUNCTION sys.columnproperty(object_id oid, column_name text, property text) RETURNS int LANGUAGE sql STABLE AS $$
	SELECT CASE lower(property) WHEN 'columnid' THEN a.attnum WHEN 'isidentity' THEN (a.attidentity <> '')::int END
	FROM pg_attribute a WHERE a.attrelid = object_id AND a.attname::text::sys.citext = column_name::sys.citext AND a.attnum > 0 AND NOT a.attisdropped
$$;

CREATE OR REPLACE FUNCTION sys.objectproperty(object_id oid, property text) RETURNS int LANGUAGE sql STABLE AS $$
	SELECT CASE lower(property) WHEN 'cnstisdeletecascade' THEN (k.confdeltype = 'c')::int
		WHEN 'cnstisupdatecascade' THEN (k.confupdtype = 'c')::int END
	FROM pg_constraint k WHERE k.oid = object_id
$$;

-- The start and increment of the table's identity column, null without one.
CREATE OR REPLACE FUNCTION sys.ident_seed(table_name text) RETURNS bigint LANGUAGE sql STABLE AS $$
	SELECT s.seqstart FROM pg_attribute a JOIN pg_depend d ON d.refobjid = a.attrelid AND d.refobjsubid = a.attnum AND d.deptype = 'i'
		JOIN pg_sequence s ON s.seqrelid = d.objid WHERE a.attrelid = sys.object_id(table_name) AND a.attidentity <> ''
$$;

CREATE OR REPLACE FUNCTION sys.ident_incr(table_name text) RETURNS bigint LANGUAGE sql STABLE AS $$
	SELECT s.seqincrement FROM pg_attribute a JOIN pg_depend d ON d.refobjid = a.attrelid AND d.refobjsubid = a.attnum AND d.deptype = 'i'
		JOIN pg_sequence s ON s.seqrelid = d.objid WHERE a.attrelid = sys.object_id(table_name) AND a.attidentity <> ''
$$;

CREATE OR REPLACE FUNCTION sys.user_id(user_name text) RETURNS oid LANGUAGE sql STABLE AS $$
	SELECT u.uid FROM sys.sysusers u WHERE u.name = user_name::sys.citext
$$;

CREATE OR REPLACE FUNCTION sys.user_name(user_id oid) RETURNS sys.citext LANGUAGE sql STABLE AS $$
	SELECT u.name FROM sys.sysusers u WHERE u.uid = user_id
$$;

CREATE OR REPLACE FUNCTION sys.isnull(check_expression anyelement, replacement_value anyelement) RETURNS anyelement LANGUAGE sql IMMUTABLE AS $$
	SELECT coalesce(check_expression, replacement_value)
$$;

-- Names the default of the column, as ADD CONSTRAINT n DEFAULT v FOR c does.
CREATE OR REPLACE PROCEDURE sys.name_default(table_name text, column_name text, name text) LANGUAGE sql AS $$
	INSERT INTO sys.default_names (id, colid, name)
	SELECT c.id, c.colid, name_default.name FROM sys.syscolumns c WHERE c.id = sys.object_id(table_name) AND c.name = column_name::sys.citext
	ON CONFLICT (id, colid) DO UPDATE SET name = excluded.name
$$;

-- objtype COLUMN renames table.column, INDEX table.index; otherwise the table, view, routine,
-- trigger, constraint or default of the name.
CREATE OR REPLACE PROCEDURE sys.sp_rename(objname text, newname text, objtype text DEFAULT NULL) LANGUAGE plpgsql AS $$
DECLARE
	part text[] := regexp_match(objname, '^(?:(.*)\.)?([^.]+)$');
	o record;
BEGIN
	IF upper(objtype) = 'COLUMN' THEN
		EXECUTE format('ALTER TABLE %I RENAME COLUMN %I TO %I', (SELECT name FROM sys.sysobjects WHERE id = sys.object_id(part[1])),
			(SELECT c.name FROM sys.syscolumns c WHERE c.id = sys.object_id(part[1]) AND c.name = part[2]::sys.citext), lower(newname));
		RETURN;
	ELSIF upper(objtype) = 'INDEX' THEN
		EXECUTE format('ALTER INDEX %I RENAME TO %I', (SELECT i.name FROM sys.sysindexes i WHERE i.id = sys.object_id(part[1])
			AND i.name = part[2]::sys.citext), lower(newname));
		RETURN;
	END IF;
	SELECT * INTO o FROM sys.sysobjects WHERE id = sys.object_id(part[2]);
	IF NOT FOUND THEN
		RAISE EXCEPTION 'No item by the name of ''%'' could be found in the current database.', objname;
	END IF;
	CASE o.xtype
		WHEN 'U' THEN EXECUTE format('ALTER TABLE %I RENAME TO %I', o.name, lower(newname));
		WHEN 'V' THEN EXECUTE format('ALTER VIEW %I RENAME TO %I', o.name, lower(newname));
		WHEN 'P' THEN EXECUTE format('ALTER PROCEDURE %s RENAME TO %I', o.id::regprocedure, lower(newname));
		WHEN 'TR' THEN EXECUTE format('ALTER TRIGGER %I ON %s RENAME TO %I', o.name, o.parent_obj::regclass, lower(newname));
		WHEN 'D' THEN INSERT INTO sys.default_names SELECT d.adrelid, d.adnum, newname FROM pg_attrdef d WHERE d.oid = o.id
			ON CONFLICT (id, colid) DO UPDATE SET name = excluded.name;
		WHEN 'FN', 'TF' THEN EXECUTE format('ALTER FUNCTION %s RENAME TO %I', o.id::regprocedure, lower(newname));
		ELSE EXECUTE format('ALTER TABLE %s RENAME CONSTRAINT %I TO %I', o.parent_obj::regclass, o.name, lower(newname));
	END CASE;
END
$$;
