/*
 * Stores per-guild settings, user progress (xp, level, points, last daily claim), warnings and
 * shop prices in a SQLite file under the data directory, behind static methods. init must run
 * first to open the one shared connection and create any missing tables; close releases it. Every
 * method is synchronized on the class, so calls from many threads run one at a time over that
 * single connection. User rows are created on demand, so reads and increments never miss a row.
 */
package com.evrilio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class Database {
  /**
   * Null until init runs, so calling any query method before init fails; close is the only member
   * that checks for null.
   */
  private static Connection connection;
  private Database() {}

  /**
   * Creates the data directory first, since SQLite will not create missing parent folders for the
   * database file. The CREATE TABLE IF NOT EXISTS statements keep the schema and leave existing
   * rows alone, so calling this again on an existing database is harmless.
   */
  public static synchronized void init() throws Exception {
    Files.createDirectories(Path.of("data"));
    connection = DriverManager.getConnection("jdbc:sqlite:data/abyss.db");
    try (Statement s = connection.createStatement()) {
      s.executeUpdate("PRAGMA journal_mode=WAL");
      s.executeUpdate("PRAGMA foreign_keys=ON");
      s.executeUpdate("CREATE TABLE IF NOT EXISTS settings(guild_id TEXT NOT NULL,key TEXT NOT NULL,value TEXT NOT NULL,PRIMARY KEY(guild_id,key))");
      s.executeUpdate("CREATE TABLE IF NOT EXISTS users(guild_id TEXT NOT NULL,user_id TEXT NOT NULL,xp INTEGER NOT NULL DEFAULT 0,level INTEGER NOT NULL DEFAULT 0,points INTEGER NOT NULL DEFAULT 0,last_daily INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(guild_id,user_id))");
      s.executeUpdate("CREATE TABLE IF NOT EXISTS warnings(id INTEGER PRIMARY KEY AUTOINCREMENT,guild_id TEXT NOT NULL,user_id TEXT NOT NULL,moderator_id TEXT NOT NULL,reason TEXT NOT NULL,created_at INTEGER NOT NULL)");
      s.executeUpdate("CREATE TABLE IF NOT EXISTS shop(guild_id TEXT NOT NULL,role_id TEXT NOT NULL,price INTEGER NOT NULL,PRIMARY KEY(guild_id,role_id))");
      s.executeUpdate("CREATE TABLE IF NOT EXISTS self_roles(guild_id TEXT NOT NULL,role_id TEXT NOT NULL,label TEXT NOT NULL,emoji TEXT DEFAULT '',PRIMARY KEY(guild_id,role_id))");
      s.executeUpdate("CREATE TABLE IF NOT EXISTS tickets(channel_id TEXT PRIMARY KEY,guild_id TEXT NOT NULL,owner_id TEXT NOT NULL,opened_at INTEGER NOT NULL)");
      s.executeUpdate("CREATE TABLE IF NOT EXISTS whitelist(guild_id TEXT NOT NULL,user_id TEXT NOT NULL,PRIMARY KEY(guild_id,user_id))");
    }
  }

  /**
   * Returns the fallback when the guild has no row for that key.
   */
  public static synchronized String getSetting(String guild,String key,String fallback) throws SQLException {
    try(PreparedStatement p=connection.prepareStatement("SELECT value FROM settings WHERE guild_id=? AND key=?")){p.setString(1,guild);p.setString(2,key);try(ResultSet r=p.executeQuery()){return r.next()?r.getString(1):fallback;}}
  }
  /**
   * Upserts on the (guild_id, key) primary key, so a second call replaces the value instead of
   * failing on the duplicate key.
   */
  public static synchronized void setSetting(String guild,String key,String value) throws SQLException {
    try(PreparedStatement p=connection.prepareStatement("INSERT INTO settings(guild_id,key,value) VALUES(?,?,?) ON CONFLICT(guild_id,key) DO UPDATE SET value=excluded.value")){p.setString(1,guild);p.setString(2,key);p.setString(3,value);p.executeUpdate();}
  }

  /**
   * INSERT OR IGNORE leaves an existing row untouched, so this can run before every read or
   * update; a new row starts with every counter at zero.
   */
  public static synchronized void ensureUser(String guild,String user) throws SQLException { try(PreparedStatement p=connection.prepareStatement("INSERT OR IGNORE INTO users(guild_id,user_id) VALUES(?,?)")){p.setString(1,guild);p.setString(2,user);p.executeUpdate();} }
  // Returns {xp, level, points, last_daily}
  public static synchronized long[] user(String guild,String user) throws SQLException {
    // Because ensureUser runs first, r.next() always finds a row and a user who has never been
    // seen reads as all zeros.
    ensureUser(guild,user);try(PreparedStatement p=connection.prepareStatement("SELECT xp,level,points,last_daily FROM users WHERE guild_id=? AND user_id=?")){p.setString(1,guild);p.setString(2,user);try(ResultSet r=p.executeQuery()){r.next();return new long[]{r.getLong(1),r.getLong(2),r.getLong(3),r.getLong(4)};}}
  }
  /**
   * MAX clamps the balance at zero, for example 30 points plus -50 stores 0, so negative amounts
   * can deduct without going below zero.
   */
  public static synchronized void addPoints(String guild,String user,long amount) throws SQLException { ensureUser(guild,user);try(PreparedStatement p=connection.prepareStatement("UPDATE users SET points=MAX(0,points+?) WHERE guild_id=? AND user_id=?")){p.setLong(1,amount);p.setString(2,guild);p.setString(3,user);p.executeUpdate();} }
  /**
   * SQLite evaluates SET expressions against the old row, so level is computed from xp plus the
   * amount, bound twice: xp 180 plus 30 gives xp 210 and level 2.
   */
  public static synchronized void addXp(String guild,String user,long amount) throws SQLException { ensureUser(guild,user);try(PreparedStatement p=connection.prepareStatement("UPDATE users SET xp=xp+?,level=CAST((xp+?)/100 AS INTEGER) WHERE guild_id=? AND user_id=?")){p.setLong(1,amount);p.setLong(2,amount);p.setString(3,guild);p.setString(4,user);p.executeUpdate();} }

  /**
   * created_at is stored in whole seconds since the epoch, not milliseconds.
   */
  public static synchronized void addWarning(String guild,String user,String mod,String reason) throws SQLException { try(PreparedStatement p=connection.prepareStatement("INSERT INTO warnings(guild_id,user_id,moderator_id,reason,created_at) VALUES(?,?,?,?,?)")){p.setString(1,guild);p.setString(2,user);p.setString(3,mod);p.setString(4,reason);p.setLong(5,System.currentTimeMillis()/1000);p.executeUpdate();} }
  /**
   * COUNT always yields exactly one row, so this returns 0 for a user with no warnings.
   */
  public static synchronized int warningCount(String guild,String user) throws SQLException { try(PreparedStatement p=connection.prepareStatement("SELECT COUNT(*) FROM warnings WHERE guild_id=? AND user_id=?")){p.setString(1,guild);p.setString(2,user);try(ResultSet r=p.executeQuery()){r.next();return r.getInt(1);}} }

  /**
   * Re-adding a role only changes its price.
   */
  public static synchronized void putShopItem(String guild,String role,long price) throws SQLException { try(PreparedStatement p=connection.prepareStatement("INSERT INTO shop(guild_id,role_id,price) VALUES(?,?,?) ON CONFLICT(guild_id,role_id) DO UPDATE SET price=excluded.price")){p.setString(1,guild);p.setString(2,role);p.setLong(3,price);p.executeUpdate();} }
  // -1 when the role is not in the shop
  public static synchronized long shopPrice(String guild,String role) throws SQLException { try(PreparedStatement p=connection.prepareStatement("SELECT price FROM shop WHERE guild_id=? AND role_id=?")){p.setString(1,guild);p.setString(2,role);try(ResultSet r=p.executeQuery()){return r.next()?r.getLong(1):-1;}} }

  /**
   * Errors while closing are swallowed, and the null check lets this run even if init never did.
   */
  public static synchronized void close() { try { if (connection != null) connection.close(); } catch (Exception ignored) {} }
}
