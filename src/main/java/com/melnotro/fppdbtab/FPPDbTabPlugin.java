/*
 * Reads bot rows from a MySQL query and mirrors each row as a fake entry in connected players'
 * Velocity tab lists, both on a repeating timer for every player and once per player after login
 * or a server switch. Settings come from a properties file copied out of the jar on first start,
 * and every lookup reads that one shared Properties object. managedEntriesByViewer remembers which
 * entries were added to each viewer, so the next pass can remove stale ones. cachedRows keeps the
 * latest result for the TAB count placeholders. TAB is reached only by reflection, for those
 * placeholders and for optional headers and footers, and an admin command reloads, refreshes or
 * clears.
 */
package com.melnotro.fppdbtab;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.player.TabList;
import com.velocitypowered.api.proxy.player.TabListEntry;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.util.GameProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

@Plugin(
        id = "fppdbtab",
        name = "FPPDbTabPlugin",
        version = "1.0.0",
        authors = {"ExampleAuthor"},
        description = "Loads FPP bots from MySQL and mirrors them into Velocity tab lists.",
        dependencies = {
                @Dependency(id = "tab", optional = true)
        }
)
public final class FPPDbTabPlugin {

    // Checked by AdminCommand.hasPermission, so a source without this node cannot run any
    // /fppdbtab subcommand.
    private static final String COMMAND_PERMISSION = "fppdbtab.admin";

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;

    // Maps a viewer's UUID to the bot UUIDs added to that viewer's tab list on the last pass. Each
    // pass compares the new set against this one to remove entries that are gone. It is written
    // from scheduled tasks and from the disconnect handler.
    private final Map<UUID, Set<UUID>> managedEntriesByViewer = new ConcurrentHashMap<>();
    // Bot UUIDs that have already logged the real-player collision warning, so each is warned
    // about once. It is never cleared, not even on reload.
    private final Set<UUID> warnedRealPlayerCollisions = ConcurrentHashMap.newKeySet();
    // Last non-blank skin seen per bot UUID, reused when a later row has a blank texture. Entries
    // are never removed.
    private final Map<UUID, SkinData> skinCache = new ConcurrentHashMap<>();
    // Set only at the end of loadConfig. Every config getter dereferences it, so a lookup before
    // the first successful load throws NullPointerException.
    private Properties config;
    private ScheduledTask refreshTask;

    // Always replaced by an immutable copy, never mutated. It is volatile because the TAB
    // placeholder suppliers read it outside the refresh task.
    private volatile List<BotRow> cachedRows = List.of();
    // Reset by the reload subcommand so registerTabPlaceholders runs its registration again.
    private volatile boolean tabPlaceholdersRegistered = false;

    @Inject
    public FPPDbTabPlugin(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // Config must load first because every later step reads it. The immediate refresh fills
        // tab lists before the timer's first run, which comes two seconds later. A failure stops
        // the remaining steps; for example, a non-numeric refresh.seconds throws in
        // startRefreshTask after the command is already registered.
        try {
            loadConfig();
            registerCommand();
            refreshAllViewersSafe();
            startRefreshTask();
            schedulePlaceholderRegistration();
            logger.info("FPPDbTabPlugin enabled. Refresh interval: {}s", getRefreshSeconds());
        } catch (Exception e) {
            logger.error("Failed to start FPPDbTabPlugin", e);
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Null when startup failed before the timer was scheduled.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        for (Player player : proxy.getAllPlayers()) {
            clearManagedEntries(player);
        }
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        refreshViewer(event.getPlayer());
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        refreshViewer(event.getPlayer());
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Only forgets the tracking set; the departed viewer's tab list is not touched.
        managedEntriesByViewer.remove(event.getPlayer().getUniqueId());
    }

    private void registerCommand() {
        CommandManager manager = proxy.getCommandManager();
        manager.register(
                manager.metaBuilder("fppdbtab").plugin(this).build(),
                new AdminCommand()
        );
    }

    private void loadConfig() throws IOException {
        Files.createDirectories(dataDirectory);
        Path configPath = dataDirectory.resolve("config.properties");
        if (Files.notExists(configPath)) {
            try (InputStream in = FPPDbTabPlugin.class.getResourceAsStream("/config.properties")) {
                if (in == null) {
                    throw new IOException("Embedded config.properties was not found.");
                }
                try (OutputStream out = Files.newOutputStream(configPath)) {
                    in.transferTo(out);
                }
            }
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(configPath)) {
            properties.load(in);
        }
        this.config = properties;
    }

    // Synchronized so startup and a reload cannot interleave the cancel-and-replace of
    // refreshTask. The interval is read at schedule time, so a reload picks up a changed
    // refresh.seconds.
    private synchronized void startRefreshTask() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        this.refreshTask = proxy.getScheduler()
                .buildTask(this, this::refreshAllViewersSafe)
                .repeat(getRefreshSeconds(), TimeUnit.SECONDS)
                .delay(2L, TimeUnit.SECONDS)
                .schedule();
    }

