/*
 * Handles the nanotime proxy command, which shows online time counted in minutes and lets staff
 * change it. The constructor reads the refresh interval, display mode, top-list size and message
 * texts from the configuration. execute picks a branch from the first argument. Branches that read
 * or write a player's time first flush the session kept in memory through main.savePlayer or
 * main.saveAll, then call MysqlManager.times. The top list is kept in topTimes and fetched again
 * only once it is older than updateInterval. formatMinutes turns a minute count into the text used
 * in replies.
 */
package com.lorlevo.nanotime;

import com.lorlevo.mysql.MysqlManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.command.ConsoleCommandSender;
import net.md_5.bungee.config.Configuration;

public class NanoTimeCommand extends Command {

	Main main;
	/**
	 * Time in epoch milliseconds of the last top-list fetch; starting at 0 makes the first
	 * eligible call fetch.
	 */
	Long lastUpdate = 0L;
	/**
	 * Given in seconds in the configuration but held in milliseconds once the constructor has run.
	 */
	long updateInterval;
	boolean hourDisplay;
	int toplistSize;
	/**
	 * Cached top list in the order getTopTimes returned it; it is replaced as a whole on refresh,
	 * never edited in place.
	 */
	LinkedHashMap<String,Integer> topTimes = new LinkedHashMap<>();
	
	String STR_YOUR_NANOTIME;
	String STR_TOP;
	String STR_NO_PERMISSION;
	String STR_USAGE;
	String STR_PLAYER_NOT_FOUND;
	String STR_INCORRECT_VALUE;
	String STR_NANOTIME_UPDATED;
	String STR_DATA_GONE;
	String STR_ENTRY_REMOVED;
	String STR_PLAYER_NANOTIME;
	String STR_DAYS;
	String STR_HOURS;
	String STR_MINS;
	String STR_BLACKLISTED;
	String MSG_PREFIX;
		
	public NanoTimeCommand(Main main, Configuration config) {
		super("nanotime");

		this.main = main;
		this.updateInterval = config.getLong("updateInterval");
		
		// A value of 0, which is also what a missing key yields, falls back to 2000000 ms, that is
		// 2000 seconds.
		if (updateInterval == 0) {
			main.getLogger().warning("No updateInterval found in config.yml, using default (2000 seconds)!");
			updateInterval = 2000000;
		} else {
			main.getLogger().info("updateInterval is set to " + updateInterval + " seconds.");
			// Converts seconds to milliseconds: a configured 300 becomes 300000.
			updateInterval = updateInterval * 1000;
		}
		
		this.hourDisplay = config.getBoolean("HourDisplay");
		
		this.toplistSize = config.getInt("ToplistSize");
		// As with updateInterval, 0 or a missing key means the default size of 15.
		if (toplistSize == 0) {
			main.getLogger().warning("No ToplistSize found in config.yml, using default (15)!");
			toplistSize = 15;
		}
		
		// The prefix gets a trailing space because every reply is built as prefix plus message.
		MSG_PREFIX = config.getString("Messages.STR_PREFIX") + " ";
		STR_BLACKLISTED = config.getString("Messages.STR_BLACKLISTED");
		STR_YOUR_NANOTIME = config.getString("Messages.STR_YOUR_NANOTIME");
		STR_TOP = config.getString("Messages.STR_TOP");
		STR_NO_PERMISSION = config.getString("Messages.STR_NO_PERMISSION");
		STR_USAGE = config.getString("Messages.STR_USAGE");
		STR_PLAYER_NOT_FOUND = config.getString("Messages.STR_PLAYER_NOT_FOUND");
		STR_INCORRECT_VALUE = config.getString("Messages.STR_INCORRECT_VALUE");
		STR_NANOTIME_UPDATED = config.getString("Messages.STR_NANOTIME_UPDATED");
		STR_DATA_GONE = config.getString("Messages.STR_DATA_GONE");
		STR_ENTRY_REMOVED = config.getString("Messages.STR_ENTRY_REMOVED");
		STR_PLAYER_NANOTIME = config.getString("Messages.STR_PLAYER_NANOTIME");
		STR_DAYS = config.getString("Messages.STR_DAYS");
		STR_HOURS = config.getString("Messages.STR_HOURS");
		STR_MINS = config.getString("Messages.STR_MINS");
		
	}

