import com.dranevel.mserver.jci.JCI;
import com.dranevel.mserver.jci.JCIEx;
import com.dranevel.mserver.jci.JCIMp;
import com.dranevel.mserver.jci.JCIMpFullDecoder;
import com.dranevel.mserver.jci.JCIMpNotification;

import javax.microedition.midlet.MIDlet;

/**
 * Single connection holder. The run loop sends whatever PoolCanvas.sendFlags asks for, and
 * callback C handles each incoming message, on whichever thread the library uses to call it.
 */
public class Comm implements Runnable, JCIMpNotification{
	private static Comm instance = null;
	private JCIMp      multiplayer = null;
	public JCI         jci = null;
	private JCIMpFullDecoder decoder = null;
	private int counter = 0;
	
	private static MIDlet midlet  = null;
	private boolean connected     = false;
	private boolean looping       = false;
	
	private boolean waiting  = false;
	private boolean started  = false;
	private boolean threadStarted = false;
	private boolean busy          = false;
	public boolean ready          = false;

	public int state         = 0;
	public static int mode = 0;


	/**
	 * Creates the single instance on first use. initialize must run before connect or the text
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
		midlet = parent;
		jci = new JCI(midlet);
		ready = false;
	}

	public final boolean isConnected(){
		return connected;
	}

	/**
	 * Always returns 1 and sets connected at once. The server's readiness arrives later through
	 * callback C, which calls Network.markReady.
	 */
	public final int connect(){
		System.out.println("here 4a");
		multiplayer = new JCIMp(midlet, this);
		System.out.println("here 4b");
		decoder = new JCIMpFullDecoder();
		System.out.println("here 4c");
		multiplayer.I(PoolCanvas.playerName, "Pool3DMP2"); 
		System.out.println("here 4d");
		connected = true;
		return 1;
	}
	
	/**
	 * disconnect clears threadStarted, so a later call can start a new loop thread.
	 */
	public final void startThread(){
		if(!threadStarted){
		    new Thread(this).start();
		}	
		threadStarted = true;	
	}	