    // Keeps a failing query or config error from escaping the timer or the command; the error is
    // only logged.
    private void refreshAllViewersSafe() {
        try {
            refreshAllViewers();
        } catch (Exception e) {
            logger.error("Failed to refresh tab entries from database", e);
        }
    }

    // Runs one query for all viewers and updates cachedRows before applying. If fetchBots throws,
    // no viewer's tab list changes.
    private void refreshAllViewers() {
        List<BotRow> rows = fetchBots();
        this.cachedRows = List.copyOf(rows);
        for (Player viewer : proxy.getAllPlayers()) {
            applyRowsToViewer(viewer, rows);
            applyTabHeaderFooter(viewer, rows);
        }
    }

    // Deferred by one second and runs its own full query for this one viewer. It also updates
    // cachedRows, so the placeholders see that result too.
    private void refreshViewer(Player viewer) {
        proxy.getScheduler()
                .buildTask(this, () -> {
                    try {
                        // A viewer who left before this ran is skipped, so their tracking is not added back.
                        if (proxy.getPlayer(viewer.getUniqueId()).isEmpty()) {
                            return;
                        }
                        List<BotRow> rows = fetchBots();
                        this.cachedRows = List.copyOf(rows);
                        applyRowsToViewer(viewer, rows);
                        applyTabHeaderFooter(viewer, rows);
                    } catch (Exception e) {
                        logger.error("Failed to refresh tab for {}", viewer.getUsername(), e);
                    }
                })
                .delay(1L, TimeUnit.SECONDS)
                .schedule();
    }

    // Column names come from db.columns.* keys, defaulting to uuid, display_name, server_id,
    // skin_texture and skin_signature. Rows whose UUID belongs to a connected real player are
    // dropped. A blank name or skin is filled from fallbacks before the row is added.
    private List<BotRow> fetchBots() {
        List<BotRow> rows = new ArrayList<>();
        String sql = require("db.query");
        boolean excludeViewerServer = getBoolean("db.exclude-viewer-current-server", false);

        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("MySQL driver not found in plugin jar", e);
        }

