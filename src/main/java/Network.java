/**
 * Encodes and decodes the game's peer messages, each a type number followed by fields, every part
 * ended by '|', as in "16|1|2|3|4|". The senders build a string from PoolCanvas fields and hand it
 * to Comm.dispatchMessage, and Comm's loop calls most of them when flagBits asks. Incoming game
 * data reaches dispatch, as from Comm.onMessage, which strips the type and calls the matching
 * receive method to write PoolCanvas fields. waitForResponse and markReady work across threads
 * through the volatile received flag, and cueBusy links sendShot, receiveShot, sendAck and
 * receiveAck.
 */
public class Network
{
	/**
	 * The time in milliseconds between passes of Comm's loop. Pool overwrites it at construction
	 * and derives timeoutTicks from it.
	 */
	public static int  sendFrequency = 500;
	public static long lastSent      = 0;
	/**
	 * Written by markReady on the library's callback thread and read by waitForResponse on the
	 * loop thread, hence volatile.
	 */
	public static volatile boolean received = false;

	/**
	 * Opens the session, then polls every 40 ms. It returns 1 once markReady sets received, or 0
	 * as soon as Comm.ready is true, which disconnect also sets. With neither, it does not return.
	 */
	public static final int waitForResponse(){
		int returnVal = 1;
		// Cleared before connect, so a ready signal that arrives during joinGame still ends the
		// wait.
		received  = false;

		Comm.getInstance().connect();
		
		while (!received){
		if (Comm.getInstance().ready) {
				returnVal = 0;
				break;
			}
			try { Thread.sleep(40); } catch (Exception e2) {}
		}

		return returnVal;
	}

	/**
	 * Builds "type|field|", so sendPair(13, 2) sends "13|2|".
	 */
	public static final void sendPair(int type ,  int field){
		StringBuffer value = null;
		
		value = new StringBuffer();
		value.append(type);
		value.append("|");
		value.append(field);
		value.append("|");
		
		Comm.getInstance().dispatchMessage(value.toString());
		value = null;
	}

	public static final void sendAck(){
		// Type 5 carries the current cueBusy. receiveAck on the other side clears its own cueBusy
		// whatever the number is.
		Network.sendPair(5, PoolCanvas.cueBusy);
	}


	/**
	 * Type 12 sends this side's bet and its confirmed bet (playerBet, -1 until confirmed), read by
	 * receiveBets.
	 */
	public static final void sendBets() 
	{
		StringBuffer value = null;
		
		value = new StringBuffer();
		value.append(12);
		value.append("|");
		value.append(PoolCanvas.bets[0]);
		value.append("|");
		value.append(PoolCanvas.playerBet);
		value.append("|");
		
		Comm.getInstance().dispatchMessage(value.toString());
		value = null;
	}

	public static final void sendCharacter(){
		Network.sendPair(10, PoolCanvas.playerCharacter);
	}
	
	public static final void sendForfeit(){
		// Type 14 always carries 1, and receiveForfeit does not read it.
		Network.sendPair(14, 1);
	}

	public static final void sendChoice(int choice){
		sendPair(13, choice);
	}
	
	public static final void receiveTarget(String fromUserName, 
										   String str){
		// Get first part of the string
		String first = str.substring(0, str.indexOf("|"));
		PoolCanvas.pendingTarget = Integer.parseInt(first);

	}

	/**
	 * Type 16, so sendAim(1, 40, 60, 90) sends "16|1|40|60|90|".
	 */
	public static final void sendAim(int mode, int x, int y, int angle ) 
	{
		StringBuffer value = null;
		
		value = new StringBuffer();

		value.append(16);
		value.append("|");
		value.append(mode);
		value.append("|");
		value.append(x);
		value.append("|");
		value.append(y);
		value.append("|");
		value.append(angle);
		value.append("|");

		Comm.getInstance().dispatchMessage(value.toString());
		value = null;
	}

	public static final void sendName() 
	{
		StringBuffer value = null;
		
		value = new StringBuffer();
		value.append(18);
		value.append("|");
		// A name containing '|' would be cut at that point by receiveName.
		value.append(PoolCanvas.playerNames[0]);
		value.append("|");
		
		Comm.getInstance().dispatchMessage(value.toString());
		value = null;
	}