	/**
	 * Setting ready to true releases Network.waitForResponse with result 0. Clearing looping ends
	 * run after its current pass.
	 */
	public final void disconnect(){
		started   = false;
		waiting   = false;
		connected = false;
		if(multiplayer != null){
			multiplayer.I();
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
	 * Returns "" on JCIEx. run treats "" as a failed name and sets gameState 32.
	 */
	public final String sendText(String txt){
		String s = "";
		try {
			s = jci.Z(txt);
		} catch(JCIEx e) {
			System.out.println("Exception "+e.toString());
		}
		return s;
	}
	
	
	/**
	 * Returns the literal "error" on failure, not "".
	 */
	public final String getNick(){
		String s = "";
		try {
			s = jci.I();
		} catch(JCIEx e) {
			System.out.println("Exception in get nick "+e.toString());
			return "error";
		}
		return s;
	}
	
	public final void setNick(String nick){
		PoolCanvas.gameEntries = null;
		multiplayer.Z(nick);
	}
	
	public final void sendRequest(){
		multiplayer.Z();
	}
	
	public final void sendChat(String s){
		multiplayer.C(s);
	}
	
	public final void sendInt(int ival){
		multiplayer.I(ival);
	}
		
	public final void sendStatus(){
		multiplayer.C();
	}
	
	public final void sendPair(String nick, String game){
		multiplayer.Z(nick, game);
	}
	
	/**
	 * The jci wrappers below swallow every exception. Callers get no failure signal, only the
	 * default return value.
	 */
	public final void sendSignal(int signal){
		try { 
			jci.Z(signal);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Returns 0 when the call fails.
	 */
	public final int getCount(){
		int count = 0;
		
		try { 
			count = jci.Z();
		} catch(Exception e) {
		}
		return count;
	}
	
	public final void sendValue(int val){
		try { 
			jci.B(val);
		} catch(Exception e) {
		}
	}
	
	public final void sendCode(int val){
		try { 
			jci.I(val);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Returns "Not Available" when the call fails.
	 */
	public final String getSlotValue(int s){
		String val="Not Available";
		
		try { 
			val = jci.C(s);
		} catch(Exception e) {
		}
		return val;
	}
	
	public final String getStatusText(String s){
		String val="Not Available";
		
		try { 
			val = jci.C();
		} catch(Exception e) {
		}
		return val;
	}
	
	
	/**
	 * Each PoolCanvas.*Done flag equal to 0 runs its step once and then sets it to 1. connectDone
	 * blocks the loop inside waitForResponse. nameDone stays 0 while the server returns "", so
	 * that step repeats on every pass.
	 */
	public final void run() {
		started = true;
		looping = true;
		while(looping) {
			try {				
				if (PoolCanvas.connectDone == 0){
					PoolCanvas.connectResult = Network.waitForResponse();
					PoolCanvas.connectDone = 1;
				}
				
				if (PoolCanvas.nameDone == 0){
					String h = sendText(PoolCanvas.playerNames[0]);
					if (h.compareTo("") == 0){
						PoolCanvas.gameState = 32;
					}
					else {
						PoolCanvas.nameDone = 1;
                        PoolCanvas.playerNames[0] = h;
                        PoolCanvas.shortNames[0] = h;
						PoolCanvas.playerName = h;
						sendSignal(100);
						PoolCanvas.playerCounts[0] = 100;
						// Names over 8 characters get a shortened form: 8 characters plus ".", so
						// a 12-character name shows as 9.
						if (h.length() > 8){
                            PoolCanvas.shortNames[0] = h.substring(0, 8) + ".";
						}
					}
				}
						
				if (PoolCanvas.nickDone == 0){
					PoolCanvas.nick = getNick();
					PoolCanvas.playerCounts[0] = getCount();
					PoolCanvas.nickDone = 1;
				}

				if (PoolCanvas.slotDone == 0){
					PoolCanvas.slotValue = getSlotValue(8);
					PoolCanvas.slotDone = 1;
				}
				
				if (PoolCanvas.statusDone == 0){
					PoolCanvas.statusText = getStatusText(PoolCanvas.playerNames[0]);
					PoolCanvas.statusDone = 1;
				}

				// Reads as (!busy && connected) || localPlay. Local play sends even when not
				// connected.
				if (!busy && connected || PoolCanvas.localPlay){
					try {
						
						// Each pass sends at most one message from each of three else-if chains:
						// timer/command, pool info/reset/values/name/stats, and pool
						// state/ack/coin/pool info.
						if ((PoolCanvas.sendFlags & PoolCanvas.FLAG_TIMER) == PoolCanvas.FLAG_TIMER){
							Network.sendTimer();
							// Every mask keeps only bits 0x001 to 0x400 less one bit. 0x7ef drops
							// 0x10, and any flag bit above 0x400 is lost on each send.
							PoolCanvas.sendFlags &= 0x7ef;
						}
						else
						if ((PoolCanvas.sendFlags & PoolCanvas.FLAG_COMMAND) == PoolCanvas.FLAG_COMMAND){
							Network.sendCommandCode(PoolCanvas.commandCode);
							PoolCanvas.sendFlags &= 0x7df;
						}	
						
						if ((PoolCanvas.sendFlags & PoolCanvas.FLAG_POOL_INFO) == PoolCanvas.FLAG_POOL_INFO){
							Network.sendPoolInfo();
							PoolCanvas.sendFlags &= 0x7bf;
						}
						else
						if ((PoolCanvas.sendFlags & PoolCanvas.FLAG_RESET) == PoolCanvas.FLAG_RESET){
							Network.sendReset();
							PoolCanvas.sendFlags &= 0x77f;
						}

						else 
						if ((PoolCanvas.sendFlags & PoolCanvas.FLAG_VALUES) == PoolCanvas.FLAG_VALUES){
							Network.sendQuad(PoolCanvas.aimMode, PoolCanvas.aimX,
											 PoolCanvas.aimY, PoolCanvas.aimAngle);
							PoolCanvas.sendFlags &= 0x6ff;
						}
						else 
						if ((PoolCanvas.sendFlags & PoolCanvas.FLAG_NAME) == PoolCanvas.FLAG_NAME){
							Network.sendDeckInfo();
							PoolCanvas.sendFlags &= 0x5ff;
						}
						else 
						if ((PoolCanvas.sendFlags & PoolCanvas.FLAG_STATS) == PoolCanvas.FLAG_STATS){
							Network.sendStats();
							PoolCanvas.sendFlags &= 0x3ff;
						}
						
						
						if ((PoolCanvas.sendFlags & PoolCanvas.FLAG_POOL_STATE) == PoolCanvas.FLAG_POOL_STATE){
							Network.sendPoolState();
							PoolCanvas.sendFlags &= 0x7fe;
						}
						else
						if ((PoolCanvas.sendFlags & PoolCanvas.FLAG_ACK) == PoolCanvas.FLAG_ACK){
							Network.sendPoolRequest();
							PoolCanvas.sendFlags &= 0x7fd;
						}
						else
						if ((PoolCanvas.sendFlags & PoolCanvas.FLAG_COIN) == PoolCanvas.FLAG_COIN){
							Network.sendCoinInfo();
							PoolCanvas.sendFlags &= 0x7fb;
						}
						else
						if ((PoolCanvas.sendFlags & PoolCanvas.FLAG_POOL_INFO) == PoolCanvas.FLAG_POOL_INFO){
							Network.sendPoolInfo();
							PoolCanvas.sendFlags &= 0x7f7;
						}
					}
					catch (Exception e){
					}
					
					// Outside local play the loop ends once connected is false.
					if (!connected && !PoolCanvas.localPlay) {
						looping = false;
					}
				}
				
			    // Local play polls every 50 ms. Otherwise the pause is Network.sendFrequency ms,
			    // 500 by default.
			    if (PoolCanvas.localPlay){
			    	
			    	Thread.sleep(50);
			    }
				else {
					Thread.sleep(Network.sendFrequency);
				}
			}
			catch(InterruptedException e) {
			}
		}
		started = false;
	}
	

	// JCIMpNotification callback for incoming messages
	public final void C(String shout) {
		// Empty or null shouts are ignored before charAt(0) is read.
		if (shout == null || shout.length() == 0) {
			return;
		}
		// A first character of 'W' or '.' only signals readiness and carries no decoded content.
		if(shout.charAt(0) == 'W' ||
				   shout.charAt(0) == '.') {
			Network.markReady();
		}		
		else {
		// decoder.Z returns the message kind. Kinds not listed fall through without effect.
		int row = decoder.Z(shout);
        	String extra = "error";
        	switch(row) {                                 
        		case 4:
                	PoolCanvas.inviteFrom = decoder.I();
                	PoolCanvas.inviteState = 0;
                	PoolCanvas.gameEntries = null;
                	break;
                case 7:
                	extra = decoder.C();
               		// "C1" or anything starting with "C2" is stored as a pending message in any
               		// game state.
               		if ((extra.compareTo("C1") == 0) || 
		            	extra.startsWith("C2")) {
                		PoolCanvas.messageText = decoder.C();
                      	PoolCanvas.messageFrom = decoder.I();
                      	PoolCanvas.messageState = 0;
                      	
                      	break;                   	
              		}  
               		else
               		if ((PoolCanvas.gameState == 47) || 
               			(PoolCanvas.gameState == 2)) {
                		PoolCanvas.messageTimer = PoolCanvas.messageDuration;
            
                		if (extra.length() >= 4 && Character.isDigit(extra.charAt(3))) {
	              			if (extra.substring(0, 3).compareTo("CXQ") == 0) {
		            			PoolCanvas.quickMessage = PoolCanvas.quickMessageBaseQ + 
		            			    Integer.parseInt(extra.substring(3, 4));	 
	              			}	              			
	              			else 
		            		if (extra.substring(0, 3).compareTo("CXW") == 0) {
		            			PoolCanvas.quickMessage = PoolCanvas.quickMessageBaseW + 
		            			    Integer.parseInt(extra.substring(3, 4));	 
	              			}
	              			else 
		            		if (extra.substring(0, 3).compareTo("CXZ") == 0) {
		            			PoolCanvas.quickMessage = PoolCanvas.quickMessageBaseZ + 
		            			    Integer.parseInt(extra.substring(3, 4));	 
	              			}           	              			
	              			else {
                				PoolCanvas.setMessage(PoolCanvas.messageArea, decoder.C(),
								     10, 0, 0xffffff, 0);
	              			 }
                		}
                		else {
	                		PoolCanvas.setMessage(PoolCanvas.messageArea, decoder.C(),
								     10, 0, 0xffffff, 0);
                		}

                		PoolCanvas.setMessageSender(decoder.I());
                		PoolCanvas.messageShown = 1;
                		
                		break;                                                                                                                                
                	}                                                                                                                                                                                                                                
              		else {
              	  	   PoolCanvas.messageText = decoder.C();
                	   PoolCanvas.messageFrom = decoder.I();
                	   PoolCanvas.messageState = 0;
                      	
                	   break;                                                         
               		}                                                                                                                       
               	case 8:
                	PoolCanvas.zoneNames = decoder.B().toString();
                	PoolCanvas.gameEntries = null;
                	break;                             
                case 9:
                	PoolCanvas.roomCount = decoder.F();
                	break;                      
                case 10:
                	PoolCanvas.spaceInfo = decoder.J();
                	break;          
                case 15:
                case 17: 
                	PoolCanvas.gameEntries = null;
                	PoolCanvas.gameEntries = decoder.D();
                	break;         
                case 16:
                	PoolCanvas.gameEntries = null;
                	PoolCanvas.gameEntries = decoder.D();
                	break;                                       
                // Game data whose sender equals playerName is skipped, so this player's own
                // broadcasts are not applied.
                case 2: // game data from another player
                	if(!PoolCanvas.playerName.equals(decoder.I())) {
                		Network.dispatch(decoder.I(), decoder.Z());
                	}                                                                     
        		}                                                                
		}

	}

	// JCIMpNotification callback for errors
	public final void I(int code, Throwable t){
		// Any reported error drops the whole connection.
		disconnect();
	}
	
	/**
	 * In local play the message goes back through PoolCanvas.receiveLocal instead of the server.
	 */
	public final void dispatchMessage(String s){
		if (PoolCanvas.localPlay){
			PoolCanvas.receiveLocal(s);
		}
		else {
		    multiplayer.I(s);
		}
	}
}
