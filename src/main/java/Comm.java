/*
 * Runs the game's single multiplayer session and ties it to the static state in PoolCanvas and
 * Network. Pool calls initialize when it first starts. The loop thread, started by startThread or
 * resetConnection, polls the PoolCanvas step flags and flagBits. It calls jci for the nickname and
 * scores, and calls the Network senders, whose text comes back here through dispatchMessage.
 * Incoming text reaches onMessage, which either wakes Network.waitForResponse through markReady or
 * decodes lobby, chat and game data into PoolCanvas fields and Network.dispatch. onError and
 * disconnect end the session, so that a later resetConnection can start over.
 */
import com.dranevel.mserver.jci.JCI;
import com.dranevel.mserver.jci.JCIEx;
import com.dranevel.mserver.jci.JCIMp;
import com.dranevel.mserver.jci.JCIMpFullDecoder;
import com.dranevel.mserver.jci.JCIMpNotification;

import javax.microedition.midlet.MIDlet;

/**
 * Single connection holder. The run loop sends whatever PoolCanvas.flagBits asks for, and
 * onMessage handles each incoming message, on whichever thread the library uses to call it.
 */
public class Comm implements Runnable, JCIMpNotification{
	/**
	 * Created by getInstance on its first call and kept from then on.
	 */
	private static Comm instance = null;
	/**
	 * Set by connect and dropped by disconnect. The lobby, room, invite and page methods and the
	 * server branch of dispatchMessage all use it, so they need a connect first.
	 */
	private JCIMp      multiplayer = null;
	/**
	 * Created by initialize. The nickname and score helpers below call it and turn its exceptions
	 * into default values.
	 */
	public JCI         jci = null;
	/**
	 * Built in connect together with multiplayer. onMessage parses every message that is not a
	 * ready signal with it.
	 */
	private JCIMpFullDecoder decoder = null;
	private int counter = 0;
	
	private static MIDlet midlet  = null;
	private boolean connected     = false;
	private boolean looping       = false;
	
	private boolean waiting  = false;
	private boolean started  = false;
	/**
	 * startThread creates a thread only while this is false. disconnect clears it, so the next
	 * startThread makes a fresh loop.
	 */
	private boolean threadStarted = false;
	// The loop thread started last; an older one still asleep ends when it wakes.
	private volatile Thread loopThread = null;
	/**
	 * While true, the loop sends nothing unless PoolCanvas.finished is set. disconnect clears it.
	 */
	private boolean busy          = false;
	/**
	 * Network.waitForResponse reads this every 40 ms and returns 0 once it is true. initialize and
	 * resetConnection clear it, and disconnect sets it.
	 */
	public volatile boolean ready = false;
	public boolean listening      = false;

	public int state         = 0;
	public static int mode = 0;


	/**
	 * Creates the single instance on first use. initialize must run before connect or the jci
	 * calls, because they use midlet and jci.
	 */
	public static final Comm getInstance(){
		if(instance == null){
			instance = new Comm();
		}
		return instance;
	}

	private Comm(){
	}

	public final void initialize(MIDlet parent){
		// Each call replaces jci and clears ready, so a waitForResponse still polling keeps
		// waiting for markReady.
		midlet = parent;
		jci = new JCI(midlet);
		ready = false;
	}

	public final boolean isConnected(){
		return connected;
	}

	/**
	 * Always returns 1 and sets connected at once. The server's readiness arrives later through
	 * onMessage, which calls Network.markReady.
	 */
	public final int connect(){
		System.out.println("here 4a");
		// The callbacks of the new session come to onMessage and onError of this object.
		multiplayer = new JCIMp(midlet, this);
		System.out.println("here 4b");
		decoder = new JCIMpFullDecoder();
		System.out.println("here 4c");
		multiplayer.joinGame(PoolCanvas.playerName, "Pool3DMP2"); 
		System.out.println("here 4d");
		connected = true;
		return 1;
	}
	
	public final void startThread(){
		// While threadStarted is set, further calls do nothing.
		if(!threadStarted){
		    loopThread = new Thread(this);
		    loopThread.start();
		}	
		threadStarted = true;	
	}	

