/*
 * Loads note-block songs from the plugin's tracks folder into a numbered map and lets players
 * list, play and stop them through chat commands. Each command resolves a track number to a Song
 * in the shared tracks map and calls Play or removePlayer to change who hears it. When a song
 * ends, onSongEnd stores a new Song built from it under the same number and adds back listeners
 * who are still online. AnalyseTracks must run before commands or song-end events use the map.
 */
package Main;

import com.xxmicloxx.NoteBlockAPI.NBSDecoder;
import com.xxmicloxx.NoteBlockAPI.Song;
import com.xxmicloxx.NoteBlockAPI.SongEndEvent;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class Music extends JavaPlugin implements Listener{
	/**
	 * Key counter for tracks; AnalyseTracks increments it before each put, so the first file gets
	 * number 1.
	 */
	Integer count = 0;
	/**
	 * Track number to Song. These numbers are what players type and what the play lists show.
	 */
	Map<Integer, Song> tracks = new HashMap();


	/**
	 * Removes the player from every song in the map, not only the one they are hearing.
	 */
	public void removePlayer(Player p) {
		Iterator<Entry<Integer, Song>> i = tracks.entrySet().iterator();
		while (i.hasNext()) {
		    final Entry<Integer, Song> item = i.next();
		    item.getValue().removePlayer(p);	
		    }
	}
	/**
	 * A player is first taken off any song whose player list holds their name, so they hear one
	 * track at a time. Arg is then parsed as the key. A non-numeric Arg throws
	 * NumberFormatException, and an unknown number makes get return null so getTitle throws;
	 * onCommand catches both.
	 */
	public void Play(Player p, String Arg) {
		Iterator<Entry<Integer, Song>> i = tracks.entrySet().iterator();
	    while (i.hasNext()) {
		    final Entry<Integer, Song> item = i.next();
		    if(item.getValue().getPlayerList().contains(p.getName())) {
		    	p.sendMessage(ChatColor.DARK_RED + "You already listened to a song! You will be switched in a few seconds.");
		    	removePlayer(p);
		    }
	    }
		p.sendMessage(ChatColor.GREEN + "You're now playing  " + tracks.get(Integer.parseInt(Arg)).getTitle() +" !");
		tracks.get(Integer.parseInt(Arg)).addPlayer(p);
		tracks.get(Integer.parseInt(Arg)).setPlaying(true);
	}
	/**
	 * Creates the tracks folder if missing, then decodes each regular file in it. With two files
	 * the keys are 1 and 2, in the order listFiles returns them.
	 */
	public void AnalyseTracks() {
		File trackspath = new File(getDataFolder() + "/tracks");
		if(!trackspath.exists()) {
			trackspath.mkdir();
			System.out.println("Tracks folder didn't exist. It will be created....");
		}
		File[] listOfFiles = trackspath.listFiles(); 
		for (int i = 0; i < listOfFiles.length; i++) {
		    // Subdirectories are skipped and take no number.
		    if (listOfFiles[i].isFile()) {
		    	count++;
		    	System.out.println("McMusic found track: " + listOfFiles[i].getName());
		    	// Every file is handed to NBSDecoder whatever its extension.
		    	tracks.put(count, NBSDecoder.parse(listOfFiles[i].getAbsoluteFile()));
		    }
		}
	}

    @Override
    public void onDisable(){
        System.out.println("[McMusic]Plugin deactivated!"); 
    }    
    @Override
    public void onEnable(){
    	// Copies the bundled config if none exists, so the "prefix" flag read in onCommand has a
    	// value.
    	saveDefaultConfig();
        System.out.println("[McMusic] Plugin by Notesmith!");
        System.out.println("[McMusic] Plugin activated and analysing tracks!" + getDataFolder());
        // Tracks are loaded before the listener is registered, so onSongEnd always sees a filled
        // map.
        AnalyseTracks();
         getServer().getPluginManager().registerEvents(this, this);
        }
     
    @Override 
	  public boolean onCommand(CommandSender sender, Command cmd,String cmdLabel, String[] args) {
    	if(!(sender instanceof Player)) {
    		return false;
    	}
    	Player p = (Player) (sender); 
    	// Keys run from 1 to size after loading, so size is the upper bound for a valid track
    	// number.
    	Integer size = tracks.size();
       	  try {
     	  // With "prefix" true, everything sits under /mcm and the track number is args[1].
     	  // Otherwise /play takes the number as args[0].
     	  if(getConfig().getBoolean("prefix")) {
       	  if(cmd.getName().equalsIgnoreCase("mcm")) {
       		  if(args.length == 0) {
       			p.sendMessage(ChatColor.AQUA + "Type /mcm help for all commands!");
       		  }
       		else if(args[0].equalsIgnoreCase("stop")) {
       			  removePlayer(p);
       			  p.sendMessage(ChatColor.AQUA + "You have been removed from the Stream!");
       			  	
       		  	}
       		  if(args[0].equalsIgnoreCase("help")) {
       				p.sendMessage(ChatColor.DARK_RED + "[McMusic] " + ChatColor.GREEN +"by Notesmith");
           			p.sendMessage("--------------------------");
           			p.sendMessage(ChatColor.RED + "/mcm play " + ChatColor.AQUA + "- Lists all available tracks");
           			p.sendMessage(ChatColor.RED + "/mcm play [NUMBER] " + ChatColor.AQUA + "- Plays the chosen number");
           			p.sendMessage(ChatColor.RED + "/mcm stop " + ChatColor.AQUA + "- Stops the current track");
       		  			}
    	  // One argument lists the tracks. Three arguments set a track for another player or "all"
    	  // and need the mcmusic permission. Two arguments play for the sender.
    	  if(args[0].equalsIgnoreCase("play")) {
    		  if(args.length == 1) {
    			  p.sendMessage("Those tracks are availabe for playing:");
    			  Iterator<Entry<Integer, Song>> i = tracks.entrySet().iterator();
    			    while (i.hasNext()) {
    			        final Entry<Integer, Song> item = i.next();
    			        p.sendMessage(ChatColor.RED + "" + item.getKey() + ".   " + ChatColor.AQUA +item.getValue().getTitle());	
    			    }
    		  }
    		  else if(args.length == 3) {
    			  if(p.hasPermission("mcmusic")) {
    				  if(args[2].equalsIgnoreCase("all")) {
    					  p.sendMessage(ChatColor.DARK_RED + "You've made all players listening to your track!");
    					  for (Player all : getServer().getOnlinePlayers()) {
    						  Play(all, args[1]);
    					  }
    				  }else {    					  
    					  try {
    							 Play(getServer().getPlayer(args[2]), args[1]);
    							}
    							catch(Exception e) {
    								// getPlayer returns null for a name that is not online, which
    								// tells a bad name apart from a bad track number.
    								if(getServer().getPlayer(args[2]) == null) {
    									p.sendMessage(ChatColor.DARK_RED + args[2] + ChatColor.AQUA + " is not a Player!!!!");
    								}else {
    									p.sendMessage(ChatColor.DARK_RED + "This tracknumber doesn't exist!");
    								}
    							}    					  
    				  }
    			  }else {
    				  p.sendMessage(ChatColor.DARK_RED + "You don't have the permission to do that!" );
    					}
    			  }    		  
    		  else if((args.length == 2) & (Integer.parseInt(args[1]) <= size) & (Integer.parseInt(args[1]) > 0)) {
    			  Play(p, args[1]);
    		  }else {
    			  p.sendMessage(ChatColor.DARK_RED + "This tracknumber doesn't exist!"); 
    		  }
    	  }
      					}
     	  }
    	  // Without the prefix, each /play branch mirrors the /mcm play branches with arguments
    	  // shifted left by one.
    	  if(!getConfig().getBoolean("prefix")) {
         	  if(cmd.getName().equalsIgnoreCase("play")) {
         		  if(args.length == 0) {
         			  p.sendMessage("Those tracks are availabe for playing:");
         			  Iterator<Entry<Integer, Song>> i = tracks.entrySet().iterator();
         			    while (i.hasNext()) {
         			        final Entry<Integer, Song> item = i.next();
         			        p.sendMessage(ChatColor.RED + "" + item.getKey() + ".   " + ChatColor.AQUA +item.getValue().getTitle());	
         			    }
         		  }
         		  else if(args[0].equalsIgnoreCase("stop")) {
              			  removePlayer(p);
              			  p.sendMessage(ChatColor.AQUA + "You have been removed from the Stream!");
              			  	
              		  }
              		  else if(args[0].equalsIgnoreCase("help")) {
              			p.sendMessage(ChatColor.DARK_RED + "[McMusic] " + ChatColor.GREEN +"by Notesmith");
                  			p.sendMessage("--------------------------");
                  			p.sendMessage(ChatColor.RED + "/play " + ChatColor.AQUA + "- Lists all available tracks");
                  			p.sendMessage(ChatColor.RED + "/play [NUMBER] " + ChatColor.AQUA + "- Plays the chosen number");
                  			p.sendMessage(ChatColor.RED + "/play stop " + ChatColor.AQUA + "- Stops the current track");
              			}
         		  else if(args.length == 2) {
         			 try {
         				if(p.hasPermission("mcmusic")) {
         					 if(args[1].equalsIgnoreCase("all")) {
         						p.sendMessage(ChatColor.DARK_RED + "You've made all players listening to your track!");
          					  for (Player all : getServer().getOnlinePlayers()) {						
          						  Play(all, args[0]);
          					  }
         					 }else {
             					 Play(getServer().getPlayer(args[1]), args[0]);
         					 }
         					
         				}else {
         					p.sendMessage(ChatColor.DARK_RED + "You don't have the permission to do that!" );
         					}
         			}
         			catch(Exception e) {
         				if(getServer().getPlayer(args[1]) == null) {
         					p.sendMessage(ChatColor.DARK_RED + args[1] + ChatColor.AQUA + " is not a Player!!!!");
         				}else {
         					p.sendMessage(ChatColor.DARK_RED + "This tracknumber doesn't exist!");
         				}
         			}
         			  
         		  }    		  
         		  else if((args.length == 1) & (Integer.parseInt(args[0]) <= size) & (Integer.parseInt(args[0]) > 0)) {
         			  Play(p, args[0]);
         		  }else {
         			  p.sendMessage(ChatColor.DARK_RED + "This tracknumber doesn't exist!"); 
         		  }
         	  }
        	  }
       	  }
       	  catch (Exception e) {
      			// The exception's own message is shown to the player as the only detail.
      			p.sendMessage(ChatColor.DARK_RED + "Something went wrong! Please check spelling");
      			p.sendMessage(ChatColor.RED + "Error:  " +e.getMessage());
      		}
		return false;
    	  }
    // Replaces the finished song with a fresh copy and restarts it for listeners that are still online
    @EventHandler
    public void onSongEnd(SongEndEvent e) {
    	count++;
    	// A new Song is built from the ended one and takes its place under the same key.
    	Song fresh = new Song(e.getSong());
    	// With no listeners, the entry is replaced by a copy that nobody hears, ready for the next
    	// Play.
    	if(e.getSong().getPlayerList().isEmpty()) {
    		System.out.println("Song ended and no one is listening to it anymore. It will be stopped!");
    		Iterator<Entry<Integer, Song>> i = tracks.entrySet().iterator();
    	    while (i.hasNext()) {
    		    final Entry<Integer, Song> item = i.next();
    		    if((e.getSong()).equals(item.getValue())) {
    		    	tracks.remove(item);
    		    	tracks.put(item.getKey(), fresh);
    		    } 
    	    }
    		
    	}else {
        	// Listener names are resolved back to online players one by one.
        	for (String player : e.getSong().getPlayerList()) {    	       		
    			if(getServer().getPlayer(player) != null) {
    	    		Iterator<Entry<Integer, Song>> i = tracks.entrySet().iterator();
    	    	    while (i.hasNext()) {
    	    		    final Entry<Integer, Song> item = i.next();
    	    		    // Matching fresh as well lets later listeners join the same copy. With
    	    		    // listeners A and B, A's pass swaps in fresh and adds A. B's pass then
    	    		    // finds fresh under that key and adds B.
    	    		    if((e.getSong()).equals(item.getValue()) || fresh.equals(item.getValue())) {
    	    		    		// The finished song is replaced by one fresh Song under the same
    	    		    		// key, so track numbers shown to players stay stable.
    	    		    		tracks.put(item.getKey(), fresh);
    	    		    		// The player is looked up by name again and added to the copy now
    	    		    		// stored under the key.
    	    		    		tracks.get(item.getKey()).addPlayer(getServer().getPlayer(player));
    	    		    		tracks.get(item.getKey()).setPlaying(true);
    	    		    		getServer().getPlayer(player).sendMessage(ChatColor.AQUA + "The track has just ended. It will be repeated....");
    	    		    } 
    	    	    }
    	        }
    			else {
    	    		// An offline listener is not added back, and the entry still gets the new
    	    		// copy.
    	    		System.out.println("Song ended but Player is OFFLINE!");
    	    		Iterator<Entry<Integer, Song>> i = tracks.entrySet().iterator();
    	    	    while (i.hasNext()) {
    	    		    final Entry<Integer, Song> item = i.next();
    	    		    if((e.getSong()).equals(item.getValue())) {
    	    		    	tracks.remove(item);
    	    		    	tracks.put(item.getKey(), fresh);
    	    		    } 
    	    	    }
    	    		
    	    	}
        	}
    	}
    	
    	}
    }
