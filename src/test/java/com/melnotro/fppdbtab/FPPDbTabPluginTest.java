/*
 * Integration tests for FPPDbTabPlugin. Each test fills the fpp_bots table over JDBC and writes
 * config lines after the bundled default config. It then starts the proxy on a JUnit temp folder
 * and drives it with console lines such as login, switch and fppdbtab. It checks the results in
 * players' tab lists (in TabListEntry's string form), in the captured console, and in TAB's
 * placeholder and header state. The setup empties the table and redirects both output streams into
 * one buffer before every test, and stop shuts the proxy down and restores the streams afterwards,
 * so each test sees only its own rows and output.
 */
package com.melnotro.fppdbtab;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.player.TabListEntry;
import com.velocitypowered.api.util.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

// Each test loads the plug-in through the stand-in proxy, as start.sh does, against the MariaDB of mariadb.sh.
class FPPDbTabPluginTest {

    /**
     * Fixed bot UUIDs, so expected tab lines can be written out in full.
     */
    private static final String U1 = "11111111-1111-1111-1111-111111111111";
    private static final String U2 = "22222222-2222-2222-2222-222222222222";
    /**
     * The plug-in's reply to a bare fppdbtab command; tests only check that the output contains
     * it.
     */
    private static final String USAGE = "/fppdbtab reload | /fppdbtab refresh | /fppdbtab clear";

    /**
     * A fresh plugins folder per test; the plug-in's config lands in its fppdbtab subfolder,
     * because the proxy gives each plug-in pluginsFolder/id as its data folder.
     */
    @TempDir
    Path plugins;
    private ProxyServer proxy;
    /**
     * Collects everything printed to System.out and System.err during a test, command replies
     * included.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * The original streams, put back in stop so later tests and the runner print normally.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    /**
     * An entry the plug-in did not add, used to show that refresh, clear and shutdown leave other
     * entries in place.
     */
    private final TabListEntry foreign = TabListEntry.builder()
            .profile(new GameProfile(UUID.fromString("99999999-9999-9999-9999-999999999999"), "Real", List.of())).build();

    @BeforeEach
    void captureConsoleAndEmptyTable() throws SQLException {
        // Output and error share one buffer, so console() shows both in the order they were
        // written.
        PrintStream both = new PrintStream(console, true, StandardCharsets.UTF_8);
        System.setOut(both);
        System.setErr(both);
        // Rows left by an earlier test would otherwise show up as extra tab entries.
        sql("DELETE FROM fpp_bots");
    }

