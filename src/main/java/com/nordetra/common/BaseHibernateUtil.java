/*
 * Gives each thread its own Hibernate session, held in a ThreadLocal, over a SessionFactory built
 * by init or, lazily, on the first getSessionFactory call. Every query and write helper takes the
 * thread's session, clears it, runs one operation and then closes and unbinds the session in a
 * finally block, so the next helper call on that thread opens a new session. Write helpers run in
 * their own transaction, roll it back on HibernateException and rethrow only after the session is
 * closed. A second ThreadLocal holds the transaction used by beginTransaction, commitTransaction
 * and rollbackTransaction.
 */
package com.nordetra.common;

import java.io.Serializable;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.DetachedCriteria;

public class BaseHibernateUtil implements Serializable {

  private static final ThreadLocal<Session> tLocalsess = new ThreadLocal<Session>();

  /**
   * Used only by beginTransaction, commitTransaction and rollbackTransaction; the write helpers
   * below begin their own transactions instead.
   */
  private static final ThreadLocal<Transaction> tLocaltx = new ThreadLocal<Transaction>();

  /**
   * Null until init runs, either called directly or from getSessionFactory on first use; a later
   * init replaces it.
   */
  private static SessionFactory sessionFactory = null;

  /**
   * A null config means the default configure() lookup; any failure while building is wrapped as
   * ExceptionInInitializerError.
   */
  public static void init(Configuration config) {
    try {
      if (config == null) {
        config = new Configuration().configure();
      }
      sessionFactory = config.buildSessionFactory();
    } catch (Throwable ex) {
      // Make sure you log the exception, as it might be swallowed
      System.err.println("Initial SessionFactory creation failed." + ex);
      // This is an Error, so callers that catch only Exception or HibernateException will not
      // catch it.
      throw new ExceptionInInitializerError(ex);
    }
  }

  public static Session currentSession() {
    Session session = tLocalsess.get();
    // Open a new Session, if this Thread has none yet
    if (session == null) {
      session = openSession();
      // Store it in the ThreadLocal variable
      tLocalsess.set(session);
    }
    return session;
  }

  public static void closeSession() {
    Session session = tLocalsess.get();
    // Unbinding before close means the thread gets a new session on its next currentSession call
    // even if close throws.
    tLocalsess.set(null);
    if (session != null && session.isOpen())
      session.close();
  }

  /**
   * A second call while a transaction is bound reuses it rather than starting another.
   */
  public static void beginTransaction() {
    Transaction tx = tLocaltx.get();
    if (tx == null) {
      tx = currentSession().beginTransaction();
      tLocaltx.set(tx);
    }
  }

  public static void commitTransaction() {
    Transaction tx = tLocaltx.get();
    if (tx != null && !tx.wasCommitted() && !tx.wasRolledBack())
      tx.commit();
    tLocaltx.set(null);
  }

  public static void rollbackTransaction() {
    Transaction tx = tLocaltx.get();
    // Unbinding first clears the thread's transaction even if rollback throws.
    tLocaltx.set(null);
    if (tx != null && !tx.wasCommitted() && !tx.wasRolledBack())
      tx.rollback();
  }

  protected static Session openSession() throws HibernateException {
    return getSessionFactory().openSession();
  }

  /**
   * Synchronized so that concurrent first calls build only one factory through this path.
   */
  protected static synchronized SessionFactory getSessionFactory() throws HibernateException {
    if (sessionFactory == null) {
      init(null);
    }
    return sessionFactory;
  }

  public static List load(String query) {
    List result = null;
    Session session = currentSession();
    try {
      // Clearing drops entities cached in the session, so results are read from the database; they
      // are detached once the finally closes the session.
      session.clear();
      result = session.createQuery(query).list();
    } finally {
      closeSession();
    }
    return result;
  }

  public static List load(Class clazz) {
    List results = null;
    Session session = currentSession();
    try {
      session.clear();
      // The entity name is the fully qualified class name, e.g. com.x.User gives "FROM
      // com.x.User".
      Query query = session.createQuery("FROM " + clazz.getName());
      results = query.list();
    } finally {
      closeSession();
    }
    return results;
  }

  public static List load(Class clazz, String order, boolean desc) {
    List results = null;
    Session session = currentSession();
    try {
      session.clear();
      // The order text is inserted as given: order "name" with desc true gives "FROM com.x.User
      // ORDER BY name DESC".
      Query query = session.createQuery("FROM " + clazz.getName()
          + " ORDER BY " + order + (desc ? " DESC" : " ASC"));
      results = query.list();
    } finally {
      closeSession();
    }
    return results;
  }

  public static List load(DetachedCriteria query) {
    List results = null;
    Session session = currentSession();
    try {
      session.clear();
      results = query.getExecutableCriteria(session).list();
    } finally {
      closeSession();
    }
    return results;
  }