	/**
	 * Drops a session still open and clears ready, which disconnect leaves set, so the next
	 * connect waits for the server again; then makes sure the loop runs the steps PoolCanvas asks
	 * for.
	 */
	public final void resetConnection(){
		if(connected){
			disconnect();
		}
		ready = false;
		startThread();
	}

	public final void disconnect(){
		// Besides clearing the session, this sets ready, which lets a waitForResponse still
		// polling return 0. It also clears threadStarted and looping, so the current loop ends
		// after its sleep.
		started   = false;
		waiting   = false;
		connected = false;
		if(multiplayer != null){
			multiplayer.disconnect();
		}
		multiplayer  = null;
		decoder    = null;
		busy      = false;
		counter   = 0;
		ready  = true;
		threadStarted = false;
		looping = false;
	}

	/**
	 * Returns "" on JCIEx. run treats "" as a failed name and sets screenId 32.
	 */
	public final String claimNick(String nick){
		String s = "";
		try {
			s = jci.setNick(nick);
		} catch(Exception e) {
			System.out.println("Exception "+e.toString());
		}
		return s;
	}
	
	
	/**
	 * Unlike claimNick, failure gives "error", which run then stores in fetchedNickname.
	 */
	public final String getNick(){
		String s = "";
		try {
			s = jci.getNick();
		} catch(Exception e) {
			System.out.println("Exception in get nick "+e.toString());
			return "error";
		}
		return s;
	}
	
	public final void goLobbyOf(String lobby){
		// playerList stays null until a message of kind 15, 16 or 17 fills it again.
		PoolCanvas.playerList = null;
		multiplayer.goLobbyOf(lobby);
	}
	
	public final void goLobby(){
		multiplayer.goLobby();
	}
	
	public final void sendInvite(String user){
		multiplayer.sendInvite(user);
	}
	
	public final void goRoom(int room){
		multiplayer.goRoom(room);
	}
		
	public final void goHall(){
		multiplayer.goHall();
	}
	
	public final void pageUser(String user, String text){
		multiplayer.pageUser(user, text);
	}
	