    @AfterEach
    void stop() throws InterruptedException {
        // Null when start was never reached, or when the test already shut the proxy down itself
        // and cleared the field.
        if (proxy != null) {
            proxy.shutdown();
        }
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    void startWritesTheDefaultConfigAndRegistersTheCommand() throws Exception {
        // No settings, so config is not called and the file read next was written by the plug-in
        // from its bundled default.
        start();
        try (InputStream in = FPPDbTabPlugin.class.getResourceAsStream("/config.properties")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), Files.readString(plugins.resolve("fppdbtab/config.properties")));
        }
        assertTrue(console().contains("FPPDbTabPlugin enabled. Refresh interval: 5s"), console());
        assertTrue(run("fppdbtab").contains(USAGE));
    }

    @Test
    void configThatCannotLoadIsLoggedAndTheCommandIsNotRegistered() throws Exception {
        start("tab.latency=\\u00zz");
        assertTrue(console().contains("Failed to start FPPDbTabPlugin"), console());
        // The command manager answers this only when no command is registered under the alias.
        assertTrue(run("fppdbtab").contains("Unknown command."));
    }

    @Test
    void eachRowIsMirroredIntoEveryTabListAndFollowsTheTable() throws Exception {
        bot(U1, "Bot #1 (EU)", "lobby", "dGV4dHVyZQ==", "sig");
        bot(U2, "Steve", "survival", null, null);
        // list-order-start=10 numbers the rows in table order, so U1 gets order 10 and U2 gets 11.
        start("tab.display-format=[%server%] %name%", "tab.latency=42", "tab.game-mode=3", "tab.show-hat=false", "tab.list-order-start=10");
        run("login alice lobby");
        run("login bob survival");
        proxy.player("alice").getTabList().addEntry(foreign);
        // The profile name is the display name with its spaces and symbols dropped ("Bot #1 (EU)"
        // becomes "Bot1EU"). The display text is display-format with %server% and %name% filled
        // in. textures=true only for the row that has a skin.
        String first = U1 + " Bot1EU \"[lobby] Bot #1 (EU)\" latency=42 gamemode=3 listed=true order=10 hat=false textures=true";
        String second = U2 + " Steve \"[survival] Steve\" latency=42 gamemode=3 listed=true order=11 hat=false textures=false";
        await(() -> tab("bob").equals(first + "\n" + second));
        // Alice's own entry stays in her list beside the plug-in's entries, and it is not
        // replaced.
        await(() -> tab("alice").equals(foreign + "\n" + first + "\n" + second));

        // No command follows these changes, so only the timer's next refresh can rename U1 (its
        // profile name too) and drop U2.
        sql("UPDATE fpp_bots SET display_name = 'Bot 1' WHERE uuid = ?", U1);
        sql("DELETE FROM fpp_bots WHERE uuid = ?", U2);
        await(() -> tab("alice").equals(foreign + "\n" + first.replace("Bot1EU \"[lobby] Bot #1 (EU)\"", "Bot1 \"[lobby] Bot 1\"")));
    }

    @Test
    void rowRulesForUuidNameCollisionAndSkin() throws Exception {
        // A null UUID and a name with no letters or digits still give an entry, whose profile name
        // falls back to FPPBot.
        bot(null, "!!!", null, null, null);
        // A UUID that does not parse does not drop the row, and the name becomes Bot2.
        bot("not-a-uuid", "Bot 2", null, null, null);
        // With a blank display name, both the profile name and the display text become bot_ plus
        // the first ten hex digits of the UUID without dashes: 123e4567e8.
        bot("123e4567-e89b-12d3-a456-426614174000", " ", null, null, null);
        bot(U1, "Skinned", null, "dGV4dHVyZQ==", "sig");
        start();
        run("login alice lobby");
        // This row reuses alice's offline UUID and must never become an entry, since it would
        // overwrite the real player's entry.
        bot(proxy.player("alice").getUniqueId().toString(), "Imposter", null, null, null);
        run("fppdbtab refresh");
        String first = tab("alice");
        assertTrue(first.contains(" FPPBot \"!!!\" "), first);
        assertTrue(first.contains(" Bot2 \"Bot 2\" "), first);
        assertTrue(first.contains(" bot_123e4567e8 \"bot_123e4567e8\" "), first);
        // With the default config, a row gets latency 1000, game mode 1, is listed and shows its
        // hat.
        assertTrue(first.contains(U1 + " Skinned \"Skinned\" latency=1000 gamemode=1 listed=true order=5003 hat=true textures=true"), first);
        assertFalse(first.contains("Imposter"), first);

        // Even with skin_texture set to an empty string, clearing and rebuilding must give the
        // identical list, textures=true included.
        sql("UPDATE fpp_bots SET skin_texture = '' WHERE uuid = ?", U1);
        run("fppdbtab clear");
        run("fppdbtab refresh");
        assertEquals(first, tab("alice"));
        // split yields occurrences plus one pieces, so this asserts that the collision warning was
        // logged exactly once across all the refreshes.
        assertEquals(1, console().split("matches a real connected player").length - 1, console());
    }

    @Test
    void rowsOnTheViewersServerAreHiddenFromItWhenConfigured() throws Exception {
        bot(U1, "Lobby Bot", "LOBBY", null, null);
        bot(U2, "Survival Bot", "survival", null, null);
        // server_id is matched against the viewer's server ignoring case, so the LOBBY row is
        // hidden from alice on lobby.
        start("db.exclude-viewer-current-server=true");
        run("login alice lobby");
        run("login bob survival");
        await(() -> tab("alice").contains(U2) && tab("bob").contains(U1));
        assertFalse(tab("alice").contains(U1));
        assertFalse(tab("bob").contains(U2));
    }

    @Test
    void tabListsFillAfterLoginAndSwitchAndOnTheTimer() throws Exception {
        bot(U1, "Lobby Bot", "lobby", null, null);
        // A 600 s interval keeps the timer from running again, so after the sleep only the login
        // and switch handling can fill alice's list.
        start("db.exclude-viewer-current-server=true", "refresh.seconds=600");
        Thread.sleep(2500); // past the timer's first run
        run("login alice survival");
        // The list is still empty when the login command returns, and it fills only afterwards.
        assertEquals("", tab("alice"));
        await(() -> tab("alice").contains(U1));
        // Moving to lobby must hide the lobby bot, so a server switch refreshes that player's
        // list.
        run("switch alice lobby");
        await(() -> !tab("alice").contains(U1));

        // After the reload, U2 arrives with no login or command, which proves the new 1 s interval
        // took effect.
        config("refresh.seconds=1");
        run("fppdbtab reload");
        bot(U2, "Late Bot", "survival", null, null);
        await(() -> tab("alice").contains(U2));
    }

    @Test
    void shutdownRemovesOnlyThePluginsEntries() throws Exception {
        bot(U1, "Bot", "lobby", null, null);
        start();
        run("login alice lobby");
        proxy.player("alice").getTabList().addEntry(foreign);
        await(() -> tab("alice").contains(U1));
        // Shutdown must strip every plug-in entry but keep the foreign one.
        proxy.shutdown();
        assertEquals(foreign.toString(), tab("alice"));
        // Cleared so stop does not shut the proxy down a second time.
        proxy = null;
    }

    @Test
    void adminCommand() throws Exception {
        bot(U1, "Bot", "lobby", null, null);
        start("refresh.seconds=600");
        Thread.sleep(2500); // past the timer's first run
        run("login alice lobby");
        proxy.player("alice").getTabList().addEntry(foreign);
        await(() -> tab("alice").contains(U1));
        assertTrue(run("fppdbtab").contains(USAGE));
        // A player source holds no permissions, so the command is refused and alice's list is left
        // unchanged.
        assertTrue(run("as alice fppdbtab clear").contains("You do not have permission"));
        assertTrue(tab("alice").contains(U1));

        bot(U2, "New Bot", "lobby", null, null);
        // The timer is at 600 s, so the check right after shows that the refresh command adds U2
        // before it returns.
        assertTrue(run("fppdbtab refresh").contains("FPP tab entries refreshed."));
        assertTrue(tab("alice").contains(U2));
        config("refresh.seconds=600", "tab.latency=7");
        assertTrue(run("fppdbtab reload").contains("FPPDbTabPlugin reloaded and placeholder registration queued."));
        // Reload applies the new latency to existing entries before the command returns.
        assertTrue(tab("alice").contains(U2 + " NewBot \"New Bot\" latency=7"), tab("alice"));
        assertTrue(run("fppdbtab clear").contains("Managed fake tab entries cleared."));
        assertEquals(foreign.toString(), tab("alice"));
        assertTrue(run("fppdbtab what").contains("Unknown subcommand."));
    }

    @Test
    void aFailingQueryIsLoggedAndTheNextGoodRefreshWorks() throws Exception {
        bot(U1, "Bot", "lobby", null, null);
        // A missing column makes the start-up refresh fail; the error is logged and the plug-in
        // keeps running.
        start("db.query=SELECT nope FROM fpp_bots");
        assertTrue(console().contains("Failed to refresh tab entries from database"), console());
        run("login alice lobby");
        // The refresh for a logging-in player fails too, and its log names the player.
        await(() -> console().contains("Failed to refresh tab for alice"));
        // No lines, so the default query comes back.
        config();
        run("fppdbtab reload");
        // No await is needed, because reload refreshes before it returns.
        assertTrue(tab("alice").contains(U1));

        // The default config encrypts the connection: the session's cipher becomes a bot's name.
        config("db.query=SELECT NULL AS uuid, CONCAT('TLS ', VARIABLE_VALUE) AS display_name, NULL AS server_id, NULL AS skin_texture,"
                + " NULL AS skin_signature FROM information_schema.SESSION_STATUS WHERE VARIABLE_NAME = 'Ssl_cipher'");
        run("fppdbtab reload");
        // (?s) lets .* cross the line breaks between entries.
        assertTrue(tab("alice").matches("(?s).*\"TLS \\S+\".*"), tab("alice"));
    }

    @Test
    void tabPlaceholdersAreRegisteredAfterStartAndReload() throws Exception {
        bot(U1, "Bot", "lobby", null, null);
        bot(U2, "Bot", "lobby", null, null);
        start();
        run("login alice lobby");
        await(() -> console().contains("Registered TAB placeholders"));
        // 2 is the two rows; 3 is the one connected player plus both bots.
        assertEquals("2 3", TabAPI.getInstance().getPlaceholderManager().replace("%fppdbtab_total_bots% %fppdbtab_total_players%"));
        run("fppdbtab reload");
        // Three pieces means two messages: one after start and one after reload.
        await(() -> console().split("Registered TAB placeholders").length == 3);
    }

    @Test
    void headerAndFooterArePushedThroughTabOnlyWhenEnabled() throws Exception {
        bot(U1, "A", "lobby", null, null);
        bot(U2, "B", "survival", null, null);
        bot("33333333-3333-3333-3333-333333333333", "C", null, null, null);
        // The Java "\\\\n" puts \\n in the file, which reads back as a backslash and n; the
        // expected header shows the plug-in turns that into a line break.
        start("tab.header-footer.enabled=true", "tab.footer-template= ",
                "tab.header-template=Hi %player% on %server%\\\\n%fppdbtab_local_bots% here, %fppdbtab_remote_bots% away, %fppdbtab_total_bots% in all");
        run("login alice LOBBY");
        TabPlayer player = TabAPI.getInstance().getPlayer(proxy.player("alice").getUniqueId());
        // On LOBBY: 1 here is A, matched ignoring case; 2 away are B and C (C has no server); 3 in
        // all.
        String header = "Hi alice on LOBBY\n1 here, 2 away, 3 in all";
        await(() -> header.equals(player.header));
        // The footer template is blank, and the footer is then left unset.
        assertNull(player.footer);

        config("tab.header-template=changed");
        run("fppdbtab reload");
        // Right after reload the old header is still shown, so the new template is not pushed
        // during the reload command itself.
        assertEquals(header, player.header);
    }

    /**
     * Config lines are written only when given, so a plain start() leaves the plug-in to create
     * its default file.
     */
    private void start(String... settings) throws Exception {
        if (settings.length > 0) {
            config(settings);
        }
        // A new proxy on every call; loadPlugins constructs the plug-in and fires
        // ProxyInitializeEvent.
        proxy = new ProxyServer(plugins);
        proxy.loadPlugins();
    }

    // Writes the default config with the given lines after it; a later line wins.
    private void config(String... settings) throws IOException {
        Path file = plugins.resolve("fppdbtab/config.properties");
        Files.createDirectories(file.getParent());
        // The default comes from the plug-in's class-path resource, the same one the first test
        // compares against.
        try (InputStream in = FPPDbTabPlugin.class.getResourceAsStream("/config.properties")) {
            Files.writeString(file, new String(in.readAllBytes(), StandardCharsets.UTF_8) + String.join("\n", settings) + "\n");
        }
    }

    /**
     * Returns only what was printed after the buffer size was noted; output from other threads in
     * the meantime is included too.
     */
    private String run(String line) {
        int from = console.size();
        proxy.handle(line);
        return console().substring(from);
    }

    /**
     * One line per entry, in the order the entries were added.
     */
    private String tab(String player) {
        return proxy.player(player).getTabList().toString();
    }

    private String console() {
        return console.toString(StandardCharsets.UTF_8);
    }

    /**
     * Polls every 100 ms for up to 15 s; on a timeout the failure carries the whole console.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out. Console:\n" + console());
            }
        }
    }

    private static void bot(String uuid, String name, String server, String texture, String signature) throws SQLException {
        sql("INSERT INTO fpp_bots (uuid, display_name, server_id, skin_texture, skin_signature) VALUES (?, ?, ?, ?, ?)",
                uuid, name, server, texture, signature);
    }

    /**
     * Each call opens and closes its own connection in the JDBC default autocommit mode, so the
     * rows are committed before the plug-in queries them; values bind by position from 1.
     */
    private static void sql(String sql, Object... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/fpp", "fpp", "fpp");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }
}