	/**
	 * Fills slot 1 of playerNames and displayNames with the text before the first '|'. Unlike the
	 * local name, it is not shortened to 8 characters for display.
	 */
	public static final void receiveName(String str){
		int    offset = str.indexOf("|");
		
        PoolCanvas.playerNames[1] = str.substring(0, offset);
        PoolCanvas.displayNames[1] = str.substring(0, offset);
	}


	public static final void sendSettings() 
	{
		StringBuffer value = null;
		
		value = new StringBuffer();
		// Type 19 carries the three fields in the order receiveSettings reads them.
		value.append(19);
		value.append("|");
		value.append(PoolCanvas.gameMode);
		value.append("|");
		value.append(PoolCanvas.matchLength);
		value.append("|");
		value.append(PoolCanvas.settingsConfirmed);
		value.append("|");
		
		Comm.getInstance().dispatchMessage(value.toString());
		value = null;
	}


	/**
	 * Fields are gameMode|matchLength|settingsConfirmed, the Bluetooth match settings. On the side
	 * without a server the first two overwrite PoolCanvas.gameMode and matchLength. Otherwise in
	 * screenId 20 a reply is flagged. The third is always stored as remoteReady.
	 */
	public static final void receiveSettings(String str){
		int    first_offset  = str.indexOf("|");
		int    second_offset = str.indexOf("|", first_offset + 1);
		int    third_offset  = str.indexOf("|", second_offset + 1);
		String first         = null;
		String second        = null;
		String third         = null;

		if (PoolCanvas.server == null) 
		{
			first  = str.substring(0, first_offset);
			second = str.substring(first_offset + 1, second_offset);
			PoolCanvas.gameMode = Integer.parseInt(first);
			PoolCanvas.matchLength = Integer.parseInt( second );
		}
		else 
		{
		    if (PoolCanvas.screenId == 20) 
		    {
		    	PoolCanvas.flagBits = PoolCanvas.flagBits | PoolCanvas.flagSettings;
		    }
		}

		// With only two '|' in the string, third_offset is -1 and substring throws. dispatch
		// catches this, so remoteReady keeps its old value, although the first two fields may
		// already be stored.
		third  = str.substring(second_offset + 1, third_offset);
		PoolCanvas.remoteReady = Integer.parseInt(third);
	}

	/**
	 * Writes the opponent's aim into ball 0's position and cueAngle. It needs four '|'-ended
	 * fields; otherwise the index error goes up to dispatch.
	 */
	public static final void receiveAim(String fromUserName, 
										
										   String str){

		int index1   = str.indexOf("|");
		int index2   = str.indexOf("|",index1 + 1);
		int index3   = str.indexOf("|",index2 + 1);
		int index4   = str.indexOf("|",index3 + 1);
		// Get first part of the string
		String    mode = "";
		String    x = "";
		String    y = "";
		String    angle = "";
		
		// ignored while an acknowledgement is pending
		if (PoolCanvas.cueBusy > 0) {
			return;
		}
		
		mode = str.substring(0, index1);
		x = str.substring(index1 + 1, index2);
		y = str.substring(index2 + 1, index3);
		angle = str.substring(index3 + 1, index4);
		
		PoolCanvas.remoteAimMode = Integer.parseInt(mode);                 
		PoolCanvas.ballX[0]   = Integer.parseInt(x);                 
		PoolCanvas.ballY[0]   = Integer.parseInt(y);   
		PoolCanvas.cueAngle      = Integer.parseInt(angle);   


	}



	/**
	 * Type 3 carries nine shot fields. Nothing is sent in autoPlayLocked mode. After sending,
	 * cueBusy blocks incoming aim values until a type 5 message clears it.
	 */
	public static final void sendShot() 
	{
		StringBuffer value = null;
		
		if (PoolCanvas.autoPlayLocked) {
			return;
		}
		
		value = new StringBuffer();
		value.append(3);
		value.append("|");
		value.append(PoolCanvas.savedPower);
		value.append("|");
		value.append(PoolCanvas.shotSpin);
		value.append("|");
		value.append(PoolCanvas.savedBallX);
		value.append("|");
		value.append(PoolCanvas.savedBallY);
		value.append("|");
		value.append(PoolCanvas.savedAimSpin);
		value.append("|");
		value.append(PoolCanvas.savedSpin);
		value.append("|");
		value.append(PoolCanvas.savedAngle);
		value.append("|");
		value.append(PoolCanvas.savedAngleIndex);
		value.append("|");
		value.append(PoolCanvas.syncFlags);
		value.append("|");
		
		Comm.getInstance().dispatchMessage(value.toString());
		System.out.println("Sending Pool Info: "+value.toString());
		value = null;

		
		PoolCanvas.cueBusy = 1;
	}