        // Opens a new connection for every call, and try-with-resources closes it along with the
        // statement.
        try (Connection connection = DriverManager.getConnection(buildJdbcUrl(), require("db.username"), require("db.password"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // Uses the refresh interval but never less than five seconds: a 3 s interval gives 5,
            // a 30 s interval gives 30.
            statement.setQueryTimeout((int) Math.max(5, getRefreshSeconds()));
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // A null or malformed uuid falls back to a UUID derived from the display name,
                    // so two such rows with the same name get the same UUID.
                    UUID id = parseUuid(rs.getString(getOrDefault("db.columns.uuid", "uuid")),
                            rs.getString(getOrDefault("db.columns.display_name", "display_name")));
                    String displayName = nullableTrim(rs.getString(getOrDefault("db.columns.display_name", "display_name")));
                    String serverId = nullableTrim(rs.getString(getOrDefault("db.columns.server_id", "server_id")));
                    String skinTexture = nullableTrim(rs.getString(getOrDefault("db.columns.skin_texture", "skin_texture")));
                    String skinSignature = nullableTrim(rs.getString(getOrDefault("db.columns.skin_signature", "skin_signature")));

                    // A blank name becomes "bot_" plus the first ten hex digits of the UUID.
                    if (displayName == null || displayName.isBlank()) {
                        displayName = shortName(id);
                    }

                    // Skipping keeps a bot row from replacing or duplicating a real player's own
                    // tab entry.
                    if (proxy.getPlayer(id).isPresent()) {
                        if (warnedRealPlayerCollisions.add(id)) {
                            logger.warn("Skipping bot row with UUID {} because it matches a real connected player. Use a bot-only UUID.", id);
                        }
                        continue;
                    }

                    SkinData cachedSkin = skinCache.get(id);
                    // A blank texture borrows the cached skin if there is one. A non-blank texture
                    // refreshes the cache with the signature exactly as read, which may be null.
                    if (skinTexture == null || skinTexture.isBlank()) {
                        if (cachedSkin != null) {
                            skinTexture = cachedSkin.texture;
                            skinSignature = cachedSkin.signature;
                        }
                    } else {
                        skinCache.put(id, new SkinData(skinTexture, skinSignature));
                    }

                    // The exclude flag is read once per query, so every row in a result carries
                    // the same value.
                    rows.add(new BotRow(id, displayName, serverId, skinTexture, skinSignature, excludeViewerServer));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Database query failed. Check config.properties and db.query.", e);
        }
        return rows;
    }

    // Hides rows on the viewer's own server when the flag is set, then adds or updates one entry
    // per remaining row. List order starts at tab.list-order-start and rises by one per kept row:
    // the default start with three rows gives 5000, 5001, 5002. Tracked entries that are no longer
    // wanted are then removed.
    private void applyRowsToViewer(Player viewer, List<BotRow> allRows) {
        TabList tabList = viewer.getTabList();
        Set<UUID> desired = new HashSet<>();
        int order = getInt("tab.list-order-start", 5000);
        // The server name is empty when the viewer is not yet on a server. Lowercasing has no
        // effect on the later match, which ignores case.
        String viewerServer = viewer.getCurrentServer()
                .map(conn -> conn.getServerInfo().getName())
                .orElse("")
                .toLowerCase(Locale.ROOT);

        // Filtered rows never reach desired, so any of them shown earlier are removed by the
        // cleanup loop below.
        List<BotRow> rows = new ArrayList<>();
        for (BotRow row : allRows) {
            if (row.excludeViewerCurrentServer && row.serverId != null && row.serverId.equalsIgnoreCase(viewerServer)) {
                continue;
            }
            rows.add(row);
        }

        for (BotRow row : rows) {
            desired.add(row.id);
            Optional<TabListEntry> existing = tabList.getEntry(row.id);
            GameProfile profile = buildProfile(row);
            Component display = buildDisplayName(row);
            int latency = getInt("tab.latency", 1000);
            int gameMode = getInt("tab.game-mode", 1);
            // A changed name or skin needs a new entry, so the old one is removed and added again.
            if (existing.isPresent() && !existing.get().getProfile().equals(profile)) {
                tabList.removeEntry(row.id);
                existing = Optional.empty();
            }

            // Same profile, so the entry is updated in place instead of rebuilt.
            if (existing.isPresent()) {
                TabListEntry entry = existing.get();
                entry.setDisplayName(display);
                entry.setLatency(latency);
                entry.setGameMode(gameMode);
                entry.setListed(true);
                // Any Throwable from setting the order, including a linkage error, is swallowed so
                // the rest of the entry still goes out.
                try {
                    entry.setListOrder(order);
                } catch (Throwable ignored) {
                }
                entry.setShowHat(getBoolean("tab.show-hat", true));
            } else {
                TabListEntry.Builder builder = TabListEntry.builder()
                        .tabList(tabList)
                        .profile(profile)
                        .displayName(display)
                        .latency(latency)
                        .gameMode(gameMode)
                        .listed(true)
                        .showHat(getBoolean("tab.show-hat", true));
                try {
                    builder.listOrder(order);
                } catch (Throwable ignored) {
                }
                tabList.addEntry(builder.build());
            }
            order++;
        }

        // An empty set on a viewer's first pass, so nothing is removed then.
        Set<UUID> previouslyManaged = managedEntriesByViewer.getOrDefault(viewer.getUniqueId(), Set.of());
        for (UUID oldId : previouslyManaged) {
            if (!desired.contains(oldId)) {
                tabList.removeEntry(oldId);
            }
        }
        // Replaces the tracked set, so it always matches what this pass put in the list.
        managedEntriesByViewer.put(viewer.getUniqueId(), desired);
    }

    // Tracking is removed before the entries, so a viewer with nothing tracked returns without
    // touching the tab list.
    private void clearManagedEntries(Player viewer) {
        Set<UUID> managed = managedEntriesByViewer.remove(viewer.getUniqueId());
        if (managed == null || managed.isEmpty()) {
            return;
        }
        TabList tabList = viewer.getTabList();
        for (UUID uuid : managed) {
            tabList.removeEntry(uuid);
        }
    }

    // The three-second delay gives TAB time to start; registration retries itself if TAB is still
    // not ready.
    private void schedulePlaceholderRegistration() {
        proxy.getScheduler().buildTask(this, this::registerTabPlaceholders).delay(3L, TimeUnit.SECONDS).schedule();
    }

    // TAB is an optional dependency, so its API is accessed reflectively.
    private void registerTabPlaceholders() {
        // Guards against registering twice, since startup and reload both queue this method.
        if (tabPlaceholdersRegistered) {
            return;
        }
        try {
            Class<?> tabApiClass = Class.forName("me.neznamy.tab.api.TabAPI");
            Object tabApi = tabApiClass.getMethod("getInstance").invoke(null);
            if (tabApi == null) {
                return;
            }

            Object placeholderManager = tabApiClass.getMethod("getPlaceholderManager").invoke(tabApi);
            if (placeholderManager == null) {
                return;
            }

            // Both suppliers read cachedRows when called, so the values follow later refreshes.
            // With 12 players online and 30 rows, total players is "42".
            Supplier<String> totalBotsSupplier = () -> Integer.toString(this.cachedRows.size());
            Supplier<String> totalPlayersSupplier = () -> Integer.toString(this.proxy.getPlayerCount() + this.cachedRows.size());

            placeholderManager.getClass()
                    .getMethod("registerServerPlaceholder", String.class, int.class, Supplier.class)
                    .invoke(placeholderManager, "%fppdbtab_total_bots%", 1000, totalBotsSupplier);

            placeholderManager.getClass()
                    .getMethod("registerServerPlaceholder", String.class, int.class, Supplier.class)
                    .invoke(placeholderManager, "%fppdbtab_total_players%", 1000, totalPlayersSupplier);

            this.tabPlaceholdersRegistered = true;
            logger.info("Registered TAB placeholders %fppdbtab_total_bots% and %fppdbtab_total_players%.");
        } catch (ClassNotFoundException ignored) {
        } catch (InvocationTargetException e) {
            // A wrapped IllegalStateException is taken to mean TAB is not ready, and registration
            // is retried every three seconds with no limit. Other causes are only logged.
            Throwable cause = e.getCause();
            if (cause instanceof IllegalStateException) {
                logger.warn("TAB API not ready yet, retrying placeholder registration in 3 seconds...");
                proxy.getScheduler().buildTask(this, this::registerTabPlaceholders).delay(3L, TimeUnit.SECONDS).schedule();
                return;
            }
            logger.error("Failed to register TAB placeholders", e);
        } catch (Exception e) {
            logger.error("Failed to register TAB placeholders", e);
        }
    }

    // Runs only when tab.header-footer.enabled is true. It counts the unfiltered rows, so bots
    // hidden from this viewer still count. A row whose server matches the viewer's server counts
    // as local, and everything else, including a null server, counts as remote: four rows with one
    // match and one null give local 1, remote 3.
    private void applyTabHeaderFooter(Player viewer, List<BotRow> allRows) {
        if (!getBoolean("tab.header-footer.enabled", false)) {
            return;
        }
        String viewerServer = viewer.getCurrentServer().map(conn -> conn.getServerInfo().getName()).orElse("");
        int localBots = 0;
        int remoteBots = 0;
        for (BotRow row : allRows) {
            if (row.serverId != null && row.serverId.equalsIgnoreCase(viewerServer)) {
                localBots++;
            } else {
                remoteBots++;
            }
        }
        int totalBots = localBots + remoteBots;
        String header = renderTemplate(getOrDefault("tab.header-template", ""), viewer, localBots, remoteBots, totalBots);
        String footer = renderTemplate(getOrDefault("tab.footer-template", ""), viewer, localBots, remoteBots, totalBots);

        // Returns quietly if TAB is missing or any lookup yields null. Blank rendered templates
        // are passed to TAB as null.
        try {
            Class<?> tabApiClass = Class.forName("me.neznamy.tab.api.TabAPI");
            Object tabApi = tabApiClass.getMethod("getInstance").invoke(null);
            if (tabApi == null) {
                return;
            }
            // A viewer that TAB does not yet know returns null here, and that pass is skipped.
            Object tabPlayer = tabApiClass.getMethod("getPlayer", UUID.class).invoke(tabApi, viewer.getUniqueId());
            if (tabPlayer == null) {
                return;
            }
            Object manager = tabApiClass.getMethod("getHeaderFooterManager").invoke(tabApi);
            if (manager == null) {
                return;
            }
            Class<?> tabPlayerClass = Class.forName("me.neznamy.tab.api.TabPlayer");
            manager.getClass()
                    .getMethod("setHeaderAndFooter", tabPlayerClass, String.class, String.class)
                    .invoke(manager, tabPlayer, emptyToNull(header), emptyToNull(footer));
        } catch (ClassNotFoundException ignored) {
        } catch (Exception e) {
            logger.error("Failed to push TAB header/footer through TAB API", e);
        }
    }

    // A literal backslash followed by n left in the property value becomes a line break. Each
    // placeholder is then replaced with the viewer's own name and server and the three counts.
    private String renderTemplate(String input, Player viewer, int localBots, int remoteBots, int totalBots) {
        return input
                .replace("\\n", "\n")
                .replace("%player%", viewer.getUsername())
                .replace("%server%", viewer.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(""))
                .replace("%fppdbtab_local_bots%", Integer.toString(localBots))
                .replace("%fppdbtab_remote_bots%", Integer.toString(remoteBots))
                .replace("%fppdbtab_total_bots%", Integer.toString(totalBots));
    }

    private String emptyToNull(String input) {
        return input == null || input.isBlank() ? null : input;
    }

    // The profile name is the sanitised display name. A texture without a signature gets an
    // empty-string signature, and a blank texture adds no property.
    private GameProfile buildProfile(BotRow row) {
        GameProfile profile = new GameProfile(row.id, safeGameProfileName(row.displayName), List.of());
        if (row.skinTexture != null && !row.skinTexture.isBlank()) {
            String signature = row.skinSignature == null || row.skinSignature.isBlank() ? "" : row.skinSignature;
            GameProfile.Property textures = new GameProfile.Property("textures", row.skinTexture, signature);
            profile = profile.addProperty(textures);
        }
        return profile;
    }

    // Component.text renders the string literally, so formatting codes in the format or name are
    // not parsed.
    private Component buildDisplayName(BotRow row) {
        String format = getOrDefault("tab.display-format", "%name%");
        String rendered = format
                .replace("%name%", row.displayName)
                .replace("%server%", row.serverId == null ? "" : row.serverId);
        return Component.text(rendered);
    }

    // The single db.use-ssl flag drives both useSSL and requireSSL.
    private String buildJdbcUrl() {
        String host = require("db.host");
        String port = require("db.port");
        String database = require("db.database");
        boolean ssl = getBoolean("db.use-ssl", true);
        return "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + ssl
                + "&requireSSL=" + ssl
                + "&allowPublicKeyRetrieval=false"
                + "&serverTimezone=UTC";
    }

    // With no valid UUID and name "Steve", the result is the name-based UUID of the bytes of
    // "fppdbtab:Steve"; a null name uses "fppdbtab:bot". getBytes uses the platform default
    // charset.
    private UUID parseUuid(String raw, String displayNameFallback) {
        if (raw != null) {
            try {
                return UUID.fromString(raw);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return UUID.nameUUIDFromBytes(("fppdbtab:" + Objects.toString(displayNameFallback, "bot")).getBytes());
    }

    // The dashless UUID is always 32 characters, so this always keeps ten, for example
    // "bot_1a2b3c4d5e".
    private String shortName(UUID uuid) {
        String raw = uuid.toString().replace("-", "");
        return "bot_" + raw.substring(0, Math.min(10, raw.length()));
    }

    // Keeps only ASCII letters, digits and underscores, cut to the 16-character profile-name
    // limit: "§aBot-Alpha 01" becomes "aBotAlpha01". If nothing is left, "FPPBot" is used.
    private String safeGameProfileName(String displayName) {
        String stripped = displayName.replaceAll("[^A-Za-z0-9_]", "");
        if (stripped.isBlank()) {
            return "FPPBot";
        }
        return stripped.substring(0, Math.min(16, stripped.length()));
    }

    // Values below one become one. A non-numeric value throws NumberFormatException instead of
    // falling back.
    private long getRefreshSeconds() {
        return Math.max(1L, Long.parseLong(getOrDefault("refresh.seconds", "5")));
    }

    // Any value other than "true" in any case reads as false.
    private boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getOrDefault(key, Boolean.toString(defaultValue)));
    }

    private int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getOrDefault(key, Integer.toString(defaultValue)));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    // A key that is present but empty returns "" rather than the default.
    private String getOrDefault(String key, String defaultValue) {
        return config.getProperty(key, defaultValue).trim();
    }

