// Stand-in for the Velocity proxy, not the real one: it loads the plug-ins that velocity-plugin.json
// names on the class path, fires their events, runs their tasks, holds the connected players and
// takes console lines.
package com.velocitypowered.api.proxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class here, whereas Velocity's ProxyServer is an interface; loadPlugins, handle, player and
 * main exist only in this stub.
 */
public class ProxyServer {

    private static final Logger LOGGER = LoggerFactory.getLogger("proxy");
    private static final String USAGE =
            "login NAME SERVER | switch NAME SERVER | quit NAME | tab NAME | as NAME COMMAND | COMMAND | end";

    private final Path pluginsFolder;
    private final CommandManager commandManager = new CommandManager();
    private final Scheduler scheduler = new Scheduler();
    private final CommandSource console = new CommandSource(true);
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<Object> plugins = new ArrayList<>();

    public ProxyServer(Path pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public static void main(String[] args) throws Exception {
        ProxyServer proxy = new ProxyServer(Path.of("plugins"));
        proxy.loadPlugins();
        System.out.println("Console: " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("end"); line = in.readLine()) {
            try {
                proxy.handle(line);
            } catch (RuntimeException e) {
                System.out.println(e.getMessage() + ". Console: " + USAGE);
            }
        }
        proxy.shutdown();
    }

    // Creates each plug-in through Guice, as Velocity does, then fires ProxyInitializeEvent.
    public void loadPlugins() throws IOException, ClassNotFoundException {
        // Plug-ins come from every velocity-plugin.json on the class path, in class-path order,
        // with dependencies ignored; Velocity loads jars from its plugins folder and orders them
        // by dependency.
        Enumeration<URL> descriptors = ProxyServer.class.getClassLoader().getResources("velocity-plugin.json");
        while (descriptors.hasMoreElements()) {
            JsonObject descriptor;
            try (Reader reader = new InputStreamReader(descriptors.nextElement().openStream(), StandardCharsets.UTF_8)) {
                descriptor = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = descriptor.get("id").getAsString();
            Class<?> mainClass = Class.forName(descriptor.get("main").getAsString());
            // Binds only the proxy, a logger and the data folder, whereas Velocity also injects
            // its managers and the plug-in container.
            plugins.add(Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(this);
                binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsFolder.resolve(id));
            }).getInstance(mainClass));
            LOGGER.info("Loaded plug-in {}", id);
        }
        fire(new ProxyInitializeEvent());
    }

    public void handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "login" -> {
                Player player = new Player(words[1]);
                players.put(player.getUsername(), player);
                fire(new PostLoginEvent(player));
                connect(player, words[2]);
            }
            case "switch" -> connect(player(words[1]), words[2]);
            case "quit" -> fire(new DisconnectEvent(players.remove(player(words[1]).getUsername())));
            case "tab" -> System.out.println(player(words[1]).getTabList());
            case "as" -> commandManager.execute(player(words[1]), words[2]);
            case "" -> {
            }
            default -> commandManager.execute(console, line);
        }
    }

    // Tasks stop first, so that none runs after the plug-ins have shut down.
    public void shutdown() throws InterruptedException {
        scheduler.shutdown();
        fire(new ProxyShutdownEvent());
    }

    public Player player(String name) {
        return Optional.ofNullable(players.get(name)).orElseThrow(() -> new IllegalArgumentException("No player " + name));
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst();
    }

    public int getPlayerCount() {
        return players.size();
    }

    private void connect(Player player, String server) {
        player.connect(server);
        fire(new ServerConnectedEvent(player));
    }

    private void fire(Object event) {
        for (Object plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                // Handlers run at once on the calling thread, and only where the first parameter's
                // class is exactly the event's; Velocity's event manager fires events
                // asynchronously.
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0] == event.getClass()) {
                    try {
                        method.invoke(plugin, event);
                    } catch (ReflectiveOperationException e) {
                        LOGGER.error("Could not pass {} to {}", event.getClass().getSimpleName(), plugin, e);
                    }
                }
            }
        }
    }
}
