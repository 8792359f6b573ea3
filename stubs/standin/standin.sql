-- Objects the driver's own SQL expects from its server, written over PostgreSQL for the stand-in
-- (BackendStandIn applies this file once to each upstream database).
-- Must stay idempotent: schema sys_catalog is rebuilt every time; objects outside it are created
-- only when missing. Names the server would show in upper case are shown in upper case.

DROP SCHEMA IF EXISTS sys_catalog CASCADE;
CREATE SCHEMA sys_catalog;

CREATE VIEW sys_catalog.sys_type AS
  SELECT t.oid, upper(t.typname)::name AS typname, t.typnamespace, t.typowner, t.typlen, t.typbyval, t.typtype,
         t.typcategory, t.typisdefined, t.typdelim, t.typrelid, t.typelem, t.typarray, t.typnotnull, t.typbasetype,
         t.typtypmod, t.typndims, t.typdefault
  FROM pg_catalog.pg_type t;

-- attseqoid: the sequence a serial or identity column owns, else 0
CREATE VIEW sys_catalog.sys_attribute AS
  SELECT a.attrelid, upper(a.attname)::name AS attname, a.atttypid, a.attlen, a.attnum, a.attndims, a.atttypmod,
         a.attnotnull, a.atthasdef, a.attidentity, a.attgenerated, a.attisdropped, a.attcollation,
         COALESCE((SELECT d.objid FROM pg_catalog.pg_depend d JOIN pg_catalog.pg_class s ON s.oid = d.objid AND s.relkind = 'S'
                   WHERE d.classid = 'pg_catalog.pg_class'::regclass AND d.refclassid = 'pg_catalog.pg_class'::regclass
                     AND d.refobjid = a.attrelid AND d.refobjsubid = a.attnum AND d.deptype IN ('a', 'i')
                   LIMIT 1), 0)::oid AS attseqoid
  FROM pg_catalog.pg_attribute a;

CREATE VIEW sys_catalog.sys_proc AS
  SELECT p.oid, upper(p.proname)::name AS proname, p.pronamespace, p.proowner, p.prolang, p.prokind AS protype,
         p.prokind, p.prosecdef, p.proisstrict, p.proretset, p.provolatile, p.pronargs, p.pronargdefaults,
         p.prorettype, p.proargtypes, p.proallargtypes, p.proargmodes, upper(p.proargnames::text)::text[] AS proargnames,
         p.prosrc
  FROM pg_catalog.pg_proc p;

CREATE VIEW sys_catalog.sys_namespace AS
  SELECT n.oid, upper(n.nspname)::name AS nspname, n.nspowner
  FROM pg_catalog.pg_namespace n;

CREATE VIEW sys_catalog.sys_class AS
  SELECT c.oid, upper(c.relname)::name AS relname, c.relnamespace, c.reltype, c.relowner, c.relkind, c.relnatts,
         c.relhasindex, c.relpersistence, c.relchecks
  FROM pg_catalog.pg_class c;

CREATE VIEW sys_catalog.sys_description AS
  SELECT d.objoid, d.classoid, d.objsubid, d.description
  FROM pg_catalog.pg_description d;

CREATE TABLE IF NOT EXISTS public.sys_component (component_name text, is_support boolean);
INSERT INTO public.sys_component
  SELECT 'CLIENT_QUERY_CACHE', true
  WHERE NOT EXISTS (SELECT 1 FROM public.sys_component WHERE component_name = 'CLIENT_QUERY_CACHE');

CREATE OR REPLACE FUNCTION public.sys_encoding_to_char(int) RETURNS name
  LANGUAGE sql AS 'SELECT pg_catalog.pg_encoding_to_char($1)';

-- BLOB and CLOB columns hold the oid of a large object
DO $$
BEGIN
  CREATE DOMAIN public.blob AS oid;
EXCEPTION WHEN duplicate_object THEN NULL;
END $$;
DO $$
BEGIN
  CREATE DOMAIN public.clob AS oid;
EXCEPTION WHEN duplicate_object THEN NULL;
END $$;