    // A blank value is treated the same as a missing key.
    private String require(String key) {
        String value = config.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Missing required config key: " + key);
        }
        return value.trim();
    }

    private String nullableTrim(String value) {
        return value == null ? null : value.trim();
    }

    private record SkinData(String texture, String signature) {
    }

    private record BotRow(UUID id, String displayName, String serverId, String skinTexture, String skinSignature, boolean excludeViewerCurrentServer) {
    }

    private final class AdminCommand implements SimpleCommand {

        @Override
        public boolean hasPermission(Invocation invocation) {
            return invocation.source().hasPermission(COMMAND_PERMISSION);
        }

        @Override
        public void execute(Invocation invocation) {
            String[] args = invocation.arguments();
            if (args.length == 0) {
                invocation.source().sendMessage(Component.text("/fppdbtab reload | /fppdbtab refresh | /fppdbtab clear"));
                return;
            }

            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "reload" -> {
                    try {
                        // If loadConfig throws, the old config stays in place, because config is
                        // assigned only after a full load. After that, the timer restarts with the
                        // new interval and the refresh applies the new settings at once.
                        loadConfig();
                        tabPlaceholdersRegistered = false;
                        startRefreshTask();
                        schedulePlaceholderRegistration();
                        refreshAllViewersSafe();
                        invocation.source().sendMessage(Component.text("FPPDbTabPlugin reloaded and placeholder registration queued."));
                    } catch (Exception e) {
                        invocation.source().sendMessage(Component.text("Reload failed: " + e.getMessage()));
                        logger.error("Reload failed", e);
                    }
                }
                case "refresh" -> {
                    // The confirmation is sent even when the refresh failed, because errors go
                    // only to the log.
                    refreshAllViewersSafe();
                    invocation.source().sendMessage(Component.text("FPP tab entries refreshed."));
                }
                case "clear" -> {
                    // Removed entries come back on the next scheduled refresh, since the timer
                    // keeps running.
                    for (Player player : proxy.getAllPlayers()) {
                        clearManagedEntries(player);
                    }
                    invocation.source().sendMessage(Component.text("Managed fake tab entries cleared."));
                }
                default -> invocation.source().sendMessage(Component.text("Unknown subcommand."));
            }
        }
    }
}
