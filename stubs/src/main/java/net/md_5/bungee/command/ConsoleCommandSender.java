/*
 * Stand-in for the BungeeCord proxy's own console sender (net.md-5:bungeecord-proxy is not served).
 * It is named CONSOLE, holds every permission and prints what it is sent as plain text.
 */
package net.md_5.bungee.command;

import java.util.Collection;
import java.util.Collections;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

public class ConsoleCommandSender implements CommandSender {

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        // Printed to standard output here; BungeeCord's console sender writes through the proxy
        // logger.
        System.out.println(message);
    }

    @Override
    public void sendMessages(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        sendMessage(BaseComponent.toPlainText(message));
    }

    @Override
    public void sendMessage(BaseComponent message) {
        sendMessage(message.toPlainText());
    }

    @Override
    public Collection<String> getGroups() {
        return Collections.emptySet();
    }

    @Override
    public void addGroups(String... groups) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeGroups(String... groups) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void setPermission(String permission, boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getPermissions() {
        // Throws here, where BungeeCord returns an empty collection.
        throw new UnsupportedOperationException();
    }
}