	/**
	 * A failure is ignored, so the score may not reach the server.
	 */
	public final void setScore(int score){
		try { 
			jci.setScore(score);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Gives 0 when jci throws.
	 */
	public final int getScore(){
		int score = 0;
		
		try { 
			score = jci.getScore();
		} catch(Exception e) {
		}
		return score;
	}
	
	public final void checkScore(int score){
		try { 
			// The result of isScoreStored is discarded.
			jci.isScoreStored(score);
		} catch(Exception e) {
		}
	}
	
	public final String getTopScores(int count){
		// Stays "Not Available" when jci throws, as in getRank below.
		String val="Not Available";
		
		try { 
			val = jci.getTopScores(count);
		} catch(Exception e) {
		}
		return val;
	}
	
	public final String getRank(String nick){
		String val="Not Available";
		
		try { 
			val = jci.getRank();
		} catch(Exception e) {
		}
		return val;
	}
	
	
	/**
	 * Each step flag of PoolCanvas (responseStep, nicknameSaved, nicknameStatus, topScoresStep,
	 * rankStep) equal to 0 runs its step once and then sets it to 1. responseStep blocks the
	 * loop inside waitForResponse. nicknameSaved stays 0 while the server returns "", so that step
	 * repeats on every pass.
	 */
	public final void run() {
		started = true;
		looping = true;
		while(looping && loopThread == Thread.currentThread()) {
			try {				
				if (PoolCanvas.responseStep == 0){
					// Blocks until waitForResponse returns. That call opens the session itself,
					// through connect, on this thread.
					PoolCanvas.serverResponse = Network.waitForResponse();
					PoolCanvas.responseStep = 1;
				}
				
				if (PoolCanvas.nicknameSaved == 0){
					String nick = claimNick(PoolCanvas.playerNames[0]);
					if (nick.compareTo("") == 0){
						PoolCanvas.screenId = 32;
					}
					else {
						PoolCanvas.nicknameSaved = 1;
                        PoolCanvas.playerNames[0] = nick;
                        PoolCanvas.displayNames[0] = nick;
						PoolCanvas.playerName = nick;
						// A newly claimed name starts with 100, both on the server and locally in
						// money[0].
						setScore(100);
						PoolCanvas.money[0] = 100;
						// Names longer than 8 characters show as their first 8 plus a dot, so
						// "Sharpshooter" displays as "Sharpsho.".
						if (nick.length() > 8){
                            PoolCanvas.displayNames[0] = nick.substring(0, 8) + ".";
						}
					}
				}
						
				if (PoolCanvas.nicknameStatus == 0){
					PoolCanvas.fetchedNickname = getNick();
					// money[0] becomes 0 if getScore fails.
					PoolCanvas.money[0] = getScore();
					PoolCanvas.nicknameStatus = 1;
				}

				if (PoolCanvas.topScoresStep == 0){
					PoolCanvas.topScores = getTopScores(8);
					PoolCanvas.topScoresStep = 1;
				}
				
				if (PoolCanvas.rankStep == 0){
					PoolCanvas.statsResult = getRank(PoolCanvas.playerNames[0]);
					PoolCanvas.rankStep = 1;
				}

				// Reads as (!busy && connected) || finished. Local (Bluetooth) play sends even when not
				// connected.
				if (!busy && connected || PoolCanvas.finished){
					// An exception from a sender is swallowed before its mask line runs. Its flag
					// bit therefore stays set and is tried again next pass, and the chains after
					// it are skipped for this pass.
					try {
						
						// Each pass sends at most one message from each of three else-if chains:
						// character/choice, bets/forfeit/aim/name/settings, and
						// shot/ack/coin/bets.
						if ((PoolCanvas.flagBits & PoolCanvas.flagCharacter) == PoolCanvas.flagCharacter){
							Network.sendCharacter();
							// Each mask below is 0x7ff with one bit removed. It clears that bit
							// and any bit above 0x400; this one clears 0x10.
							PoolCanvas.flagBits &= 0x7ef;
						}
						else
						if ((PoolCanvas.flagBits & PoolCanvas.flagChoice) == PoolCanvas.flagChoice){
							Network.sendChoice(PoolCanvas.pendingChoice);
							// Clears 0x20.
							PoolCanvas.flagBits &= 0x7df;
						}	
						
						// This test runs whether or not the first chain sent, so a character and a
						// bet can go out in the same pass.
						if ((PoolCanvas.flagBits & PoolCanvas.flagBet) == PoolCanvas.flagBet){
							Network.sendBets();
							PoolCanvas.flagBits &= 0x7bf;
						}
						else
						if ((PoolCanvas.flagBits & PoolCanvas.flagForfeit) == PoolCanvas.flagForfeit){
							Network.sendForfeit();
							// Clears 0x80.
							PoolCanvas.flagBits &= 0x77f;
						}

						else 
						if ((PoolCanvas.flagBits & PoolCanvas.flagAim) == PoolCanvas.flagAim){
							Network.sendAim(PoolCanvas.aimMode, PoolCanvas.savedX,
											 PoolCanvas.savedY, PoolCanvas.aimAngle);
							// Clears 0x100; the name and settings masks below clear 0x200 and
							// 0x400.
							PoolCanvas.flagBits &= 0x6ff;
						}
						else 
						if ((PoolCanvas.flagBits & PoolCanvas.flagName) == PoolCanvas.flagName){
							Network.sendName();
							PoolCanvas.flagBits &= 0x5ff;
						}
						else 
						if ((PoolCanvas.flagBits & PoolCanvas.flagSettings) == PoolCanvas.flagSettings){
							Network.sendSettings();
							PoolCanvas.flagBits &= 0x3ff;
						}
						
						
						// A pending shot goes before an ack, a coin toss or the later bet test in
						// the same pass.
						if ((PoolCanvas.flagBits & PoolCanvas.flagShot) == PoolCanvas.flagShot){
							Network.sendShot();
							// Clears 0x01; the following masks clear 0x02, 0x04 and 0x08.
							PoolCanvas.flagBits &= 0x7fe;
						}
						else
						if ((PoolCanvas.flagBits & PoolCanvas.flagAck) == PoolCanvas.flagAck){
							Network.sendAck();
							PoolCanvas.flagBits &= 0x7fd;
						}
						else
						if ((PoolCanvas.flagBits & PoolCanvas.flagToss) == PoolCanvas.flagToss){
							Network.sendCoinInfo();
							PoolCanvas.flagBits &= 0x7fb;
						}
						else
						if ((PoolCanvas.flagBits & PoolCanvas.flagBet) == PoolCanvas.flagBet){
							Network.sendBets();
							PoolCanvas.flagBits &= 0x7f7;
						}
					}
					catch (Exception e){
					}
					
					// This block is entered only with a connection or in local play. So this holds
					// only if connected dropped during the sends above, for example through
					// onError on another thread.
					if (!connected && !PoolCanvas.finished) {
						looping = false;
					}
				}
				
			    // Local play polls every 50 ms. Otherwise the loop waits sendFrequency ms, which
			    // Pool sets from Send-Frequency or to 5000.
			    if (PoolCanvas.finished){
			    	
			    	Thread.sleep(50);
			    }
				else {
					Thread.sleep(Network.sendFrequency);
				}
			}
			catch(InterruptedException e) {
			}
		}
		// Reached however the loop ends, whether looping was cleared or a newer thread took over.
		started = false;
	}
	

	// JCIMpNotification callback for incoming messages
	public final void onMessage(String shout) {
		if (shout == null || shout.length() == 0) {
			return;
		}
		// A message starting with 'W' or '.' counts as the server's ready signal and is not
		// decoded.
		if(shout.charAt(0) == 'W' ||
				   shout.charAt(0) == '.') {
			Network.markReady();
		}		
		else {
		// decoder.parse returns the message kind. Kinds not listed fall through without effect.
		int type = decoder.parse(shout);
        	String extra = "error";
        	switch(type) {                                 
        		// Kind 4 stores the name in leftPlayerName, restarts disconnectTimer and drops the
        		// player list.
        		case 4:
                	PoolCanvas.leftPlayerName = decoder.getName();
                	PoolCanvas.disconnectTimer = 0;
                	PoolCanvas.playerList = null;
                	break;
                case 7:
                	// In kind 7, "C1" or any text starting "C2" is a request from the named
                	// player. In screens 47 and 2, other text is chat. Elsewhere, any text is also
                	// stored as a request.
                	extra = decoder.getExtra();
               		if ((extra.compareTo("C1") == 0) || 
		            	extra.startsWith("C2")) {
                		PoolCanvas.incomingRequest = decoder.getExtra();
                      	PoolCanvas.requester = decoder.getName();
                      	PoolCanvas.waitTicks = 0;
                      	
                      	break;                   	
              		}  
               		else
               		if ((PoolCanvas.screenId == 47) || 
               			(PoolCanvas.screenId == 2)) {
                		// The paint thread wraps text into the same lines, so the line is wrapped and added in one go.
                		synchronized (PoolCanvas.class) {
                		// Each chat line shown restarts messageTimer at messageDuration.
                		PoolCanvas.messageTimer = PoolCanvas.messageDuration;
            
                		// A code of the form CXQn, CXWn or CXZn, with a digit in the fourth place,
                		// picks a canned phrase: quickMessagesLobby, textTauntsBase or
                		// quickMessagesGame plus n. "CXW3" gives textTauntsBase + 3. Only one
                		// digit is read, so "CXQ12" gives quickMessagesLobby + 1.
                		if (extra.length() >= 4 && Character.isDigit(extra.charAt(3))) {
	              			if (extra.substring(0, 3).compareTo("CXQ") == 0) {
		            			PoolCanvas.quickMessage = PoolCanvas.quickMessagesLobby + 
		            			    Integer.parseInt(extra.substring(3, 4));	 
		            			PoolCanvas.drawWrappedText(PoolCanvas.canvasGraphics, Pool.canvas.getBabbleWord(PoolCanvas.quickMessage), 10, 0, 0xffffff, 0);
	              			}	              			
	              			else 
		            		if (extra.substring(0, 3).compareTo("CXW") == 0) {
		            			PoolCanvas.quickMessage = PoolCanvas.textTauntsBase + 
		            			    Integer.parseInt(extra.substring(3, 4));	 
		            			PoolCanvas.drawWrappedText(PoolCanvas.canvasGraphics, Pool.canvas.getBabbleWord(PoolCanvas.quickMessage), 10, 0, 0xffffff, 0);
	              			}
	              			else 
		            		if (extra.substring(0, 3).compareTo("CXZ") == 0) {
		            			PoolCanvas.quickMessage = PoolCanvas.quickMessagesGame + 
		            			    Integer.parseInt(extra.substring(3, 4));	 
		            			PoolCanvas.drawWrappedText(PoolCanvas.canvasGraphics, Pool.canvas.getBabbleWord(PoolCanvas.quickMessage), 10, 0, 0xffffff, 0);
	              			}           	              			
	              			else {
                				// A digit in the fourth place with any other prefix is shown as
                				// sent.
                				PoolCanvas.drawWrappedText(PoolCanvas.canvasGraphics, decoder.getExtra(),
								     10, 0, 0xffffff, 0);
	              			 }
                		}
                		else {
	                		PoolCanvas.drawWrappedText(PoolCanvas.canvasGraphics, decoder.getExtra(),
								     10, 0, 0xffffff, 0);
                		}

                		// chatIndex keeps logCount as it was before the sender's name is appended.
                		PoolCanvas.chatIndex = PoolCanvas.logCount;
                		PoolCanvas.appendLog(decoder.getName());
                		PoolCanvas.messageShown = 1;
                		}
                		
                		break;                                                                                                                                
                	}                                                                                                                                                                                                                                
              		else {
              	  	   PoolCanvas.incomingRequest = decoder.getExtra();
                	   PoolCanvas.requester = decoder.getName();
                	   PoolCanvas.waitTicks = 0;
                      	
                	   break;                                                         
               		}                                                                                                                       
               	case 8:
                	// Kind 8 keeps the zone names as the string form of what getNames returns, and
                	// drops the player list.
                	PoolCanvas.zoneNames = decoder.getNames().toString();
                	PoolCanvas.playerList = null;
                	break;                             
                case 9:
                	PoolCanvas.maxId = decoder.getCount();
                	break;                      
                case 10:
                	PoolCanvas.idTable = decoder.getHandlers();
                	break;          
                case 15:
                // Kinds 15, 16 and 17 all replace playerList with the decoded entries.
                case 17: 
                	PoolCanvas.playerList = null;
                	PoolCanvas.playerList = decoder.getEntries();
                	break;         
                case 16:
                	PoolCanvas.playerList = null;
                	PoolCanvas.playerList = decoder.getEntries();
                	break;                                       
                case 2: // game data from another player
                	// Game data carrying this player's own name is skipped. Other data goes to
                	// Network.dispatch with the sender's name.
                	if(!PoolCanvas.playerName.equals(decoder.getName())) {
                		Network.dispatch(decoder.getName(), decoder.getValue());
                	}                                                                     
        		}                                                                
		}

	}

	// JCIMpNotification callback for errors
	public final void onError(int code, Throwable t){
		// Any library error ends the session. Because disconnect sets ready, a waitForResponse
		// still polling returns 0.
		disconnect();
	}
	
	/**
	 * In local play the message goes back through PoolCanvas.writeString instead of the server.
	 */
	public final void dispatchMessage(String s){
		if (PoolCanvas.finished){
			PoolCanvas.writeString(s);
		}
		else {
		    // Needs a prior connect, since multiplayer is null before it and after disconnect.
		    multiplayer.sendPlay(s);
		}
	}
}