	/**
	 * Parsing stops at the first missing or non-numeric field, which leaves that field and all
	 * later ones at 0. The shot is still applied with those zeros.
	 */
	public static final void receiveShot(String fromUserName, 
											 String str)
	{
		System.out.println("Received Pool Info: "+str);
		int    first, second, third, fourth, fifth, sixth, seventh, 
		       eighth, ninth, checksum;
		
		first = second = third = fourth = fifth = sixth = seventh = eighth = ninth = checksum = 0;
		
		int index1   = str.indexOf("|");
		int index2   = str.indexOf("|",index1 + 1);
		int index3   = str.indexOf("|",index2 + 1);
		int index4   = str.indexOf("|",index3 + 1);
		int index5   = str.indexOf("|",index4 + 1);
		int index6   = str.indexOf("|",index5 + 1);
		int index7   = str.indexOf("|",index6 + 1);
		int index8   = str.indexOf("|",index7 + 1);
		int index9   = str.indexOf("|",index8 + 1);		
		
		try {
			first   = Integer.parseInt(str.substring(0, index1));
			
			second   = Integer.parseInt(str.substring(index1 + 1, index2));
			
			third   = Integer.parseInt(str.substring(index2 + 1, index3));
			
			fourth   = Integer.parseInt(str.substring(index3 + 1, index4));
	
			fifth      = Integer.parseInt( str.substring(index4 + 1, index5) );
			
			sixth        = Integer.parseInt( str.substring(index5 + 1, index6) );
			
			seventh = Integer.parseInt(str.substring(index6 + 1, index7));
			
			eighth    = Integer.parseInt(str.substring(index7 + 1, index8));

			ninth    = Integer.parseInt(str.substring(index8 + 1, index9));
			
			// execute checksum here
			checksum = first + second + third + fourth + fifth +
				sixth + seventh + eighth + ninth;
		}
		catch (Exception e){
		}

		System.out.println("Checksum: "+checksum);
		
			// Fields arrive in sendShot's order: power, spin, ball x and y, two spin values,
			// angle, angle index and syncFlags.
			PoolCanvas.shotTimer = 0;
			PoolCanvas.aimPowerLevel  = first;
			PoolCanvas.spins[0]  = second;
			PoolCanvas.ballX[0] = third;
			PoolCanvas.ballY[0]  = fourth;
			PoolCanvas.aimSpinX = fifth;
			PoolCanvas.aimSpinY = sixth;
			PoolCanvas.ballAngle[0] = seventh;
			PoolCanvas.angleIndex = eighth;
			PoolCanvas.syncFlags = ninth;		   	
			PoolCanvas.strokeStage = 1;	
			
			PoolCanvas.cueBusy = 1; // Signal received acknowledgement has to be sent	
	}


	/**
	 * The parsed value is discarded. A non-numeric field throws before cueBusy is cleared, so
	 * the flag stays set.
	 */
	public static final void receiveAck(String fromUserName,
												String str){
		int index1   = str.indexOf("|");
		
		Integer.parseInt(str.substring(0, index1));
		

		PoolCanvas.cueBusy = 0;
	}



	public static final void sendCoinInfo() 
	{
		Network.sendPair(11, PoolCanvas.tossResult);
		System.out.println("Sent Coin Info: ");
	}

	/**
	 * Applied only while tossResult is negative. A value of 3 gives angle 3072 and side 2. A value
	 * of 1 gives angle 1024 and side 0.
	 */
	public static final void receiveCoinInfo(String fromUserName, String str) 
	{
		int offset = str.indexOf( "|" );
		
		// A non-negative tossResult means the toss is already settled, so later type 11 messages
		// change nothing.
		if (PoolCanvas.tossResult >= 0) {
			return;
		}
		
		PoolCanvas.coinAngle      = (Integer.parseInt(str.substring(0, offset)) & 3) * 1024;
		PoolCanvas.tossSide     = Integer.parseInt( str.substring(0, offset)) & 2;
		PoolCanvas.tossResult       = Integer.parseInt( str.substring(0, offset)) & 2;
	}



