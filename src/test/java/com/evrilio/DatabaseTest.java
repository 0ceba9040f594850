/*
 * Exercises the static Database API against the SQLite file data/abyss.db, opening it before each
 * test and closing it after. Each test works under a random guild id, so rows left by earlier runs
 * or other tests do not match. Two tests also open their own JDBC connection to check the schema,
 * the WAL journal mode and raw warning rows directly. The assertions pin down fallbacks,
 * replace-on-write behaviour, the zero floor on points and the -1 price for missing shop items.
 */
package com.evrilio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseTest {
  // A fresh guild per test, so no test reads another's rows.
  private final String guild = UUID.randomUUID().toString();

  @BeforeEach
  void open() throws Exception { Database.init(); }

  @AfterEach
  void shut() { Database.close(); }

  @Test
  void initCreatesWalDatabaseWithAllTablesAndKeepsRowsOnReopen() throws Exception {
    assertTrue(Files.isRegularFile(Path.of("data", "abyss.db")));
    List<String> tables = new ArrayList<>();
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:data/abyss.db");
        Statement s = c.createStatement()) {
      // The journal mode is read over a second connection, so it checks the mode stored in the
      // file and not just one session's setting.
      try (ResultSet r = s.executeQuery("PRAGMA journal_mode")) { r.next(); assertEquals("wal", r.getString(1)); }
      try (ResultSet r = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table'")) {
        while (r.next()) tables.add(r.getString(1));
      }
    }
    // containsAll lets extra tables pass, and the found list is printed if the check fails.
    assertTrue(tables.containsAll(List.of("settings", "users", "warnings", "shop", "self_roles", "tickets", "whitelist")), tables.toString());

    Database.setSetting(guild, "prefix", "!");
    Database.addPoints(guild, "u", 5);
    Database.close();
    // The second close must not throw, and after closing, calls fail with SQLException instead of
    // reopening on their own.
    Database.close();
    assertThrows(SQLException.class, () -> Database.getSetting(guild, "prefix", "?"));
    // After reopening, the rows written before close must still be there, so they were saved to
    // the file.
    Database.init();
    assertEquals("!", Database.getSetting(guild, "prefix", "?"));
    // Index 2 is points, in the same {xp, level, points, last_daily} order Example prints.
    assertEquals(5, Database.user(guild, "u")[2]);
  }

  @Test
  void settingsReplaceOnSecondSetAndFallBackPerGuild() throws Exception {
    assertEquals("def", Database.getSetting(guild, "prefix", "def"));
    Database.setSetting(guild, "prefix", "!");
    Database.setSetting(guild, "prefix", "?");
    assertEquals("?", Database.getSetting(guild, "prefix", "def"));
    // Adding x makes a different guild id with no row, so it gets the default.
    assertEquals("def", Database.getSetting(guild + "x", "prefix", "def"));
  }

  @Test
  void newUserReadsAllZerosAndEnsureUserKeepsExistingRow() throws Exception {
    // An unknown user reads as all zeros, not as null or an error.
    assertArrayEquals(new long[] {0, 0, 0, 0}, Database.user(guild, "new"));
    Database.addPoints(guild, "u", 40);
    // ensureUser on an existing row must keep its 40 points.
    Database.ensureUser(guild, "u");
    assertArrayEquals(new long[] {0, 0, 40, 0}, Database.user(guild, "u"));
  }

  @Test
  void addPointsAddsAndClampsDeductionAtZero() throws Exception {
    Database.addPoints(guild, "u", 30);
    Database.addPoints(guild, "u", -10);
    assertEquals(20, Database.user(guild, "u")[2]);
    Database.addPoints(guild, "u", -50);
    // 20 - 50 would be -30, but the balance is expected to stop at 0.
    assertEquals(0, Database.user(guild, "u")[2]);
  }

  @Test
  void addXpSetsLevelFromNewTotal() throws Exception {
    Database.addXp(guild, "u", 180);
    // The level must follow the running total of 210 xp, not the 30 just added, and the test
    // expects level 2 for that total.
    Database.addXp(guild, "u", 30);
    long[] u = Database.user(guild, "u");
    assertEquals(210, u[0]);
    assertEquals(2, u[1]);
  }

  @Test
  void warningsAreRecordedInSecondsAndCountedPerUser() throws Exception {
    // Times are compared in whole seconds, so created_at must fall between the second before the
    // inserts and the second of the read.
    long before = System.currentTimeMillis() / 1000;
    Database.addWarning(guild, "u", "mod", "spam");
    Database.addWarning(guild, "u", "mod", "flood");
    assertEquals(2, Database.warningCount(guild, "u"));
    assertEquals(0, Database.warningCount(guild, "other"));
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:data/abyss.db");
        PreparedStatement p = c.prepareStatement("SELECT user_id,moderator_id,reason,created_at FROM warnings WHERE guild_id=? ORDER BY id")) {
      p.setString(1, guild);
      ResultSet r = p.executeQuery();
      r.next();
      assertEquals("u", r.getString(1));
      assertEquals("mod", r.getString(2));
      assertEquals("spam", r.getString(3));
      long at = r.getLong(4);
      assertTrue(at >= before && at <= System.currentTimeMillis() / 1000, "created_at " + at);
    }
  }

  @Test
  void shopPriceIsReplacedOnReAddAndMinusOneWhenMissing() throws Exception {
    // A shop item that was never added reads as -1.
    assertEquals(-1, Database.shopPrice(guild, "role"));
    Database.putShopItem(guild, "role", 100);
    // Adding the same role again replaces the row, so the later price 250 is returned.
    Database.putShopItem(guild, "role", 250);
    assertEquals(250, Database.shopPrice(guild, "role"));
  }
}