	public void execute(CommandSender commandSender, String[] args) {
		
		

        // Any sender that is not the console is cast to a player, and players on a blacklisted
        // server get only the blacklist message.
        if (!(commandSender instanceof ConsoleCommandSender)) {
		    if (main.getBlacklistServers().contains(((ProxiedPlayer) commandSender).getServer().getInfo().getName())) {
			    sendMessage(commandSender, MSG_PREFIX + STR_BLACKLISTED, ChatColor.GREEN);
			    return;
		    }
        }
		
		if (args.length == 0) { // /nanotime
				
			// Only a status of 0 leads to a reply; any other status ends the command silently.
			int status = main.savePlayer(commandSender.getName(), true, true);
			
			if (status == 0) {
				Integer time = MysqlManager.times.getUserNanoTime(commandSender.getName());
			
				sendMessage(commandSender, MSG_PREFIX + STR_YOUR_NANOTIME.replace("%time%", formatMinutes(time)), ChatColor.GREEN);
			}
			return;

		}

		// Runs for every call with arguments, not only "top". With the default interval, a fetch
		// at time T serves all calls until T plus 2000000 ms, and the first call after that
		// fetches again.
		if (lastUpdate < System.currentTimeMillis() - updateInterval) {
			topTimes = MysqlManager.times.getTopTimes(toplistSize);
			lastUpdate = System.currentTimeMillis();
		}
		
		if (args[0].equals("top")) { // /nanotime top
						
			sendMessage(commandSender, MSG_PREFIX + STR_TOP, ChatColor.GREEN);
			int count = 0;

			// count numbers the entries from 1 in map order, so the ranking is whatever order the
			// query produced.
			for (Map.Entry<String, Integer> entry : topTimes.entrySet()) {
				count++;
				sendMessage(commandSender, " " + count + ". " + entry.getKey() + " -> " + formatMinutes(entry.getValue()) + ".", ChatColor.YELLOW);
			}
			
			return;
		}

		if (args[0].equals("reset")) { // /nanotime reset <nick>
			
			if (!(commandSender.hasPermission("nanotime.reset") || commandSender
					.hasPermission("nanotime.admin"))) {

				sendMessage(commandSender, MSG_PREFIX + STR_NO_PERMISSION, ChatColor.GREEN);
				return;
			}

			if (args.length < 2) {
				sendMessage(commandSender, MSG_PREFIX + STR_USAGE + "/nanotime reset <nick>", ChatColor.GREEN);
				return;
			}

			// -1 from getUserNanoTime is the marker for a player with no stored entry; the same
			// check guards set, add and remove.
			if (MysqlManager.times.getUserNanoTime(args[1]) == -1) {
				sendMessage(commandSender, MSG_PREFIX + STR_PLAYER_NOT_FOUND, ChatColor.GREEN);
				return;
			}

			// The player's running session is saved first so the write below is not followed by
			// stale in-memory data being flushed over it.
			main.savePlayer(args[1], true);
			// Reset writes 0 rather than deleting the row, so the player is still found by later
			// lookups.
			MysqlManager.times.setUserNanoTime(args[1], 0);
			
			sendMessage(commandSender, MSG_PREFIX + STR_ENTRY_REMOVED, ChatColor.GREEN);
			return;
		}

		// Needs no permission and shows a fixed credit line plus a clickable link.
		if (args[0].equals("help")) { // /nanotime help
			
			commandSender.sendMessage(new ComponentBuilder(MSG_PREFIX + "BungeeCord online time plugin by ExampleDev").color(ChatColor.GREEN).create());
			TextComponent message = new TextComponent("Visit http://plugins.example/resources/nanotime/ for details.");
	    	message.setColor(ChatColor.GREEN);
	    	message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "http://plugins.example/resources/nanotime/"));
	    	commandSender.sendMessage(message);
			return;
		}
		
		if (args[0].equals("resetall")) { // /nanotime resetall
				
			if (!commandSender.hasPermission("nanotime.admin")) {
				sendMessage(commandSender, MSG_PREFIX + STR_NO_PERMISSION, ChatColor.GREEN);
				return;
			}
			
			// Every session is flushed before the table is cleared, so no pending time is written
			// back after the wipe.
			main.saveAll(true);
			MysqlManager.times.resetTable();
			
			sendMessage(commandSender, MSG_PREFIX + STR_DATA_GONE, ChatColor.DARK_RED);
			return;
		}
		
		if (args[0].equals("set")) { // /nanotime set <player> <value>
				
			if (!(commandSender.hasPermission("nanotime.set") || commandSender.hasPermission("nanotime.admin"))) {

				sendMessage(commandSender, MSG_PREFIX + STR_NO_PERMISSION, ChatColor.GREEN);
				return;
			}
			
			if (args.length < 3) {
				sendMessage(commandSender, MSG_PREFIX + STR_USAGE + "/nanotime set <nick> <" + STR_MINS + ">", ChatColor.GREEN);
				return;
			}

			if (MysqlManager.times.getUserNanoTime(args[1]) == -1) {
				sendMessage(commandSender, MSG_PREFIX + STR_PLAYER_NOT_FOUND, ChatColor.GREEN);
				return;
			}
			
			// Non-numeric input and values below 1 are refused.
			if (!args[2].matches("\\d{1,9}") || Integer.parseInt(args[2]) < 1) {
				sendMessage(commandSender, MSG_PREFIX + STR_INCORRECT_VALUE, ChatColor.GREEN);
				return;
			}

			// As in reset, the target's session is flushed so that the new absolute value is the
			// one left in storage.
			main.savePlayer(args[1], true);
			MysqlManager.times.setUserNanoTime(args[1], Integer.parseInt(args[2]));
			sendMessage(commandSender, MSG_PREFIX + STR_NANOTIME_UPDATED, ChatColor.GREEN);
			return;
		}
		
		if (args[0].equals("add")) { // /nanotime add <player> <value>
				
			if (!(commandSender.hasPermission("nanotime.add") || commandSender.hasPermission("nanotime.admin"))) {
				sendMessage(commandSender, MSG_PREFIX + STR_NO_PERMISSION, ChatColor.GREEN);
				return;
			}
			
			if (args.length < 3) {
				sendMessage(commandSender, MSG_PREFIX + STR_USAGE + "/nanotime add <nick> <" + STR_MINS + ">", ChatColor.GREEN);
				return;
			}

			if (MysqlManager.times.getUserNanoTime(args[1]) == -1) {
				sendMessage(commandSender, MSG_PREFIX + STR_PLAYER_NOT_FOUND, ChatColor.GREEN);
				return;
			}
			
			// The pattern allows at most 9 digits, up to 999999999, which stays below
			// Integer.MAX_VALUE, so parseInt cannot overflow; inputs such as "0" or "000" match
			// but are then refused by the < 1 test.
			if (!args[2].matches("\\d{1,9}") || Integer.parseInt(args[2]) < 1) {
				sendMessage(commandSender, MSG_PREFIX + STR_INCORRECT_VALUE, ChatColor.GREEN);
				return;
			}

			main.savePlayer(commandSender.getName(), true);
			// Unlike set, this passes a difference that is added to the stored minutes.
			MysqlManager.times.increaseNanoTime(args[1], Integer.parseInt(args[2]));
			sendMessage(commandSender, MSG_PREFIX + STR_NANOTIME_UPDATED, ChatColor.GREEN);
			return;
						
		}
		
		// Has the same permission, usage, lookup and value checks as add, but passes the minutes
		// to decreaseNanoTime.
		if (args[0].equals("remove")) { // /nanotime remove <player> <value>
				
			if (!(commandSender.hasPermission("nanotime.remove") || commandSender.hasPermission("nanotime.admin"))) {
				sendMessage(commandSender, MSG_PREFIX + STR_NO_PERMISSION, ChatColor.GREEN);
				return;
			}
			
			if (args.length < 3) {
				sendMessage(commandSender, MSG_PREFIX + STR_USAGE + "/nanotime remove <nick> <" + STR_MINS + ">", ChatColor.GREEN);
				return;
			}

			if (MysqlManager.times.getUserNanoTime(args[1]) == -1) {
				sendMessage(commandSender, MSG_PREFIX + STR_PLAYER_NOT_FOUND, ChatColor.GREEN);
				return;
			}
			
			if (!args[2].matches("\\d{1,9}") || Integer.parseInt(args[2]) < 1) {
				sendMessage(commandSender, MSG_PREFIX + STR_INCORRECT_VALUE, ChatColor.GREEN);
				return;
			}

			main.savePlayer(commandSender.getName(), true);
			MysqlManager.times.decreaseNanoTime(args[1], Integer.parseInt(args[2]));
			sendMessage(commandSender, MSG_PREFIX + STR_NANOTIME_UPDATED, ChatColor.GREEN);
			return;
						
		}
		
		// Reached only when the first argument matches no subcommand. With two or more arguments
		// and an unknown subcommand, nothing is sent at all.
		if (args.length == 1) { // /nanotime <player>
				
			if (!(commandSender.hasPermission("nanotime.other")
					|| commandSender.hasPermission("nanotime.mod") || commandSender
						.hasPermission("nanotime.admin"))) {

				sendMessage(commandSender, MSG_PREFIX + STR_NO_PERMISSION, ChatColor.GREEN);
				return;
			}
			
			// The target's running session is saved before the lookup, so the time shown includes it.
			main.savePlayer(args[0], true);
			Integer time = MysqlManager.times.getUserNanoTime(args[0]);

			if (time == -1) {
				sendMessage(commandSender, MSG_PREFIX + STR_PLAYER_NOT_FOUND, ChatColor.GREEN);
				return;
			}

			// %name% takes the argument as typed and %time% the formatted minutes.
			sendMessage(commandSender, MSG_PREFIX + STR_PLAYER_NANOTIME.replace("%name%", args[0]).replace("%time%", formatMinutes(time)), ChatColor.GREEN);
			return;
		}
	}

	/**
	 * Without hourDisplay the minutes are split into days, hours and remainder: 1500 gives 1 day,
	 * leaving 60, then 1 hour, leaving 0, so the result is "1 <days> 1 <hours> 0 <mins>". With
	 * hourDisplay only whole hours are shown, so 1500 becomes 25 and 119 becomes 1, and the
	 * leftover minutes are dropped.
	 */
	public String formatMinutes(Integer mins) {
		
		if (!hourDisplay) {
			int uptime = mins;
	
			long days = TimeUnit.MINUTES.toDays(uptime);
			uptime -= TimeUnit.DAYS.toMinutes(days);
	
			long hours = TimeUnit.MINUTES.toHours(uptime);
			uptime -= TimeUnit.HOURS.toMinutes(hours);
	
			return days + " " + STR_DAYS + " " + hours + " " + STR_HOURS + " " + uptime + " " + STR_MINS;
				
		} else {
			int uptime = mins;
			long hours = TimeUnit.MINUTES.toHours(uptime);
			
			return hours + " " + STR_HOURS;
		}
		
	}
	
	/**
	 * Wraps the text in a single component of one color, which is how almost every reply in
	 * execute is sent.
	 */
	public void sendMessage(CommandSender commandSender, String msg, ChatColor color) {
		commandSender.sendMessage(new ComponentBuilder(msg).color(color).create());
	}
}
