-- The tables the data code reads and writes (PostgreSQL with hstore).
CREATE EXTENSION IF NOT EXISTS hstore;

-- Reference data: one table for each name in meta.api.sdk.References.
CREATE TABLE IF NOT EXISTS ref_datatype (id UUID PRIMARY KEY, name TEXT NOT NULL, description TEXT, org_id UUID NOT NULL, owner HSTORE NOT NULL);
CREATE TABLE IF NOT EXISTS ref_requirement_type (id UUID PRIMARY KEY, name TEXT NOT NULL, description TEXT, org_id UUID NOT NULL, owner HSTORE NOT NULL);
CREATE TABLE IF NOT EXISTS ref_visibility_type (id UUID PRIMARY KEY, name TEXT NOT NULL, description TEXT, org_id UUID NOT NULL, owner HSTORE NOT NULL);
CREATE TABLE IF NOT EXISTS ref_resource_state (id UUID PRIMARY KEY, name TEXT NOT NULL, description TEXT, org_id UUID NOT NULL, owner HSTORE NOT NULL);
CREATE TABLE IF NOT EXISTS ref_node_type (id UUID PRIMARY KEY, name TEXT NOT NULL, description TEXT, org_id UUID NOT NULL, owner HSTORE NOT NULL);
CREATE TABLE IF NOT EXISTS ref_environment_type (id UUID PRIMARY KEY, name TEXT NOT NULL, description TEXT, org_id UUID NOT NULL, owner HSTORE NOT NULL);
CREATE TABLE IF NOT EXISTS ref_task_status_type (id UUID PRIMARY KEY, name TEXT NOT NULL, description TEXT, org_id UUID NOT NULL, owner HSTORE NOT NULL);
CREATE TABLE IF NOT EXISTS ref_resource_type (id UUID PRIMARY KEY, name TEXT NOT NULL, description TEXT, org_id UUID NOT NULL, owner HSTORE NOT NULL);

CREATE TABLE IF NOT EXISTS service_task (
  id UUID PRIMARY KEY,
  org_id UUID NOT NULL,
  owner_id UUID NOT NULL,
  name TEXT NOT NULL,
  description TEXT,
  created TIMESTAMP NOT NULL,
  service_id UUID NOT NULL,
  status_id UUID NOT NULL,
  detail TEXT,
  properties HSTORE
);
