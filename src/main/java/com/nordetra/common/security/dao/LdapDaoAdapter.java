/*
 * Empty class with no members, and it does not implement ISecurityDao.
 */
package com.nordetra.common.security.dao;

public class LdapDaoAdapter  {
}
