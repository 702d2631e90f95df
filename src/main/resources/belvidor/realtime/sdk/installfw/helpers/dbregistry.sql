-- Database registry tables, created in the target database when DBReg_Object_Defns is absent.
-- A revision is one install of an application instance at a version; its objects name the SQL
-- steps that undo (rollback) or remove (uninstall) each change. States of a revision: INSTALLING,
-- INSTALLED, ROLLING_BACK, ROLLED_BACK, UNINSTALLED; of an object: INSTALLED, ROLLED_BACK,
-- UNINSTALLED. A step is a list of statements, each stored in fragments of up to 2000 characters.
CREATE TABLE DBReg_Revisions (
	revision_id INTEGER NOT NULL PRIMARY KEY,
	application_name VARCHAR(128) NOT NULL,
	instance_name VARCHAR(128) NOT NULL,
	version VARCHAR(64) NOT NULL,
	state VARCHAR(16) NOT NULL
);
CREATE TABLE DBReg_Object_Defns (
	object_id INTEGER NOT NULL PRIMARY KEY,
	revision_id INTEGER,
	object_type VARCHAR(64) NOT NULL,
	description VARCHAR(1024) NOT NULL,
	install_mode VARCHAR(16) NOT NULL,
	rollback_step INTEGER,
	uninstall_step INTEGER,
	state VARCHAR(16) NOT NULL
);
CREATE TABLE DBReg_SQL_Statements (
	step_num INTEGER NOT NULL,
	stmt_num INTEGER NOT NULL,
	PRIMARY KEY (step_num, stmt_num)
);
CREATE TABLE DBReg_SQL_Fragments (
	step_num INTEGER NOT NULL,
	stmt_num INTEGER NOT NULL,
	fragment_num INTEGER NOT NULL,
	fragment VARCHAR(2000) NOT NULL,
	PRIMARY KEY (step_num, stmt_num, fragment_num)
);