-- large objects (fast path functions: lobs helper)
-- Called by name through the fast path (Fastpath looks them up in sys_proc, schema SYS_CATALOG).
-- A BLOB and a CLOB are both a large object; the CLOB_* functions count characters of the stored
-- text in the client's encoding (CLOB_WRITE takes bytes), the BLOB_* functions count bytes.
-- Positions are 0-based; BLOB_POSITION* and CLOB_POSITION* return -1 when the pattern is not found.
CREATE FUNCTION sys_catalog."LO_OPEN"(oid, int4) RETURNS int4 LANGUAGE sql AS 'SELECT lo_open($1, $2)';
CREATE FUNCTION sys_catalog."LO_CLOSE"(int4) RETURNS int4 LANGUAGE sql AS 'SELECT lo_close($1)';
CREATE FUNCTION sys_catalog."LO_UNLINK"(oid) RETURNS int4 LANGUAGE sql AS 'SELECT lo_unlink($1)';
CREATE FUNCTION sys_catalog."BLOB_CREATE"() RETURNS oid LANGUAGE sql AS 'SELECT lo_creat(-1)';
CREATE FUNCTION sys_catalog."BLOB_READ"(int4, int4) RETURNS bytea LANGUAGE sql AS 'SELECT loread($1, $2)';
CREATE FUNCTION sys_catalog."BLOB_WRITE"(int4, bytea) RETURNS int4 LANGUAGE sql AS 'SELECT lowrite($1, $2)';
CREATE FUNCTION sys_catalog."BLOB_LSEEK"(int4, int4, int4) RETURNS int4 LANGUAGE sql AS 'SELECT lo_lseek($1, $2, $3)';
CREATE FUNCTION sys_catalog."BLOB_TELL"(int4) RETURNS int4 LANGUAGE sql AS 'SELECT lo_tell($1)';
CREATE FUNCTION sys_catalog."BLOB_TRUNCATE"(int4, int4) RETURNS int4 LANGUAGE sql AS 'SELECT lo_truncate($1, $2)';
CREATE FUNCTION sys_catalog."BLOB_LENGTH"(oid) RETURNS int4 LANGUAGE sql AS 'SELECT length(lo_get($1))';
CREATE FUNCTION sys_catalog."BLOB_DIRECTREAD"(oid, int4) RETURNS bytea LANGUAGE sql AS 'SELECT lo_get($1, 0, $2)';
-- the whole content of an open descriptor, leaving its position where it was
CREATE FUNCTION sys_catalog.lobs_data(fd int4) RETURNS bytea LANGUAGE plpgsql AS $$
DECLARE
  cur int4 := lo_tell(fd);
  len int4 := lo_lseek(fd, 0, 2);
  data bytea;
BEGIN
  PERFORM lo_lseek(fd, 0, 0);
  data := loread(fd, len);
  PERFORM lo_lseek(fd, cur, 0);
  RETURN data;
END $$;
CREATE FUNCTION sys_catalog."BLOB_POSITION"(int4, bytea, int4) RETURNS int4 LANGUAGE sql AS
  'SELECT CASE WHEN p = 0 THEN -1 ELSE p + $3 - 1 END
     FROM (SELECT position($2 IN substring(sys_catalog.lobs_data($1) FROM $3 + 1)) AS p) s';
CREATE FUNCTION sys_catalog."BLOB_POSITIONLOB"(int4, int4, int4) RETURNS int4 LANGUAGE sql AS
  'SELECT sys_catalog."BLOB_POSITION"($1, sys_catalog.lobs_data($2), $3)';
CREATE FUNCTION sys_catalog."CLOB_CREATE"() RETURNS oid LANGUAGE sql AS 'SELECT lo_creat(-1)';
-- CLOB bytes decoded in the client's encoding, and the byte length of the first n characters of them
CREATE FUNCTION sys_catalog.lobs_text(bytea) RETURNS text LANGUAGE sql AS
  'SELECT convert_from($1, pg_client_encoding())';
CREATE FUNCTION sys_catalog.lobs_chars(bytea, int4) RETURNS int4 LANGUAGE sql AS
  'SELECT octet_length(convert_to(substr(sys_catalog.lobs_text($1), 1, $2), pg_client_encoding()))';
CREATE FUNCTION sys_catalog."CLOB_READ"(int4, int4) RETURNS bytea LANGUAGE sql AS
  'SELECT loread($1, sys_catalog.lobs_chars(substring(sys_catalog.lobs_data($1) FROM lo_tell($1) + 1), $2))';
CREATE FUNCTION sys_catalog."CLOB_WRITE"(int4, bytea) RETURNS int4 LANGUAGE sql AS 'SELECT lowrite($1, $2)';
CREATE FUNCTION sys_catalog."CLOB_TELL"(int4) RETURNS int4 LANGUAGE sql AS
  'SELECT length(sys_catalog.lobs_text(substring(sys_catalog.lobs_data($1) FOR lo_tell($1))))';
CREATE FUNCTION sys_catalog."CLOB_LSEEK"(fd int4, pos int4, whence int4) RETURNS int4 LANGUAGE plpgsql AS $$
BEGIN
  pos := pos + CASE whence WHEN 1 THEN sys_catalog."CLOB_TELL"(fd)
                           WHEN 2 THEN length(sys_catalog.lobs_text(sys_catalog.lobs_data(fd))) ELSE 0 END;
  PERFORM lo_lseek(fd, sys_catalog.lobs_chars(sys_catalog.lobs_data(fd), pos), 0);
  RETURN pos;
END $$;
CREATE FUNCTION sys_catalog."CLOB_TRUNCATE"(int4, int4) RETURNS int4 LANGUAGE sql AS
  'SELECT lo_truncate($1, sys_catalog.lobs_chars(sys_catalog.lobs_data($1), $2))';
CREATE FUNCTION sys_catalog."CLOB_LENGTH"(oid) RETURNS int4 LANGUAGE sql AS 'SELECT length(sys_catalog.lobs_text(lo_get($1)))';
CREATE FUNCTION sys_catalog."CLOB_POSITION"(int4, bytea, int4) RETURNS int4 LANGUAGE sql AS
  'SELECT CASE WHEN p = 0 THEN -1 ELSE p + $3 - 1 END
     FROM (SELECT position(sys_catalog.lobs_text($2) IN substr(sys_catalog.lobs_text(sys_catalog.lobs_data($1)), $3 + 1)) AS p) s';
CREATE FUNCTION sys_catalog."CLOB_POSITIONLOB"(int4, int4, int4) RETURNS int4 LANGUAGE sql AS
  'SELECT sys_catalog."CLOB_POSITION"($1, sys_catalog.lobs_data($2), $3)';

