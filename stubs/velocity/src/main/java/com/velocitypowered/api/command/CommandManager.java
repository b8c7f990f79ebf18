// Stand-in for Velocity's command manager: keeps the registered commands and runs console lines.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

public class CommandManager {

    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    public CommandMeta metaBuilder(String alias) {
        return new CommandMeta(alias.toLowerCase(Locale.ROOT));
    }

    public void register(CommandMeta meta, SimpleCommand command) {
        commands.put(meta.alias, command);
    }

    // Runs "alias arg..." (a leading slash is allowed) as the source, if the command allows it.
    public void execute(CommandSource source, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        SimpleCommand.Invocation invocation = new SimpleCommand.Invocation(source, Arrays.copyOfRange(words, 1, words.length));
        if (command == null) {
            source.sendMessage(Component.text("Unknown command."));
        } else if (!command.hasPermission(invocation)) {
            source.sendMessage(Component.text("You do not have permission to run this command."));
        } else {
            command.execute(invocation);
        }
    }
}