	/**
	 * "500|-1|" stores 500 in bets[1] and -1 in opponentBet.
	 */
	public static final void receiveBets(String fromUserName, String str) 
	{
		int offset = str.indexOf( "|" );
		int offset2 = str.indexOf( "|", offset + 1 );
		
		PoolCanvas.bets[1] = Integer.parseInt(str.substring(0, offset));
		PoolCanvas.opponentBet  = Integer.parseInt( str.substring(offset + 1, offset2) );
	}



	/**
	 * A received character raises flagCharacter, to answer with this side's character, while the
	 * opponent's is still unknown and screenId is not 54 (which sends it every frame). Answering
	 * every character would keep two phones past 54 sending characters to each other for ever.
	 */
	public static final void receiveCharacter(String fromUserName, String str){
		int offset = str.indexOf( "|" );


		if (PoolCanvas.screenId != 54 && PoolCanvas.opponentChoice == -1) {
			PoolCanvas.flagBits = PoolCanvas.flagBits | PoolCanvas.flagCharacter;
		}

		// A field without '|' only raises the flag.
		if (offset != -1) {
			PoolCanvas.opponentChoice = Integer.parseInt(str.substring(0, offset));

			if (PoolCanvas.autoPlayLocked) 
			{
				// Here the choice comes instead from the sender name's second character, whose low
				// three bits give 0 to 7, and 6 or 7 drop by 2. For 'b' (0x62) this gives 2. A
				// one-character name throws, and dispatch catches it.
				PoolCanvas.opponentChoice = fromUserName.charAt(1) & 0x7;
				
				if (PoolCanvas.opponentChoice > 5) 
				{
					PoolCanvas.opponentChoice -= 2;
				}
			}

		}
	}



	public static final void receiveForfeit(String fromUserName, String str)
	{
		// Neither argument is read; the message alone ends the match.
		PoolCanvas.resetCount = 0;
		PoolCanvas.currentFrame  = PoolCanvas.framesToWin;
		Pool.canvas.prizeAwarded = 0;
		// the other side forfeited, so this side wins, as the forfeit gave it there, and the game
		// saved for a resume is over, as it is there
		PoolCanvas.winner = 0;
		PoolCanvas.screenId = 14;
		Pool.canvas.highScores.saveGameState(Pool.canvas, 2);
	}



	/**
	 * "16|1|2|3|4|" calls receiveAim with "1|2|3|4|". Unknown types are ignored. Only
	 * number-format and index errors are caught here.
	 */
	public static final void dispatch(String fromUserName, String str){
		int offset, type;

		// A null string or one without '|' is dropped.
		if (str == null) {
			return;
		}

		offset = str.indexOf("|");
		if (offset < 0) {
			return;
		}

		try {
			type = Integer.parseInt(str.substring(0, offset));
			// These are separate if statements, but each tests a different type, so at most one
			// receiver runs.
			if (type == 11){
				Network.receiveCoinInfo(fromUserName, str.substring(offset+1));
			}
			if (type == 3){
				Network.receiveShot(fromUserName, str.substring(offset+1));
			}
			if (type == 5){
				Network.receiveAck(fromUserName, str.substring(offset+1));
			}
			if (type == 12){
				Network.receiveBets(fromUserName, str.substring(offset+1));
			}
			if (type == 18){
				Network.receiveName(str.substring(offset+1));
			}
			if (type == 19){
				Network.receiveSettings(str.substring(offset+1));
			}
			if (type == 10){
				Network.receiveCharacter(fromUserName, str.substring(offset+1));
			}
			if (type == 13){
				Network.receiveTarget(fromUserName, str.substring(offset+1));
			}
			if (type == 14){
				Network.receiveForfeit(fromUserName, str.substring(offset+1));
			}
			if (type == 16){
				Network.receiveAim(fromUserName, str.substring(offset+1));
			}
		}
		catch (NumberFormatException e) {
		}
		catch (IndexOutOfBoundsException e) {
		}
	}

	/**
	 * Called by Comm.onMessage on a 'W' or '.' message, which makes waitForResponse return 1.
	 */
	public static final void markReady(){
		received = true;
	}	
}