  public static List load(DetachedCriteria query, int first, int count) {
    List results = null;
    Session session = currentSession();
    try {
      session.clear();
      // first is a zero-based offset: first 20 and count 10 return the 21st to 30th rows.
      results = query.getExecutableCriteria(session).setFirstResult(first)
          .setMaxResults(count).list();
    } finally {
      closeSession();
    }
    return results;
  }

  public static List loadAsSql(String sql) {
    List results = null;
    Session session = currentSession();
    try {
      session.clear();
      // A native SQL query; each row is a scalar or an Object[], depending on how many columns it
      // has.
      Query query = session.createSQLQuery(sql);
      results = query.list();
    } finally {
      closeSession();
    }
    return results;
  }

  public static Object load(Class clazz, Serializable id) {
    Session session = currentSession();
    try {
      session.clear();
      // get returns null when no row has this id; the value is computed before the finally closes
      // the session.
      return session.get(clazz, id);
    } finally {
      closeSession();
    }
  }

  /**
   * Takes the first column of the first row; an empty result or a null value gives 0.
   */
  public static long getLongCount(String sql) {
    Session session = currentSession();
    try {
      session.clear();
      org.hibernate.SQLQuery q = session.createSQLQuery(sql);
      java.util.List l = q.list();
      if (l == null || l.isEmpty()) {
        return 0;
      }
      Object o = l.get(0);
      if (o == null) {
        return 0;
      }
      // Converting through the string form accepts any numeric type that prints as whole digits;
      // text such as "3.0" throws NumberFormatException.
      return Long.parseLong(String.valueOf(o));
    } finally {
      closeSession();
    }
  }

  public static long getCountHql(String hql) {
    Session session = currentSession();
    try {
      session.clear();
      Query query = session.createQuery(hql);
      List l = query.list();
      if (l == null || l.isEmpty()) {
        return 0;
      }
      Object o = l.get(0);
      if (o == null) {
        return 0;
      }
      return Long.parseLong(String.valueOf(o));
    } finally {
      closeSession();
    }
  }

  public static long getCount(Class clazz) {
    // For example, com.x.User gives "SELECT COUNT(*) FROM com.x.User", counted by getCountHql.
    String hql = "SELECT COUNT(*) FROM " + clazz.getName();
    return getCountHql(hql);
  }

  public static void update(Object obj) {
    HibernateException ex = null;
    Session session = currentSession();
    // Only HibernateException is caught below; other exceptions still pass through the finally and
    // leave the session closed.
    Transaction tx = session.beginTransaction();
    try {
      session.clear();
      session.update(obj);
      tx.commit();
    } catch (HibernateException e) {
      tx.rollback();
      ex = e;
    } finally {
      closeSession();
    }
    // The exception is rethrown only after rollback and closeSession, so the thread's session is
    // not left bound.
    if (ex != null) {
      throw ex;
    }
  }

  public static Object save(Object obj) {
    Object id = null;
    Session session = currentSession();
    Transaction tx = session.beginTransaction();
    HibernateException ex = null;
    try {
      session.clear();
      // save returns the identifier assigned to the new entity.
      id = session.save(obj);
      tx.commit();
    } catch (HibernateException e) {
      tx.rollback();
      ex = e;
    } finally {
      closeSession();
    }
    if (ex != null) {
      throw ex;
    }
    return id;
  }

  public static Object saveOrUpdate(Object o) {
    Session session = currentSession();
    Transaction tx = session.beginTransaction();
    HibernateException ex = null;
    try {
      session.clear();
      session.saveOrUpdate(o);
      tx.commit();
      // Returns the same object it was given, now saved or updated.
      return o;
    } catch (HibernateException e) {
      tx.rollback();
      ex = e;
    } finally {
      closeSession();
    }
    if (ex != null) {
      throw ex;
    }
    return null;
  }

  public static void delete(Object o) {
    Session session = currentSession();
    Transaction tx = session.beginTransaction();
    HibernateException ex = null;
    try {
      session.clear();
      session.delete(o);
      tx.commit();
    } catch (HibernateException e) {
      tx.rollback();
      ex = e;
    } finally {
      closeSession();
    }
    if (ex != null) {
      throw ex;
    }
  }

  /**
   * Runs a bulk HQL update or delete and returns the number of rows affected; unlike the other
   * helpers it does not clear the session first.
   */
  public static int excuteHql(String hql) {
    Session session = currentSession();
    Transaction tx = session.beginTransaction();
    HibernateException ex = null;
    int count = -1;
    try {
      Query q = session.createQuery(hql);
      count = q.executeUpdate();
      tx.commit();
    } catch (HibernateException e) {
      tx.rollback();
      ex = e;
    } finally {
      closeSession();
    }
    if (ex != null) {
      throw ex;
    }
    return count;
  }
}
