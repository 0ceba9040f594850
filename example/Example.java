// Example use of com.evrilio.Database; run as shown in README.md. Writes data/abyss.db here.
import com.evrilio.Database;
import java.util.Arrays;

public class Example {
  public static void main(String[] args) throws Exception {
    // Database.init must run before any other Database call; DatabaseTest shows calls made after
    // close throw SQLException.
    Database.init();
    try {
      Database.setSetting("guild1", "prefix", "!");
      System.out.println("prefix: " + Database.getSetting("guild1", "prefix", "?"));
      // No welcome key was set for guild1, so the third argument comes back as the fallback.
      System.out.println("missing setting: " + Database.getSetting("guild1", "welcome", "none"));

      Database.addXp("guild1", "alice", 150);
      Database.addPoints("guild1", "alice", 30);
      // This deducts more than the 30 points alice holds; DatabaseTest expects the balance to stop
      // at 0 instead of reaching -20.
      Database.addPoints("guild1", "alice", -50);
      // The user result is a four-element long array in the order the label lists.
      System.out.println("alice {xp, level, points, last_daily}: " + Arrays.toString(Database.user("guild1", "alice")));

      Database.addWarning("guild1", "bob", "mod1", "spam");
      System.out.println("bob warnings: " + Database.warningCount("guild1", "bob"));

      Database.putShopItem("guild1", "vip", 500);
      System.out.println("vip price: " + Database.shopPrice("guild1", "vip"));
      // DatabaseTest expects -1 for an unknown role, which tells callers it is not a real price.
      System.out.println("unknown role price: " + Database.shopPrice("guild1", "nope"));
    } finally {
      // Closing in finally releases the database even when a call above throws.
      Database.close();
    }
  }
}
