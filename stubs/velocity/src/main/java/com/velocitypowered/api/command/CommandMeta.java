// Stand-in for Velocity's command meta and its builder: only the alias is kept.
package com.velocitypowered.api.command;

public class CommandMeta {

    final String alias;

    CommandMeta(String alias) {
        this.alias = alias;
    }

    public CommandMeta plugin(Object plugin) {
        return this;
    }

    public CommandMeta build() {
        return this;
    }
}
