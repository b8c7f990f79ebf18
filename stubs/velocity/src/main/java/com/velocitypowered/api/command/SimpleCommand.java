// Stand-in for Velocity's simple command.
package com.velocitypowered.api.command;

public interface SimpleCommand {

    void execute(Invocation invocation);

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /**
     * Unlike Velocity's, this invocation has no alias.
     */
    record Invocation(CommandSource source, String[] arguments) {
    }
}
