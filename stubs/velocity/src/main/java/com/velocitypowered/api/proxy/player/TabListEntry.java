// Stand-in for Velocity's tab list entry and its builder.
package com.velocitypowered.api.proxy.player;

import com.velocitypowered.api.util.GameProfile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class TabListEntry {

    GameProfile profile;
    private Component displayName;
    private int latency;
    private int gameMode;
    private boolean listed;
    private int listOrder;
    private boolean showHat;

    public static Builder builder() {
        return new Builder();
    }

    public GameProfile getProfile() {
        return profile;
    }

    /**
     * These setters return nothing and only store the value, whereas Velocity's return the entry
     * and update the client's tab list.
     */
    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public void setGameMode(int gameMode) {
        this.gameMode = gameMode;
    }

    public void setListed(boolean listed) {
        this.listed = listed;
    }

    public void setListOrder(int listOrder) {
        this.listOrder = listOrder;
    }

    public void setShowHat(boolean showHat) {
        this.showHat = showHat;
    }

    @Override
    public String toString() {
        return String.format("%s %s \"%s\" latency=%d gamemode=%d listed=%b order=%d hat=%b textures=%b",
                profile.id(), profile.name(),
                displayName == null ? "" : PlainTextComponentSerializer.plainText().serialize(displayName),
                latency, gameMode, listed, listOrder, showHat,
                profile.properties().stream().anyMatch(property -> property.name().equals("textures")));
    }

    public static class Builder {

        private final TabListEntry entry = new TabListEntry();

        /**
         * The tab list is ignored and build checks nothing, whereas Velocity's build fails when no
         * tab list or profile is set.
         */
        public Builder tabList(TabList tabList) {
            return this;
        }

        public Builder profile(GameProfile profile) {
            entry.profile = profile;
            return this;
        }

        public Builder displayName(Component displayName) {
            entry.setDisplayName(displayName);
            return this;
        }

        public Builder latency(int latency) {
            entry.setLatency(latency);
            return this;
        }

        public Builder gameMode(int gameMode) {
            entry.setGameMode(gameMode);
            return this;
        }

        public Builder listed(boolean listed) {
            entry.setListed(listed);
            return this;
        }

        public Builder listOrder(int listOrder) {
            entry.setListOrder(listOrder);
            return this;
        }

        public Builder showHat(boolean showHat) {
            entry.setShowHat(showHat);
            return this;
        }

        public TabListEntry build() {
            return entry;
        }
    }
}
