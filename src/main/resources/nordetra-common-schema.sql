-- Tables of nordetra-common's security and webframe DAOs (MariaDB / MySQL).
CREATE TABLE IF NOT EXISTS security_unit (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  sid VARCHAR(64),
  name VARCHAR(255),
  description VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS security_role (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  description VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS security_user (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(64),
  password VARCHAR(64),
  roles VARCHAR(255),
  property INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS security_ru (
  role_id INT NOT NULL,
  unit_id INT NOT NULL,
  permission INT NOT NULL DEFAULT 0,
  PRIMARY KEY (role_id, unit_id)
);
CREATE TABLE IF NOT EXISTS sys_menu (
  id INT NOT NULL PRIMARY KEY,
  parent INT NULL,
  name VARCHAR(255),
  mrl VARCHAR(255),
  param VARCHAR(255),
  disporder INT NOT NULL DEFAULT 0,
  runorder INT NOT NULL DEFAULT 0,
  security_units VARCHAR(255),
  description VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS sys_config (
  security_user_id INT NOT NULL,
  `key` VARCHAR(128) NOT NULL,
  `value` TEXT,
  PRIMARY KEY (security_user_id, `key`)
);
CREATE TABLE IF NOT EXISTS sys_log (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(64),
  ip VARCHAR(64),
  ts BIGINT,
  description TEXT,
  param TEXT,
  type INT
);
