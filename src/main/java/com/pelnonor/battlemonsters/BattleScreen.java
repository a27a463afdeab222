/*
 * Runs a small monster-battle game on a phone canvas. The game thread in run clears a 96 by 64
 * off-screen buffer, draws the screen for the current integer state, and advances that state,
 * while paint centres the buffer on the display. Key events arrive on the UI thread. They set
 * flags that handleKeys consumes at once, and the game thread reads them on its next frame, so
 * both threads share the key flags, state and the battle fields. Battles either run locally
 * against a generated enemy or swap DataOutputStream packets with another phone through
 * SmsTransport. Player stats come from loadMonsterData or loadGame, and saveGame writes them back
 * in the same field order.
 */
package com.pelnonor.battlemonsters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BattleScreen extends Canvas
   implements Runnable
{
	/**
	 * Characters of the phone-number entry grid, laid out four to a row; charIndex points into
	 * this string.
	 */
	private String keyChars = "0123456789+";
	private Image backBuffer;	
	private Graphics bufferGraphics;
	private Thread thread;
	private Random random = new Random();
	private Image images[];
	private int menuIndex;
	private int charIndex;
	/**
	 * Number of coming paint calls that draw the buffer at a random offset; each paint while it is
	 * above zero uses up one.
	 */
	private int shakeFrames;
	private String phoneNumber;
	private String message;
	private byte packet[];
	private SmsTransport link;
	/**
	 * Set to 1 by hostGame and to 0 by startConnect; only the hosting side sends a reply to the
	 * handshake packet.
	 */
	private int hosting;
	/**
	 * Stays 0 until a handshake packet arrives, then takes the packet's first int, so a nonzero
	 * value means the handshake has been read.
	 */
	private int connected;
	private SpriteAnimation coinSprite;
	private SpriteAnimation playerSprite;
	private SpriteAnimation enemySprite;
	private Stopwatch turnTimer;
	private Image backgroundImage;
	/**
	 * Volatile because victoryScreen spins on the game thread until keyPressed, on the UI thread,
	 * sets it.
	 */
	private volatile boolean actionPressed;
	private boolean upKey;
	private boolean downKey;
	private boolean leftKey;
	private boolean rightKey;
	private boolean backKey;
	private boolean enterKey;
	/**
	 * Screen state read by run and handleKeys: 0 home, 1 number entry, 2 wait for connection, 3
	 * start connect, 4 random battle setup, 5 send handshake, 6 network battle, 7 local battle, 8
	 * victory, 9 defeat, 10 stats.
	 */
	private int state;
	/**
	 * 0 while the player may pick and launch a move, 1 while waiting for the opponent; each attack
	 * routine flips it.
	 */
	private int turnPhase;	
	private Image fontImage;
	/**
	 * Fixed 16-byte entry buffer; inputLength counts the bytes typed, and only that prefix becomes
	 * phoneNumber.
	 */
	private byte inputBuffer[];
	private int inputLength;
	private String playerName;
	private int xp;
	private int xpToLevel;
	private int level;
	private int monsterType;
	private int hp;
	private int maxHp;
	private int power;
	private int speed;
	private int defense;
	private int moveIndex;
	/**
	 * Number of unlocked moves, 1 to 4; move selection cycles only over playerMoves[0] to
	 * playerMoves[moveCount - 1].
	 */
	private int moveCount;
	private LabeledValue playerMoves[];
	private String enemyName;
	/**
	 * XP handed out one point at a time by victoryScreen; set from the enemy level in random
	 * battles and from the received packet in network battles.
	 */
	private int rewardXp;
	private int enemyLevel;
	private int enemyType;
	private int enemyHp;
	private int enemyMaxHp;
	private int enemyPower;
	private int enemySpeed;
	private int enemyDefense;	
	private int enemyMoveIndex;
	private int enemyMoveCount;
	private LabeledValue enemyMoves[];
	
   //
   // constructor
   //
   public BattleScreen()
   {
      //create off screen buffer
      backBuffer = Image.createImage(96, 64);
      // Every screen draws into this 96 by 64 image through bufferGraphics, and paint copies it to
      // the display in one step.
      bufferGraphics = backBuffer.getGraphics();

      //thread
      thread = null;

      //images
      images = new Image[3];

      // the following loads all the images needed for the sprite animation
      try
      {
      	 //font image
         fontImage = Image.createImage("/font5.png");
         
         //images
         backgroundImage = Image.createImage("/bg1.png");
         // An IOException from any load leaves that image and the ones after it null, because the
         // catch below does nothing.
         images[0] = Image.createImage("/images/image0.png");
         images[1] = Image.createImage("/images/image1.png");
         images[2] = Image.createImage("/images/image2.png");
      }
      catch (IOException e)
      {
      }
      
      //coin sprite
      coinSprite = new SpriteAnimation("images/coin", 8);
      
      //stopwatch
      turnTimer = new Stopwatch();
      
      //transport
      link = new SmsTransport();
      // The transport is set up once here, and every network state afterwards polls
      // isMessageReceived on it.
      link.requestWait();
      message = "";
      
      //shake
      shakeFrames = 0;
      
      //init input buffer with nulls;
      inputBuffer = new byte[16]; 
      // Zero bytes mark unused slots, which drawKeyEntry still passes to drawText as part of the
      // 16-byte string.
      for(int i=0; i<inputBuffer.length; i++)
    	  inputBuffer[i] = 0;
       
      //set state
      state = 0;
   }

   /**
    * Centres the buffer on the canvas, for example at (40, 72) on a 176 by 208 screen. While
    * shakeFrames is above zero it also offsets the buffer by a random amount and uses up one shake
    * frame.
    */
   public final void paint(Graphics g)
   {
      //draw screen aligned to center	  
	  
	  //draw buffer
	  int centerX = (getWidth() - 96) / 2;
	  // The whole canvas is cleared to black first, so the margins around the centred buffer stay
	  // black.
	  int centerY = (getHeight() - 64) / 2;
	  g.setColor(0,0,0);
      g.fillRect(0, 0, getWidth(), getHeight());
	  
	  if(shakeFrames == 0)
	  {
         g.drawImage(backBuffer, centerX, centerY, Graphics.LEFT | Graphics.TOP);
	  }
	  else
	  {
		  --shakeFrames;
		  
		  // randomInt(16) gives 0 to 15, so each offset falls between -8 and 7 pixels.
		  int shakeX = randomInt(16) - 8;
		  int shakeY = randomInt(16) - 8;
		  
          g.drawImage(backBuffer, shakeX + centerX, shakeY + centerY, Graphics.LEFT | Graphics.TOP);
	  }	  
   }

   /**
    * Sets a flag for each mapped key and then runs handleKeys at once on the event thread. Flags
    * for star, pound and 5 are cleared only by the code that consumes them, because keyReleased
    * leaves them alone.
    */
   public final void keyPressed(int keyCode)
   {
      switch(keyCode)
      {
      case Canvas.KEY_NUM2:
         upKey = true;
         break;
      case Canvas.KEY_NUM8:
         downKey = true;
         break;
      case Canvas.KEY_NUM4:
         leftKey = true;
         break;
      case Canvas.KEY_NUM6:
         rightKey = true;
         break;
      case Canvas.KEY_STAR:
         backKey = true;
         break;
      case Canvas.KEY_POUND:  
         enterKey = true;
         break;
      case Canvas.KEY_NUM5:
         actionPressed = true;
         break;
      }
      
      // Handling on every press means held keys don't repeat; one press moves a selection by
      // exactly one step.
      handleKeys();
   }

   /**
    * Clears only the four direction flags, so a held direction stays set until release while
    * action, back and enter stay set until a handler consumes them.
    */
   public final void keyReleased(int keyCode)
   {
      switch(keyCode)
      {
         case Canvas.KEY_NUM2:
            upKey = false;
            break;
         case Canvas.KEY_NUM8:
            downKey = false;
            break;
         case Canvas.KEY_NUM4:
            leftKey = false;
            break;
         case Canvas.KEY_NUM6:
            rightKey = false;
            break;
      }
   }

   /**
    * Starts the game loop once the canvas is shown; the null check keeps a second showNotify from
    * starting a second loop.
    */
   public final void showNotify()
   {
      if (thread == null)
      {
         //create new thread
         thread = new Thread(this);
         //start thread
         thread.start();
      }
   }

   /**
    * Clearing the field is what stops the loop: run and victoryScreen both exit once thread no
    * longer points at their own thread.
    */
   public final void hideNotify()
   {
      if (thread != null)
      {
         //stop thread
         thread = null;
      }
   }

   /**
    * Game loop: each pass clears the buffer, draws and advances the current state, asks for a
    * repaint, then sleeps, so one pass is one frame.
    */
   public final void run()
   {
	   //loop until this thread is no longer the current game thread
	   while(thread == Thread.currentThread())
	   {
	      // Clearing here gives each state handler a black buffer to draw on.
	      bufferGraphics.setColor(0,0,0);
	      bufferGraphics.fillRect(0,0,96,64);
	
	      //
	      //select state
	      //
	      
	      //home menu
	      if(state == 0)
	    	drawHomeMenu();
	      //key entry
	      else if(state == 1)
	    	drawKeyEntry();
	      //wait connection
	      else if(state == 2)
	    	drawConnecting();
	      //start connect
	      else if(state == 3)
	    	startConnect();
	      //connecting
	      else if(state == 5)
	    	drawConnecting();
	      //random battle
	      else if(state == 4)
	    	startRandomBattle();
	      //waiting for response
	      else if(state == 6)
	    	  drawWaitResponse();
	      //enemy turn
	      else if(state == 7)
	    	  drawEnemyTurn();
	      //victory
	      else if(state == 8)
	    	  victoryScreen();
	      //loser
	      else if(state == 9)
	    	  defeatScreen();
	      //stats
	      else if(state == 10)
	    	  drawStats();
 
          //refresh
          repaint();

          // The 60 ms sleep sets the frame rate to about 16 frames a second and also sets how fast
          // the sprites and shake frames advance.
          try
          {
            Thread.sleep(60);
          }
          catch (InterruptedException e)
          {
          }
       }
   }
   
   /**
    * Returns a value from 0 to x - 1 by taking nextInt() % x and drawing again whenever the
    * remainder is negative. For example, a draw of -7 with x = 16 is rejected and a draw of 23
    * gives 7; x must be positive, since % by zero throws.
    */
   private int randomInt(int x)
   {
	   int num;
	   
	   do
		   num = random.nextInt() % x;
	   while(num < 0);
	   
	   return num;
   }
   
   /**
    * Builds the enemy sprite and the four-move table for enemyType. Types outside 0 to 2 leave
    * enemySprite unchanged and every move slot null, so callers clamp the type before calling.
    */
   private void loadEnemy()
   {
	   enemyMoves = new LabeledValue[4];
	   
	   //enemy sprite and moves by type
	   switch(enemyType)
	   {
	   	   //bat
	       case 0:              
	    	   enemySprite = new SpriteAnimation("GS_Bat", 3);
	    	   enemyMoves[0] = new LabeledValue("Snap", 10);
	    	   enemyMoves[1] = new LabeledValue("Tiny Claw", 35);
	    	   enemyMoves[2] = new LabeledValue("Bat Sonic Ray", 50);
	    	   enemyMoves[3] = new LabeledValue("Vampire Swarm", 100);
	        break;
	       //jupiter
	       case 1:              
	           enemySprite = new SpriteAnimation("GS_Jupiter_Djinni", 3);
	           enemyMoves[0] = new LabeledValue("Spit", 13);
	    	   enemyMoves[1] = new LabeledValue("Tail Slap", 37);
	    	   enemyMoves[2] = new LabeledValue("Hydro Rush", 65);
	    	   enemyMoves[3] = new LabeledValue("Poseidon Wrath", 115);
		        break;
		   //mars   
	       case 2: 
		        enemySprite = new SpriteAnimation("GS_Mars_Djinni", 4);
		        enemyMoves[0] = new LabeledValue("Bite", 15);
		    	enemyMoves[1] = new LabeledValue("Tail Grip", 30);
		    	enemyMoves[2] = new LabeledValue("Power Glide", 70);
		    	enemyMoves[3] = new LabeledValue("Volcanic Rage", 130);
			    break; 
	   }
   }
   
   /**
    * Handles both sides of the handshake. In state 5 it sends this player's stats once and drops
    * to state 2. In state 2 it waits: star cancels before a packet arrives, and the first packet
    * that arrives fills the enemy fields and moves to battle state 6. The host then replies with
    * its own stats.
    */
   private void drawConnecting()
   {	   
	   coinSprite.draw(bufferGraphics, 0, 24);
	   bufferGraphics.setColor(255,255,255);
	   drawText(bufferGraphics,"CONNECTING....",30,32);
	   drawText(bufferGraphics,"* Cancel",0,64-5);
	   
	   //wait connect
	   if(state == 2)
	   {
		   //cancel while not connected
		   if(connected == 0 && backKey)
		   {	
			   // The back flag is consumed so the same press doesn't also act on the home menu.
			   backKey = false;
			   //cancel
			   state = 0;
		   }
	   }
	   
	   //trying to connect
	   if(state == 5)
	   {	   
		   // State 5 is left at once, so the handshake is queued only once per connect attempt.
		   if(connected == 0)
		   {
			   System.out.println("Trying to connect to " + phoneNumber);
				
			   //change state to attempt connect
			   state = 2;
			   
			   //connect
			   ByteArrayOutputStream baos = new ByteArrayOutputStream();
			   DataOutputStream dos = new DataOutputStream(baos);
			   try
			   {
			       // Layout: flag int, name, type, level, xp, xpToLevel, hp, maxHp, power, speed,
			       // defense, moveCount. The receiving branch below reads the same order, and the
			       // leading 1 becomes the receiver's connected value.
			       dos.writeInt(1);
			       dos.writeUTF(playerName);
			       dos.writeInt(monsterType);
			       dos.writeInt(level);
			       dos.writeInt(xp);
			       dos.writeInt(xpToLevel);
			       dos.writeInt(hp);
			       dos.writeInt(maxHp);
			       dos.writeInt(power);
			       dos.writeInt(speed);
			       dos.writeInt(defense);
			       dos.writeInt(moveCount);
			       
			       //get this byte array output stream as an array of byte
			       packet = baos.toByteArray();
			       dos.close();
			   }
			   catch(IOException e)
			   {
			   }

			   //send message
			   link.queueSend(phoneNumber, packet);
		   }
	   }
	   
	   //message received        
       if(link.isMessageReceived() == true)
       {       
    	   System.out.println("Message received...");
    	   
    	   // Only the first packet is taken as the handshake; once connected is nonzero, later
    	   // packets are left for receiveAttack in state 6.
    	   if(connected == 0)
    	   {        
    		   System.out.println("Connected");
    		   
		       //get connection packet
		       packet = link.receiveMessage();
		       //get sender phone number
		       phoneNumber = link.getSenderAddress();
		       
	           //parse connection info
	   	       ByteArrayInputStream bais = new ByteArrayInputStream(packet);
		       DataInputStream dis = new DataInputStream(bais);
		       try
		       {
		    	   // Read in the order the packet was written: the sender's xp is skipped, and the
		    	   // sender's xpToLevel becomes this side's reward XP.
		    	   connected = dis.readInt();
			       enemyName = dis.readUTF();
			       enemyType = dis.readInt();
			       enemyLevel = dis.readInt();
			       dis.readInt();//xp
			       rewardXp = dis.readInt();
			       enemyHp = dis.readInt();
			       enemyMaxHp = dis.readInt();
			       enemyPower = dis.readInt();
			       enemySpeed = dis.readInt();
			       enemyDefense = dis.readInt();
			       enemyMoveCount = dis.readInt();
			       
			       //keep received values within the known ranges
			       if(enemyType < 0 || enemyType > 2)
			    	   enemyType = 0;
			       // enemyDefense is a divisor in the damage formula, so it is raised to at least
			       // 1; enemyType is clamped so loadEnemy always fills the move table.
			       if(enemyDefense <= 0)
			    	   enemyDefense = 1;
			       
			       //close stream
			       dis.close();
		       
		           //change state to waiting for response  
		           state = 6;    
		           
				   //load enemy data
				   loadEnemy();
				   
				   //start timer
				   turnTimer.reset();
		       }
		       catch(IOException e)
		       {
		       }       
		       
			   //send back acknowledgement
        	   if(hosting == 1)
        	   {
	        	   //setup player move
	        	   setupPlayerMoves();
	        	   
				   // The reply echoes the received connected value and uses the handshake layout,
				   // so the connecting side parses it with this same branch.
				   System.out.println("connection accepted");
				      ByteArrayOutputStream baos = new ByteArrayOutputStream();
				      DataOutputStream dos = new DataOutputStream(baos);
				      try
				      {
				          dos.writeInt(connected);
				          dos.writeUTF(playerName);
				          dos.writeInt(monsterType);
				          dos.writeInt(level);
				          dos.writeInt(xp);
				          dos.writeInt(xpToLevel);
				          dos.writeInt(hp);
				          dos.writeInt(maxHp);
				          dos.writeInt(power);
				          dos.writeInt(speed);
				          dos.writeInt(defense);
				          dos.writeInt(moveCount);
				          
				          //get this byte array output stream as an array of byte
				          packet = baos.toByteArray();
				          dos.close();
				      }
				      catch(IOException e)
				      {
				      }

				      //send response packet
				      link.queueSend(phoneNumber, packet);
	    	   }
    	   }
       }
   }
   
   //
   // start connect
   //
   private void startConnect()
   {	   
	   //reset values
	   connected = 0;
	   // Prepares the connecting side. turnPhase 0 gives this side the first move, while the host
	   // starts in phase 1. State 5 makes the next frame send the handshake.
	   actionPressed = false;
	   message = "";   
	   moveIndex = 0;
	   
	   //change state to wait result
	   state = 5;
	   
	   //reset type
	   hosting = 0;
	   
	   //initial turn phase
	   turnPhase = 0;
	   
	   //setup player moves
	   setupPlayerMoves();
	   
	   //sprite setup
	   setupPlayerSprite();
   }   
   
   //
   // host game
   //
   private void hostGame()
   {	   
	   //reset values
	   connected = 0;
	   // Prepares the waiting side: hosting = 1 makes drawConnecting reply to the first packet,
	   // and turnPhase 1 makes this side wait for the first attack.
	   actionPressed = false;
	   backKey = false;
	   message = "";
	   moveIndex = 0; 
	   
	   //set type
	   hosting = 1;
	   
	   //ready turn
	   turnPhase = 1;
	   
	   //sprite setup
	   setupPlayerSprite();
	   
	   //change state to wait connect
	   state = 2;
   }   
   
   //
   //waiting for response
   //
   private void drawWaitResponse()
   {	   

	   	// Draws the network battle each frame and applies an incoming attack packet as soon as one
	   	// is reported.
	   	drawBattle();
	   	
        //message received        
        if(link.isMessageReceived() == true)
        {
    	   // Any packet that arrives in this state is parsed as an attack, whatever turn phase
    	   // this side is in.
    	   receiveAttack();
        }  
	   	
        //wait response message
	    if(turnPhase == 1)
		{
			// The coin sprite and the waiting text appear only while the opponent's move is
			// pending.
			coinSprite.draw(bufferGraphics, 0, 48);
		    bufferGraphics.setColor(0, 192, 0);
		    drawText(bufferGraphics,"Waiting response...",16,59);
		}
   }

   //
   //receive attack
   //
   private void receiveAttack()
   {
       // Parses an attack packet in the order sendAttack writes it: move index, hit roll, damage,
       // then name, type, hp, maxHp, power, speed and defense. The sender's damage counts only if
       // the hit roll beats 100 * speed / 255 for this player's own speed. For example, speed 51
       // gives a threshold of 20, so a roll of 30 lands and a roll of 15 misses. Either way the
       // turn passes back with turnPhase 0.
       int hit = 0;
       int damage = 0;
	   
       //get packet
       packet = link.receiveMessage();
              
       //parse stats
	   ByteArrayInputStream bais = new ByteArrayInputStream(packet);
       DataInputStream dis = new DataInputStream(bais);
       try
       {
    	   //enemy move index
    	   enemyMoveIndex = dis.readInt();
    	   //hit value
    	   hit = dis.readInt();
    	   //damage
    	   damage = dis.readInt();
    	   
    	   //player name
	       enemyName = dis.readUTF();
	       //monster type
    	   enemyType = dis.readInt();
    	   //hp
	       enemyHp = dis.readInt();
	       enemyMaxHp = dis.readInt();
	       //power 
	       enemyPower = dis.readInt();
	       //speed
	       enemySpeed = dis.readInt();
	       //defense
	       enemyDefense = dis.readInt();	    	   
	       
	       //close streams
	       //keep received values within the known ranges
	       if(enemyMoveIndex < 0 || enemyMoveIndex >= enemyMoves.length)
	    	   enemyMoveIndex = 0;
	       // Clamping keeps enemyMoveIndex inside enemyMoves, which drawBattle indexes on the next
	       // frame.
	       if(enemyType < 0 || enemyType > 2)
	    	   enemyType = 0;
	       if(enemyDefense <= 0)
	    	   enemyDefense = 1;
	       
	       bais.close();
	       dis.close();
       }
       catch(IOException e)
       {
       }       

	   //if enemy hit
	   int enemyHit = (100 * speed) / 255;
       
       // A landed hit can end the battle: hp is floored at 0 and state 9 shows the defeat screen.
       if(hit > enemyHit)
       {
    	   hp -= damage;
    	   
    	   if(hp <= 0)
    	   {
    		   hp = 0;
    		   //change state to defeat
    		   state = 9;
    	   }
    	   
    	   message = playerName + " took " + damage + " damage!";
    	   // A landed hit also shakes the screen for 3 to 7 repaints.
    	   shakeFrames = randomInt(5) + 3;
       }
       else
    	   message = enemyName + " missed!";
       
       //end turn
       turnPhase = 0;
   }
   
   //
   //send attack
   //
   private void sendAttack()
   {
       // Rolls a hit value from 0 to 99 and the damage, applies them to the local copy of the
       // enemy, then sends both to the opponent. Damage example: power 10, bonus roll 1, move
       // value 35, enemy defense 13 gives 11 * 35 / 13 = 29, with the integer division dropping
       // the remainder.
       int hit = randomInt(100);
	   int damage = (power + randomInt(3)) * playerMoves[moveIndex].getValue() / enemyDefense;
	   
	   //enemy is hit
	   int enemyHit = (100 * enemySpeed) / 255;
	   
	   // The local outcome needs the roll to beat 100 * enemySpeed / 255; the receiver repeats
	   // this check with its own speed.
	   if(hit > enemyHit)
	   {
		  enemyHp -= damage;
		  
		  if(enemyHp <= 0)
		  {
			  enemyHp = 0;
			  //goto to victry screen
			  state = 8;		
		  }
       	  
		  
		  message = enemyName + " took " + damage + " damage!";
	   }
	   else
	      message = playerName + " missed!";		
		   
	   //send attack packet
       ByteArrayOutputStream baos = new ByteArrayOutputStream(120);
       // Field order must match receiveAttack exactly; any change here needs the same change
       // there.
       DataOutputStream dos = new DataOutputStream(baos);
       try
       {
			//my move                 
            dos.writeInt(moveIndex);
			//hit value
            dos.writeInt(hit);
			//damage
            dos.writeInt(damage);
            
			dos.writeUTF(playerName);
            dos.writeInt(monsterType);
            dos.writeInt(hp);
            dos.writeInt(maxHp);
            dos.writeInt(power);
            dos.writeInt(speed);
            dos.writeInt(defense);              
              
            //get this byte array output stream as an array of byte
            packet = baos.toByteArray();
            baos.close();
            dos.close();
        }
        catch(IOException e){}

        //send message
        link.queueSend(phoneNumber, packet);
        
        //enemy turn
        turnPhase = 1; 
        
	    //start timer
	    turnTimer.reset();
   }
   
   //
   //setup player sprites
   //
   private void setupPlayerSprite()
   {
	   // Chooses the sprite facing for this player's monster type; types outside 0 to 2 keep the
	   // previous playerSprite.
	   switch(monsterType)
	   {
	   	   //bat
	       case 0:     
	    	   
	    	   playerSprite = new SpriteAnimation("GS_BatR", 3);
	    	   break;
	       //jupiter
	       case 1:              
	    	   
	    	   playerSprite = new SpriteAnimation("GS_Jupiter_DjinniR", 3);
		       break;
		   //mars   
	       case 2:              
	    	   
	    	   playerSprite = new SpriteAnimation("GS_Mars_DjinniR", 4);
			   break;
	   }	   
   }
   
   //
   //load monster data
   //
   public final void loadMonsterData(Monster m)
   {
	   // Starts a fresh level-1 monster with 10 XP needed for the next level and one unlocked
	   // move, copying the remaining stats from the Monster.
	   state = 0;
	   level = 1;
	   xp = 0;
	   xpToLevel = 10;	   
	   playerName = m.getName();
       monsterType = m.getType();
       hp = m.getHp();
       maxHp = m.getMaxHp();
       power = m.getAttack();
       speed = m.getDefense();
       defense = m.getSpeed();
       // A single move means selection stays on playerMoves[0] until victoryScreen unlocks more.
       moveCount = 1;
   }
   
   //
   //setup player moves
   //
   private void setupPlayerMoves()
   {
	   // Rebuilds the full four-move table for monsterType and resets the selection. Moves are
	   // unlocked by moveCount, not by the table's length, so all four entries are always present.
	   moveIndex = 0;
	   playerMoves = new LabeledValue[4];
	 
	   switch(monsterType)
	   {
	   	   //bat
	       case 0:              
	    	   playerMoves[0] = new LabeledValue("Snap", 10);
	    	   playerMoves[1] = new LabeledValue("Tiny Claw", 35);
	    	   playerMoves[2] = new LabeledValue("Bat Sonic Ray", 50);
	    	   playerMoves[3] = new LabeledValue("Vampire Swarm", 100);
	    	   break;
	       //jupiter
	       case 1:              
	    	   playerMoves[0] = new LabeledValue("Spit", 13);
	    	   playerMoves[1] = new LabeledValue("Tail Slap", 37);
	    	   playerMoves[2] = new LabeledValue("Hydro Rush", 65);
	    	   playerMoves[3] = new LabeledValue("Poseidon Wrath", 115);
		       break;
		   //mars   
	       case 2:              
	    	   playerMoves[0] = new LabeledValue("Bite", 15);
	    	   playerMoves[1] = new LabeledValue("Tail Grip", 30);
	    	   playerMoves[2] = new LabeledValue("Power Glide", 70);
	    	   playerMoves[3] = new LabeledValue("Volcanic Rage", 130);
			   break;
	   }
	   
   }
   
   //
   //draw battle menu
   //
   private void drawBattle()
   {
	  //draw background
	  bufferGraphics.drawImage(backgroundImage,0,0, Graphics.LEFT | Graphics.TOP);
	  
      //player sprite	    	  
      playerSprite.draw(bufferGraphics,0,32);
      
      //enemy sprite
      enemySprite.draw(bufferGraphics,64,32);

      //health bars
      bufferGraphics.setColor(192,0,0);
      // The red background of both 40-pixel health bars; the green fill drawn over it shows
      // remaining hp.
      bufferGraphics.fillRect(1,1,40,5);
      bufferGraphics.fillRect(96 - 41,1,40,5);
      
      bufferGraphics.setColor(0,192,0);
      // The player's bar fills from the right. For example, hp 50 of 100 gives a width of 20
      // starting at x = 21, so it ends at x = 40. A maxHp of 0 divides by 1 instead.
      bufferGraphics.fillRect(1 + 40 - 40 * hp / (maxHp != 0 ? maxHp : 1),1,40 * hp / (maxHp != 0 ? maxHp : 1),5);
      // The enemy's bar starts at x = 55 and fills to the right, mirroring the player's bar.
      bufferGraphics.fillRect(96 - 41,1,40 * enemyHp / (enemyMaxHp != 0 ? enemyMaxHp : 1),5);
            
      //info
      bufferGraphics.setColor(255,255,255);
      
      drawText(bufferGraphics,playerName,0,10); 
      // At 5 pixels a glyph, this right-aligns the enemy name against the 96-pixel edge.
      drawText(bufferGraphics,enemyName, 96 - enemyName.length() * 5,10);
      
      //vs mark
      bufferGraphics.setColor(255,255,255);
      drawText(bufferGraphics,"VS", 96 / 2 - 5, 0);

	  //message
      drawText(bufferGraphics, message, (96 - message.length() * 5) / 2, 32);

      //moves
      drawText(bufferGraphics,playerMoves[moveIndex].getLabel() + " " + playerMoves[moveIndex].getValue(),0,16);
      // The enemy's current move label is right-aligned under its name, so enemyMoveIndex must be
      // a valid index into enemyMoves.
      drawText(bufferGraphics,enemyMoves[enemyMoveIndex].getLabel(),96 - enemyMoves[enemyMoveIndex].getLabel().length() *5,16);
   }
   
   //
   //save game
   //
   private void saveGame()
   {
     // Writes the stats as a single record in the "gamedata" store, creating the store if it
     // doesn't exist. The fields follow the handshake layout without its leading flag, and
     // loadGame reads back the same order.
     System.out.print("Saving game... ");
      
     try
     {
       // A RecordStoreException anywhere in here skips the rest of the save.
       RecordStore rs = RecordStore.openRecordStore("gamedata", true);

       byte[] data = null;        	   
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       DataOutputStream dos = new DataOutputStream(baos);

       try
       {
           dos.writeUTF(playerName);
           dos.writeInt(monsterType);
           dos.writeInt(level);
           dos.writeInt(xp);
           dos.writeInt(xpToLevel);
           dos.writeInt(hp);
           dos.writeInt(maxHp);
           dos.writeInt(power);
           dos.writeInt(speed);
           dos.writeInt(defense);
           dos.writeInt(moveCount);
           
           //get the data as a packet
           data = baos.toByteArray();
           //close stream
           dos.close();
       }
       catch(IOException e)
       {
       }
       
       //if no records, save the game record
       //if theres a record, update the game record
       if(rs.getNumRecords() == 0)
           rs.addRecord(data, 0, data.length);
       else
           rs.setRecord(1, data, 0, data.length);
       
       //close record store
       rs.closeRecordStore();
       
       System.out.println("done!");
     }
     catch (RecordStoreException rse) 
     {
     }
   }

   //
   //load game
   //
   public final boolean loadGame()
   {
     System.out.print("Loading game... ");

     try
     {   
    	//open record
        RecordStore rs = RecordStore.openRecordStore("gamedata", false);
        
        //if there are records
        if (rs.getNumRecords() != 0)
        {
            // retrieve the record with index 1 (only has 1 record always)
            byte[] data = rs.getRecord(1);
            
            // Reads the fields in the order saveGame writes them. An IOException stops reading and
            // leaves the remaining fields as they were.
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try
            {
           	    playerName = dis.readUTF();
                monsterType = dis.readInt();
                level = dis.readInt();
                xp = dis.readInt();
                xpToLevel = dis.readInt();
                hp = dis.readInt();
                maxHp = dis.readInt();
                power = dis.readInt();
                speed = dis.readInt();
                defense = dis.readInt();
                moveCount = dis.readInt();
                
                dis.close();
            }
            catch(IOException e)
            {
            }
            // The load still counts as done, and the game returns to the home menu, once a record
            // exists.
            state = 0;
                        
            //close record
            rs.closeRecordStore();
            
            System.out.println("done!");
            // true means a record was found; false covers a missing store or an empty store, since
            // opening with create set to false throws when no store exists.
            return true;
        }
        else
            rs.closeRecordStore();
     }
     catch (RecordStoreException rse)
     {
     }
     
     System.out.println("failed, no save game yet!");
     return false;
   }

   //
   //draw home menu
   //
   private void drawHomeMenu()
   {
	   // Five options at 6-pixel spacing starting at y = 6; menuIndex 0 to 4 picks the highlighted
	   // row, which is redrawn over a green bar.
	   String[] menuOpt = { "Create Game", "Wait Game", "Random Battle", "View Stats", "Save Game"};
	   
	   //title
	   bufferGraphics.setColor(0,128,0);
	   drawText(bufferGraphics,playerName + "'s Home",0,0);
	   
	   //draw menu opt
	   for(int i=0; i<menuOpt.length; i++)
	   {
		   drawText(bufferGraphics,menuOpt[i],0,i*6 + 6);
	   }
	   
	   //draw selectio
	   bufferGraphics.setColor(0,192,0);
       // The highlight bar is as wide as the whole buffer and one pixel shorter than a row step.
       bufferGraphics.fillRect(0,menuIndex * 6 + 6,96,5);
       drawText(bufferGraphics,menuOpt[menuIndex],0,menuIndex * 6 + 6);
   }
   
   //
   //victory screen
   //
   private void victoryScreen()
   {
	   //reward xp over time
	   while(rewardXp > 0)
	   {
	        //clear screen	   
		    bufferGraphics.setColor(0,0,0);
		    // Blocks the game loop until the reward is paid out. Each pass adds one XP point,
		    // redraws the XP bar and repaints, so the bar fills visibly. After the payout, hp is
		    // healed to maxHp and the method waits for the 5 key before going home.
		    bufferGraphics.fillRect(0,0,96,64);
		    
		    //status	   
		    bufferGraphics.setColor(255,255,255);
			drawText(bufferGraphics,"VICTORY!",0,0);
			
	        //xp      
	        drawText(bufferGraphics,"XP",0,6);
	        bufferGraphics.setColor(0,255,255);
	        // Bar width is 50 * xp / xpToLevel, for example 25 pixels at 5 of 10 XP.
	        bufferGraphics.fillRect(12,6,50 * xp / xpToLevel,5);
	        bufferGraphics.setColor(255,255,255);
	        bufferGraphics.drawRect(12,6,50,5);
	        
	        //reward 1 xp
	        ++xp;
	        // One reward point per pass; the loop ends when rewardXp reaches 0.
	        --rewardXp;
	        
	        //level up
	        if(xp >= xpToLevel)
	        {
	        	// xp climbs by one, so it reaches xpToLevel exactly and no XP is lost when it
	        	// resets to 0.
	        	xp = 0;
	        	// Each level needs 10 more XP than the last: 10, 20, 30 and so on.
	        	xpToLevel += 10;
	        	
	        	// The post-increment compares the level before the increase, so a level-up from
	        	// any level under 100 grants stats and shows the gains.
	        	if(level++ < 100)
	        	{
	 	           drawText(bufferGraphics,"Level up!",0,12);	        		
	        	
	        		//hp
	        		int h = randomInt(10) + 20;
	        		// Gains per level: maxHp rises by 20 to 29, and power, speed and defense each
	        		// rise by 3 or 4.
	        		maxHp += h;
	 	            drawText(bufferGraphics,"MaxHP + " + h,0,18);	
	 	            
	 	            //power 
	 	            int pow = randomInt(2) + 3;
	        		power += pow;
	 	            drawText(bufferGraphics,"Pow + " + pow,0,24);		 	            
	 	            
	 	            //speed
	 	            int spd = randomInt(2) + 3;
	        		speed += spd;
	 	            drawText(bufferGraphics,"Spd + " + spd,0,30);
	 	            
	 	            //defense 
	 	            int def = randomInt(2) + 3;
	        		defense += def;
	 	            drawText(bufferGraphics,"Def + " + def,0,36);	 	            
	
	 	            if(level == 7)
	 	            {
	 	 	           // Before moveCount grows, playerMoves[moveCount] is the next locked move,
	 	 	           // so its label is the one being learned.
	 	 	           drawText(bufferGraphics,"Learned " + playerMoves[moveCount].getLabel(),0,42);
	 	 	           moveCount = 2;
	 	            }
	 	            
	 	            if(level == 18)
	 	            {
	 	 	           drawText(bufferGraphics,"Learned " + playerMoves[moveCount].getLabel(),0,42);
	 	 	           moveCount = 3;
	 	            }
	 	            
	 	            if(level == 50)
	 	            {
	 	 	           drawText(bufferGraphics,"Learned " + playerMoves[moveCount].getLabel(),0,42);
	 	 	           moveCount = 4;
	 	            }
	        	}
	 	    	   
	 	    	// The 2-second sleep keeps the level-up gains on screen before the XP bar
	 	    	// continues.
	 	    	repaint();
	 	    	   
	 	    	//show level up
	 	    	try
	 	        {
	 	          Thread.sleep(2000);
	 	        }
	 	        catch (InterruptedException e)
	 	        {
	 	        }   
	        }
		    
		    // Repaints after each XP point, since the game loop is blocked inside this method.
		    repaint();
	    	 
	 	    //reward
          if((100 * xp / xpToLevel) % 25 == 0)
	 	    try
	 	    {
	 	      // Pauses only when the bar sits at a quarter mark. For example, with xpToLevel 20,
	 	      // xp 5 gives 25 percent and pauses, while xp 6 gives 30 percent and doesn't.
	 	      Thread.sleep(60);
	 	    }
	 	    catch (InterruptedException e)
	 	    {
	 	    }	 	   
	   }
	   
	   //heal
	   hp = maxHp;
	   
	   //wait for button to continue
	   boolean done = false;
	   
	   // Spins until the 5 key sets actionPressed from the UI thread, or until hideNotify clears
	   // the thread field.
	   while(done == false && thread == Thread.currentThread())
	   {
		   //done
		   if(actionPressed)
		   {
	           // Setting state to 0 returns the game loop to the home menu when this method
	           // returns.
	           actionPressed = false;
	           done = true;
	           
	    	   //state back to home
	    	   state = 0;
		   }
	   }
   }

   //
   //defeat screen
   //
   private void defeatScreen()
   {
	    // Drawn every frame until handleKeys sees 5 in state 9 and returns to the home menu; hp is
	    // healed to maxHp each frame.
	    bufferGraphics.setColor(255,255,255);
		drawText(bufferGraphics,"DEFEAT!",32,32);
		drawText(bufferGraphics,"Press 5 to continue",0,64 - 5);
		
		//heal
		hp = maxHp;
   }
   
   //
   //stats
   //
   private void drawStats()
   {
	    //clear screen	   
	    bufferGraphics.setColor(128,64,0);
	    bufferGraphics.fillRect(0,0,getWidth(),getHeight());

	    bufferGraphics.setColor(255,255,0);
	    drawText(bufferGraphics,"Monster Data",0,0);
	    drawText(bufferGraphics,"Name: " + playerName,0,6);
	    drawText(bufferGraphics,"Lv: " + level,0,12);

        //xp    
        drawText(bufferGraphics,"XP",0,18);
        bufferGraphics.setColor(192,0,0);
        bufferGraphics.fillRect(12,18,50,5);            
        bufferGraphics.setColor(192,192,0);
        // The yellow fill over the red 50-pixel bar is 50 * xp / xpToLevel wide, the same scale as
        // on the victory screen.
        bufferGraphics.fillRect(12,18,50 * xp / xpToLevel,5);
        
        //hp        
        drawText(bufferGraphics,"HP: " + hp + "/" + maxHp,0,24);
        drawText(bufferGraphics,"Pow: " + power,0,30);
        drawText(bufferGraphics,"Spd: " + speed,0,36);
        drawText(bufferGraphics,"Def: " + defense,0,42);
	   
   }  
   
   //
   // draw key entry
   //
   private void drawKeyEntry()
   {
	   keyChars = keyChars.toLowerCase();
	   
	   //draw char grid
	   bufferGraphics.setColor(0,192,0);
	   
	   for(int i=0; i<keyChars.length(); i++)
	   {
          // Four characters to a row, 12 pixels apart. For example, index 9 sits at column 1, row
          // 2, which is (12, 24).
          int x = i % 4 * 12;
          int y = i / 4 * 12;

          drawChar(bufferGraphics, keyChars.charAt(i), x, y);
	   }
	   
       //draw current entry
       bufferGraphics.drawRect(charIndex % 4 * 12,charIndex / 4 * 12,6,6);

       //draw input text
       drawText(bufferGraphics,Integer.toString(inputBuffer.length - inputLength),0,64 - 18);
	   // The count to the left is 16 - inputLength, the number of characters that can still be
	   // typed.
	   drawText(bufferGraphics,new String(inputBuffer),12,64 - 18);
	   
	   //draw button options
	   drawText(bufferGraphics,"5Sel *BkSpc #Enter",0,64 - 5);
   }
   
   //
   //start random battle
   //
   private void startRandomBattle()
   {
      // Builds a local enemy: a random type from 0 to 2 with its base stats, scaled by a random
      // level. It then sets up moves and sprites for both sides and enters local battle state 7
      // with a random first turn.
      System.out.println("Initializing random battle mode...");

      //initialize enemy move array        
      enemyMoves = new LabeledValue[4];
      enemyMoveIndex = 0;
      
      
      //enemy type limited to 3
      enemyType = randomInt(3);
      
      System.out.println("Enemy type... " + enemyType);
	   
	   switch(enemyType)
	   {
	   	   //bat
	       case 0:              
	    	   enemyName = "Bat";
	    	   enemyHp = 100;
	    	   enemyMaxHp = enemyHp;
	    	   enemyPower = 12;
	    	   enemySpeed = 11;
	    	   enemyDefense = 13;
		       enemyMoves[0] = new LabeledValue("Snap", 10);
	    	   enemyMoves[1] = new LabeledValue("Tiny Claw", 35);
	    	   enemyMoves[2] = new LabeledValue("Bat Sonic Ray", 50);
	    	   enemyMoves[3] = new LabeledValue("Vampire Swarm", 100);
	    	   break;
	       //jupiter
	       case 1:              
	    	   enemyName = "Jupiter";
	    	   enemyHp = 140;
	    	   enemyMaxHp = enemyHp;
	    	   enemyPower = 10;
	    	   enemySpeed = 10;
	    	   enemyDefense = 13;
	    	   enemyMoves[0] = new LabeledValue("Spit", 13);
	    	   enemyMoves[1] = new LabeledValue("Tail Slap", 37);
	    	   enemyMoves[2] = new LabeledValue("Hydro Rush", 65);
	    	   enemyMoves[3] = new LabeledValue("Poseidon Wrath", 115);
		       break;
		   //mars   
	       case 2:              
	    	   enemyName = "Mars";
	    	   enemyHp = 100;
	    	   enemyMaxHp = enemyHp;
	    	   enemyPower = 13;
	    	   enemySpeed = 10;
	    	   enemyDefense = 11;
	    	   enemyMoves[0] = new LabeledValue("Bite", 15);
	    	   enemyMoves[1] = new LabeledValue("Tail Grip", 30);
	    	   enemyMoves[2] = new LabeledValue("Power Glide", 70);
	    	   enemyMoves[3] = new LabeledValue("Volcanic Rage", 130);
			   break;
	   }
	   
	   // Enemy level ranges from 1 to level + 3, for example 1 to 4 for a level-1 player, capped
	   // at 100.
	   enemyLevel = randomInt(level + 3) + 1;
	   if(enemyLevel > 100) 
		   enemyLevel = 100;
	   
	   //xp reward
	   rewardXp = 10 * enemyLevel;
	   
	   //adjust for level
	   enemyHp += (enemyLevel - 1) * 20;
	   // Each level above 1 adds 20 hp and 4 each to power, speed and defense. For example, a
	   // level-4 Bat has 160 hp, 24 power, 23 speed and 25 defense.
	   enemyPower += (enemyLevel - 1) * 4;
	   enemySpeed += (enemyLevel - 1) * 4;
	   enemyDefense += (enemyLevel - 1) * 4;	   
	   
	   //max values
	   if(enemyHp > 9999)
		   enemyHp = 9999;
	   // Stats are capped at 255 and hp at 9999.
	   if(enemyPower > 255)
		   enemyPower = 255;
	   if(enemySpeed > 255)
		   enemySpeed = 255;
	   if(enemyDefense > 255)
		   enemyDefense = 255;	   
	   
	   // maxHp is set after scaling, so the enemy starts a fight at full health.
	   enemyMaxHp = enemyHp;
	   
	   //random first turn
	   turnPhase = randomInt(2);	   

	   //number of enemy moves depends on level
	   if(enemyLevel < 7)
		   enemyMoveCount = 1;
	   else if(enemyLevel < 18)
		   enemyMoveCount = 2;
	   else if(enemyLevel < 50)
           enemyMoveCount = 3;
	   else if(enemyLevel <= 100)
           enemyMoveCount = 4;

	   //setup player move
	   setupPlayerMoves();
	   
	   //load enemy
	   loadEnemy();
	   
	   //sprite setup
	   setupPlayerSprite();
	   
       //reset values
	   actionPressed = false;
	   // Flags left over from the menu press are cleared so they don't act on the first battle
	   // frame.
	   backKey = false;
	   message = "";
	   
	   //start turn timer
	   turnTimer.reset();
	   
       System.out.println("First turn is " + turnPhase);
	        
	   // The unlock levels 7, 18 and 50 used for enemyMoveCount above match those at which
	   // victoryScreen unlocks player moves.
	   state = 7;	   
   }
   
   //
   //enemy attack
   //
   private void enemyAttack()
   {
	   //random move
	   enemyMoveIndex = randomInt(enemyMoveCount);
	   
	   // The enemy picks one of its unlocked moves at random. Its hit chance is 100 * enemySpeed /
	   // speed percent, capped at 99, and it lands when that chance beats a 0 to 99 roll. For
	   // example, enemySpeed 10 against speed 20 gives 50, so rolls 0 to 49 hit.
	   int hit = 100 * enemySpeed / speed;
	   // Uses the same damage formula as the player, with the enemy's power and move value divided
	   // by the player's defense.
	   int damage = (enemyPower + randomInt(3)) * enemyMoves[enemyMoveIndex].getValue()/ defense;
	   
	   if(hit > 99)
		   hit = 99;
	   
	   if(hit > randomInt(100))
	   {
		  hp -= damage;
		  
		  if(hp <= 0)
		  {
			  hp = 0;
			  //go to defeat screen
			  state = 9;		
		  }

		  message = playerName + " took " + damage + " damage!";
		  // A landed hit shakes the screen for 3 to 7 repaints and hands the turn back to the
		  // player.
		  shakeFrames = randomInt(5) + 3;
	   }
	   else
	      message = enemyName + " missed!";	   
	   
	   //start timer
	   turnTimer.reset();
	   
	   //end turn
	   turnPhase = 0;
   }
   
   //
   //resolve player attack
   //
   private void resolvePlayerAttack()
   {
	   //player hit check
	   int hit = 100 * speed / enemySpeed;
	   // Mirrors enemyAttack: the hit chance is 100 * speed / enemySpeed capped at 99, and damage
	   // is (power + 0 to 2) times the move value, divided by enemyDefense. enemySpeed is at least
	   // 10 in random battles, so the divisor isn't zero there.
	   int damage = (power + randomInt(3)) * playerMoves[moveIndex].getValue()/ enemyDefense;
	   
	   // The cap at 99 keeps a miss possible, because a roll of 99 never falls below the chance.
	   if(hit > 99)
		   hit = 99;
	   
	   // A landed hit that drops enemyHp to 0 or below moves to victory state 8 on the next frame.
	   if(hit > randomInt(100))
	   {
		  enemyHp -= damage;
		  
		  if(enemyHp <= 0)
		  {
			  enemyHp = 0;
			  //goto to victry screen
			  state = 8;		
		  }

		  message = enemyName + " took " + damage + " damage!";
	   }
	   else
	      message = playerName + " missed!";
	   
	   
	   //start timer
	   turnTimer.reset();
	   
	   //end turn
	   turnPhase = 1;
   }
   //
   //enemy turn
   //
   private void drawEnemyTurn()
   {
	   //draw battle stuff
	   drawBattle();
	   
	   //enemy attack
	   if(turnPhase == 1)
	   {
		   //wait message
			coinSprite.draw(bufferGraphics, 0, 48);
	        // The countdown shows 3 minus the seconds since turnTimer was last reset. Every attack
	        // resets the timer, so the enemy acts 3 seconds after the player's move.
	        bufferGraphics.setColor(0, 192, 0);
	        // Once 3 seconds have passed, enemyAttack runs, resets the timer and sets turnPhase to
	        // 0, so the enemy acts once per turn.
	        drawText(bufferGraphics,"Enemies turn..." + (3 - turnTimer.getSecondsElapsed()),16,59);
	        
	        //turn over
	        if(turnTimer.getSecondsElapsed() >= 3)
	        {
	        	enemyAttack();
	        }
	   }
   }
   
   //
   // handle keys
   //
   private void handleKeys()
   {
	   // Runs on the UI thread after each key press. It reads the flags for the current state and
	   // consumes the one-shot flags (action, back and enter) by clearing them. It changes state
	   // directly, or calls routines that do.
	   switch(state)
	   {
	       //home menu
	       case 0:
	          // Up and down wrap around the five menu rows, indices 0 to 4.
	          if(upKey && --menuIndex < 0)
	              menuIndex = 4;
	          else if(downKey && ++menuIndex > 4)
	              menuIndex = 0;
	          
		      // The 5 key opens the highlighted option: number entry, hosting, a random battle,
		      // stats, or an immediate save.
		      if(actionPressed)
		      {
		      	 actionPressed = false;
		      	 
		      	 //create game
		      	 if(menuIndex == 0)
		      		state = 1;
		      	 //wait game
		      	 else if(menuIndex == 1)
		      		hostGame();
		      	 //random battle
		      	 else if(menuIndex == 2)
		      		state = 4;
		      	 //stats
		      	 else if(menuIndex == 3)
		      		state = 10;
		      	 //save game
		      	 else if(menuIndex == 4)
			     {
		      		saveGame();
		      	 }
		      }
	          
		      break;
	      
	      //phone number entry
	      case 1:
	    	  
		      // Up and down move a whole grid row of 4. Leaving the grid jumps to the last or the
		      // first character. For example, index 9 moved down becomes 13, which is past index
		      // 10, so it wraps to 0.
		      if(upKey && (charIndex -= 4) < 0)
		    	  charIndex = keyChars.length() - 1;
		      else if(downKey && (charIndex += 4) > keyChars.length() - 1)
		    	  charIndex = 0;
			  
		      // Left and right step through the 11 characters one at a time and wrap at both ends.
		      if(leftKey && --charIndex < 0)
		    	  charIndex = keyChars.length() - 1;
		      else if(rightKey && ++charIndex > keyChars.length() - 1)
		    	  charIndex = 0;

		      if(actionPressed)
		      {
		    	  actionPressed = false;
		    	  //get input
		    	  
		    	  if(inputLength < 16)
		    	  {
		    	      // Appends the selected character while fewer than 16 are typed; presses
		    	      // after that are ignored.
		    	      inputBuffer[inputLength] = (byte)keyChars.charAt(charIndex);
		    	      ++inputLength;
		    	  }

		      }
		      
		      if(backKey)
		      {
		    	  backKey = false;
		    	  
		    	  if(inputLength > 0)
		    	  {
		    		  --inputLength;
		    		  
		    		  // Backspace only shortens inputLength; the phone number is cut at
		    		  // inputLength, so the value left in the freed slot is never part of it.
		    		  inputBuffer[inputLength] = 8;
		    	  }
		      }
		      
		      if(enterKey)
		      {
		    	  // Enter takes the typed prefix as the phone number and moves to state 3, where
		    	  // the next frame calls startConnect.
		    	  enterKey = false;
		    
		    	  //get telephone number
		    	  phoneNumber = new String(inputBuffer).substring(0,inputLength);
		    	  
		    	  //request connection
		    	  //-change to connect state
		    	  state = 3;
			      
			      System.out.println("Phone is " + phoneNumber);
		    	  
		    	  break;
		      }
		      else
	    	     break;
		      
		   //
		   //view stats
		   //
		   case 10:  
		      // The 5 key leaves the stats screen for the home menu.
		      if(actionPressed)
		      {    		     
    	         actionPressed = false;

    	         //done
    	         state = 0;
		      }

		      break;

	      //attack selection
	      case 6:
	    	  //
	    	  //select move
	    	  //
		      if(turnPhase == 0)
		      {
		          // Move selection is allowed only on the player's own turn, and it cycles over
		          // the unlocked moves. For example, with moveCount 2, moving down from index 1
		          // wraps to 0.
		          if(upKey && --moveIndex < 0)
		              moveIndex = moveCount - 1;
		          else if(downKey && ++moveIndex == moveCount)
		              moveIndex = 0;
		      }
		   
	    	  //
	    	  //attack
	    	  //
		      if(actionPressed)
		      {    		     
    	         // An attack is sent only in turnPhase 0, and sendAttack sets phase 1, so one
    	         // press sends exactly one attack per turn.
    	         actionPressed = false;

    	         //player attack
    	         if(turnPhase == 0)
    	         {    	        	 
    	            //calculate player hit and put result in message
    	        	sendAttack();
    	         }
		      }
    	   
	    	  break;
	      
		      //attack selection
		      case 7:
		    	  //
		    	  //select move
		    	  //
		          if(upKey && --moveIndex < 0)
		              moveIndex = moveCount - 1;
		          else if(downKey && ++moveIndex == moveCount)
		              moveIndex = 0;
		         
			      // Star in a local battle forfeits it: hp drops to 0 and the defeat screen
			      // follows.
			      if(backKey)
		    	  {	    		     
	    	         backKey = false;
	    	         
	    	         //player cannot go on
	    	         hp = 0;
	    	         state = 9;
		    	  }
		   
		    	  //
		    	  //attack
		    	  //
			      if(actionPressed)
			      {    		     
	    	         actionPressed = false;

	    	         //player attack
	    	         if(turnPhase == 0)
	    	         {	    	        	 
    	        	    // A 5 press during the enemy's countdown is consumed without attacking,
    	        	    // because turnPhase is 1 then.
    	        	    resolvePlayerAttack();
	    	         }
			      }
	    	   
		    	  break;	    	  
	        
	       //defea 
	       case 9:
		      // The 5 key leaves the defeat screen for the home menu.
		      if(actionPressed)
		      {    		     
   	             actionPressed = false;
   	             
   	             state = 0;
		      }
	    	  break;
	    	  
	   }
	   
   }

   /**
    * Draws one glyph from a horizontal font strip of 5-pixel cells starting at ASCII 32. It clips
    * to the 5 by 5 cell at (x, y) and shifts the strip left so only that glyph shows. For example,
    * 'A' (65) shifts the strip by 165 pixels.
    */
   private void drawChar(Graphics g, char character, int x, int y)
   {
       g.setClip(x, y, 5, 5);
       g.drawImage(fontImage, x - ( character - 32 ) * 5, y, Graphics.TOP | Graphics.LEFT);

       // Resets the clip to a 128 by 128 area, which covers the 96 by 64 buffer, so later drawing
       // isn't limited to the glyph cell.
       g.setClip(0,0,128,128);
   }

   /**
    * Draws text with a fixed 5-pixel advance per character, which the right-aligning and centring
    * code elsewhere depends on.
    */
   private void drawText(Graphics g, String text, int x, int y)
   {
      for ( int i = 0; i < text.length(); ++i )
         drawChar( g, text.charAt( i ), x + i * 5, y );
   }
}
