/*
 * Runs a menu canvas. The constructor reads settings and progress from a record store and loads
 * images. It then unpacks a binary resource into frame, colour, sprite, layout, key-destination
 * and text tables before starting the render loop. Each drawContent call either shows the splash
 * image or draws the current screen's layout, plus the two sliding layers while a sideways slide
 * runs. keyPressed maps a key through keyActions and screenActions to a screen change, slide,
 * sound toggle, exit or hand-off to the puzzle screen. resumeGame takes control back, and the
 * static flags and progress bytes are written back by saveData.
 */
package game;

import bg.engine.SpriteCanvas;
import bg.engine.RenderLoop;
import bg.puzzle.PuzzleScreen;
import bg.puzzle.TextIds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends SpriteCanvas {

	private gameMIDlet midlet=null;
	private PuzzleScreen puzzle=null;
	private RenderLoop loop;
	
	/**
	 * Pixels added per frame during a slide. drawShake walks shakeStep up to the last entry and
	 * holds it there. Starting at step 2, the offset grows 8, 24, 48, 80 and so on.
	 */
	private static byte[] speedSteps = {2, 4, 8, 16, 32};
	
	
	/**
	 * True while a slide between prevScreen and nextScreen runs; keyPressed ignores keys and
	 * drawScreen hides slide-layer sprites meanwhile.
	 */
	private boolean animating;
	private int shakeOffset;
	/**
	 * 1 when the slide came from action 2, 0 from action 3; drawLayer uses it to choose which way
	 * both layers move.
	 */
	private int shakeDirection;
	private int shakeStep;
	private int prevScreen;
	private int nextScreen;
	/**
	 * Four values read from the resource and passed as the clip to drawImageClipped. Index 2 is
	 * the slide distance: the slide ends once shakeOffset exceeds it, and the incoming layer
	 * starts that far away.
	 */
	private static short[] shakeRange;
	
	// x offset of each glyph in the font image
    public static final int charOffsets[] = {0,7,14,21,28, 35,42,49,56,61, 68,75,82,90,97, 104,111,118,125,132, 139,146,153,162,169, 176,183,190,197,204, 210,218,225,236,243, 250,257,264,272,279, 285,292,299,306,313, 320,327,335,341,349, 358,365,373,379,384, 392,399,406,410,417, 424,431,438,445,452,459,466, 470,473,480,          487,494,497,500,504,    511,         517,523,530,0};

    // width of character glyphs
    public static final byte charWidths[]={6,6,6,6,6,
            				6,6,6,4,6,
            				6,6,7,6,6,
            				6,6,6,6,6,
            				6,6,8,6,6,
            				6,6,6,6,
            				5,7,6,10,6,
            				6,6,6,7,6,
            				5,6,6,6,6,
            				6,6,6,5,7,
            				8,6,7,5,4,
            				7,6,6,3,6,
            				6,6,6,6,6,
            				6,6,3,2,6,
            				6,4,2,2,3,
            				6,6,6,6,3,
            				0};
    /**
     * Two flags kept as the first two bytes of the save record. In layouts, objects coded 40-79
     * add soundFlags[0] to their frame index and objects coded 80-159 add soundFlags[1].
     */
    public static int [] soundFlags={1, 0};
    
	
    
	/**
	 * Progress bytes without the two flag bytes; handed to a new PuzzleScreen and appended by
	 * saveData.
	 */
	private static byte[] savedData=null;//player's progress data
	private static boolean hasSavedData=false;
    

	private int mode=0; // 3 = splash image is shown

	private static Image spriteSheet=null; 
	private static Image background=null;
	public static Image screenImage=null;
	private static Image splashImage=null;
	public static Image fontImage=null;
	private static Image logoImage=null;
	
 	/**
 	 * Cursor into resourceData; readUnsignedByte advances it by one, and the colour loop advances
 	 * it by three.
 	 */
 	int readPos=0;
	private int frameCount;
	private short[][] frames;
	private static int colorCount;
	private static int[] colors;
	private int spriteCount;
	/**
	 * Five values per sprite: frame index (plus 100 for slide-layer sprites), x, y, colour index
	 * (100 means none, passed as -1) and frame count.
	 */
	private int[][] sprites;
	private int screenCount;
	/**
	 * Per screen, element 0 is a colour index, or 100 and above for the black or background-image
	 * case. Later elements are object codes: 160 and up for text blocks, anything lower for
	 * sprites.
	 */
	private int[][] screenLayouts;
	private int reserved;
	/**
	 * Seven destination bytes per screen, indexed by the action number in keyActions. 100 means no
	 * action, 180 and up means the puzzle, 66 exits, 40 toggles sound, and any other value is a
	 * screen number.
	 */
	private int[][] screenActions;
	private int textCount;
	/**
	 * Each entry keeps two header bytes before its glyph codes; drawText skips both and adds byte
	 * 1 to x.
	 */
	private byte[][] texts;
	private int textBlockCount;
	/**
	 * Each block holds x, unsigned top, line spacing, then indexes into texts.
	 */
	private byte[][] textBlocks;
	/**
	 * Entry 0 is the screen shown after a puzzle without resume, entry 1 the one shown with
	 * resume.
	 */
	private int[] startScreens=null;
	private int currentScreen=1; 
	/**
	 * Set while the puzzle screen is shown so drawContent draws nothing; resumeGame clears it.
	 */
	private boolean transitioning; 
	/**
	 * Counts drawn frames outside splash mode; multi-frame sprites pick frame tick modulo their
	 * frame count.
	 */
	private int tick;
	private int splashTicks=0;
	public int lastTextWidth=0;
	private byte[] resourceData;


	// key code, action index into screenActions
	public static final int keyActions[][]={
			{ '4', 2},		{ '6' ,3},		{ '2' ,0},		{ '8' , 1},
			{ KEY_LEFT , 2},		{ KEY_RIGHT , 3},		{ KEY_UP , 0},		{ KEY_DOWN , 1},
			{ '5' , 4},		{ KEY_FIRE , 4},	{ KEY_SOFT_LEFT , 4},		{ KEY_SOFT_RIGHT , 5}
		};

	
	
	private Date startTime;
	
    /**
     * Settings must load before the screens so soundFlags are right on first draw. loadImages(3)
     * enters splash mode; if the splash image failed to load, mode 1 is used instead. Drawing
     * starts on screen 6.
     */
    public GameScreen(gameMIDlet m) {    	
    	midlet=m;
    	transitioning = false;
    	startTime=new Date();
    	loadSaveData();
		loadImages(3);
		if (splashImage!=null) {
			splashTicks=0;
		} else {
			loadImages(1);
		}
		loadData();
		
		currentScreen=6;
		
        // initalize this object
        tick = 0;
        animating = false;
        shakeOffset = 0;
        loop= new RenderLoop(this ,100);
		loop.start();
        
    }
    
  //unsignedのreadByteです。
  private short readUnsignedByte() {
  
	  // Turns a signed byte into 0-255, so byte -1 gives 255.
	  short i = resourceData[readPos++];
		if (i<0) {
			i=(short) (256+i);
		}
	 	return i;
  }

  
  
  private void loadData() {
		InputStream s=null;
		try {		
			s=getClass().getResourceAsStream("/m.d");
			// The resource is read into a fixed 3329-byte buffer. A shorter file leaves the rest
			// zero, and read errors are ignored.
			resourceData=new byte[3329];
			// read until the buffer is full or the stream ends
			for (int n=0, r=0; n<resourceData.length && (r=s.read(resourceData, n, resourceData.length-n))>0; n+=r);
		} catch (Exception e ) {
					
		} 
		finally {
			if (s!=null) {
				try {
					s.close();
				} catch (IOException e) { 				
				}
			}
		}
	
		// Sections must be parsed in this exact order because each one continues from readPos
		// where the previous one stopped.
		readPos=0;
	// start screens
		
		startScreens=new int[2];
		startScreens[0]=readUnsignedByte();
		startScreens[1]=readUnsignedByte();
	//		
		
	//struct shakeRange	
		shakeRange=new short[4];
		shakeRange[0] = readUnsignedByte();
		shakeRange[1] = readUnsignedByte();
		shakeRange[2] = readUnsignedByte();
		shakeRange[3] = readUnsignedByte();
	//
		
	// frames	
		frameCount=readUnsignedByte();
		frames=new short[frameCount][4];
		for (int i=0;i<frameCount;i++) {
			for (int j=0;j<4;j++) {				
				frames[i][j]=readUnsignedByte();
			}
		}
	
	// color
		colorCount=readUnsignedByte();
		colors=new int[colorCount];
		for (int i=0;i<colorCount;i++) {
				// Colour bytes are unsigned, high byte first: 0x10,0x20,0x30 gives 0x102030.
				int c2=resourceData[readPos+2]&0xff ;
				int c1=resourceData[readPos+1]&0xff ;
				int c0=resourceData[readPos]&0xff  ;
				colors[i]=c2+c1*256+c0*65536;
			readPos +=3;
		}	
			
			
	
	// sprites
		spriteCount=readUnsignedByte();
		sprites=new int[spriteCount][5];
		for (int i=0;i<spriteCount;i++) {
			for (int j=0;j<5;j++) {
				sprites[i][j]=readUnsignedByte();
			}
		}
		
		
	
	// screens
		this.screenCount=readUnsignedByte();
		this.screenLayouts=new int[screenCount][];
		for (int i=0;i<screenCount;i++) {
			
			// The leading byte counts objects, and one more byte holds the background, so a count
			// of 3 reads 4 bytes.
			int b=readUnsignedByte();
			int [] layout=new int[b+1];
			
			for (int j=0;j<layout.length;j++) {				
				layout[j]=readUnsignedByte();
			}
			screenLayouts[i]=layout;
		}
	
		
	//screenactions
		screenActions=new int[screenCount][7];
		for (int i=0;i<screenCount;i++) {
			for (int k=0;k<screenActions[0].length;k++) {
				screenActions[i][k]=readUnsignedByte();
			}
		}
		

	// texts
		this.textCount=readUnsignedByte();
		this.texts=new byte[textCount][];
		for (int i=0;i<textCount;i++) {
			// The stored length excludes the two header bytes, so length 5 reads 7 bytes.
			int b0=readUnsignedByte()+2;
			byte[] textItem=new byte[b0];
			for (int j=0;j<textItem.length;j++) {
				textItem[j]=(byte)readUnsignedByte();
			}
			texts[i]=textItem;
		}
		
		
	// textblocks
		textBlockCount=readUnsignedByte();
		textBlocks=new byte[textBlockCount][];
		for (int i=0;i<textBlockCount;i++) {			
			// Three header bytes plus the stored count of text indexes.
			byte[] textBlockItem=new byte[3+readUnsignedByte()];
			for (int j=0;j<textBlockItem.length;j++) {
				textBlockItem[j]=(byte)readUnsignedByte();
			}
			textBlocks[i]=textBlockItem;
		}
	}

  
   private void  loadImages(int i) {
    	
		// A value of 0 keeps the mode and only loads missing images. Images load once into
		// statics, and a failure leaves them null. Any value but 3 drops the splash image.
		if (i>0) mode=i;
	
		try {
			if (fontImage==null) {
				fontImage=Image.createImage("/f.p");
			}
	  		if (spriteSheet==null) {
	  			spriteSheet = Image.createImage("/m.p");
	  		}
			if (background==null) {
				background=Image.createImage("/t.p");
			}
			
			if (i==3) {
				if (splashImage==null) 
					splashImage=Image.createImage("/p.p");
			} else 
				splashImage=null;
					
		} catch (Exception e) {
			//no images…	
		}
	}

  	
	 
private void playMusic () {
	loadPlayer(0,"/0.s", "audio/midi");
}


// draws a screen layout with its sprites and text blocks
	private void drawScreen (Graphics g, int screen) {
		// Screens 6 to 12 first get a full 176x220 black fill. Screen 12 skips the layout
		// background and is painted white instead.
		g.setColor(0);

		if (currentScreen>=6 && currentScreen<=12) {
			if (screenImage == null) {
				loadImages(0);
				loadImages(1);
			}
			g.fillRect(0,0,176,220);
		} else {
			if (background == null) {
				loadImages(0);
				loadImages(2);
			}
		}
		
		if (screen!=12)
		if (screenLayouts[screen][0]<100) {
			fillScreen(g, colors[screenLayouts[screen][0]]);
		} else {//背景。
			if (this.currentScreen>=6 && currentScreen<=13) {
				fillScreen(g, 0);
			} else {
				g.drawImage(background,0,0,0);
			}
		}
			
		if (screen==12) {
			fillScreen(g, 0xffffff);
		}
		
		
		
		for (int k=1; k<screenLayouts[screen].length; k++) {
			boolean drawSprite=true;
            boolean isText=false;
            
			int obj=screenLayouts[screen][k];
			
			int frameShift=0;
			// Example: code 95 is sprite 15 shifted by soundFlags[1], and code 170 is text block
			// 10.
			if (obj>=160)  {
				obj=obj-160;//テキストボックスです。
				isText=true;
			} else if (obj>=80) {
				obj=obj-80;
					frameShift=soundFlags[1];
			} else if (obj>=40) {
				obj=obj-40;
					frameShift=soundFlags[0];
			}

			if (isText) {
				drawTextBlock(g, obj);
			} else {
				int a= sprites[obj][0];
				// Frame indexes of 100 and up mark slide-layer sprites; while animating, drawLayer
				// draws them instead.
				if (a>=100) {
					a=a-100;
					if (animating) 
						drawSprite=false; //アニメーション中は、通常通りに描画しません。
				}
				if (drawSprite) {	
					// sprites with more than one frame cycle through them
					if (this.sprites[obj][4]>1) {				
						// Example: frame 4, three frames, tick 7 selects frames[5].
						SpriteCanvas.drawImageWithBackground(g, spriteSheet, this.sprites[obj][1], sprites[obj][2], frames[a+this.tick%sprites[obj][4]], sprites[obj][3]!=100?this.colors[sprites[obj][3]]:-1);
					} else {		
							SpriteCanvas.drawImageWithBackground(g, spriteSheet, sprites[obj][1], sprites[obj][2], frames[a+frameShift], sprites[obj][3]!=100?this.colors[sprites[obj][3]]:-1);
						
					}
				}
			}
			
		}
		
		if (screen==12) {
			// texts chosen by the day of the month
			byte[] dateText= startTime.toString().getBytes();
				int day=(dateText[8]-48)*10+(dateText[9]-48);	
			// drawText returns its line count; each line is 8 pixels, so the next text goes that
			// far plus 10 below.
			int textheight=drawText(g, texts[(TextIds.DAILY_TEXTS+day%15)], 2 , 35, 1);
			drawText(g, texts[70], 2 , 35+textheight*8 + 10, 1);
			
			int y=35+textheight*8+20;
			drawText(g, texts[(TextIds.DAILY_EXTRA_TEXTS+day%5)], 10 , y, 1);
			y+=-frames[16+day%3][3]/2+3;
			
			SpriteCanvas.drawImage(g, spriteSheet, 65,y, frames[16+day%3]);
		}	
	}
	


	
	/**
	 * Draws only the slide-layer sprites of one screen. Layer 0 is the outgoing screen and layer 1
	 * the incoming one, offset by shakeRange[2]. Example: distance 160, offset 48, direction 0
	 * puts old sprites at x-48 and new ones at x+112.
	 */
	private void drawLayer(Graphics g, int layer , int screen) {
		for (int i=1; i<screenLayouts[screen].length; i++) {
			int j=screenLayouts[screen][i];

			int frameShift=0;
			
			if (j>=160) continue; //テキストボックスです。
			else if (j>=80) {
				j=j-80;
					frameShift=soundFlags[1];
			} else if (j>=40) {
				j=j-40;
					frameShift=soundFlags[0];
			}
			
			
			
			
			int a= sprites[j][0];
			if (a>=100) a=a-100; else continue;
			
			if (this.shakeDirection==0) {
				if (layer==0) {
					SpriteCanvas.drawImageClipped(g, shakeRange, spriteSheet, (sprites[j][1]&0xff)-shakeOffset, sprites[j][2], frames[a+frameShift]);
				} else {
					SpriteCanvas.drawImageClipped(g, shakeRange, spriteSheet, (sprites[j][1]&0xff) + shakeRange[2]-shakeOffset, sprites[j][2], frames[a+frameShift]);
				}
			} else {
				if (layer==0) {
					SpriteCanvas.drawImageClipped(g, shakeRange, spriteSheet, (sprites[j][1]&0xff) + shakeOffset, sprites[j][2], frames[a+frameShift]);
				} else {
					SpriteCanvas.drawImageClipped(g, shakeRange, spriteSheet, (sprites[j][1]&0xff) - shakeRange[2] + shakeOffset, sprites[j][2], frames[a+frameShift]);
				}
				
			}
		}
	}
	

	/**
	 * Both layers are drawn before the offset grows, so the final frame still shows the last
	 * offset within range.
	 */
	private void drawShake(Graphics g) {
		if (!animating) {
			return;
		}
		
		drawLayer(g, 0,  this.prevScreen);
		drawLayer(g, 1,  this.nextScreen);
		
		this.shakeOffset +=speedSteps[this.shakeStep];
		if (this.shakeStep < speedSteps.length - 1 ) {
			this.shakeStep =this.shakeStep +  1;
		}
		if (this.shakeOffset > shakeRange[2]) {
			this.animating = false;
			this.shakeOffset = 0;
		}
	}
	
	
	public void drawContent(Graphics g) {		
		if (transitioning) return;
		
		try {
						
			// The splash is drawn once and then released. After 31 frames loadImages(1) leaves
			// splash mode; tick does not advance during the splash.
			if (mode==3) {	
				if (splashImage!=null) {
					g.drawImage(splashImage, 0, 0, 0);
				}
				splashImage=null;
				splashTicks++;
				if (splashTicks>30)
					loadImages(1);
				return;
			}		
			drawScreen(g, currentScreen);
			drawShake(g);
					
		} catch (Exception e) {}
		
		tick++;	
	}
  
	
	/**
	 * The loop stops before the puzzle is shown. An existing puzzle resumes, otherwise a new one
	 * is built from savedData; keyPressed discards the puzzle when there is no saved progress.
	 */
	private void switchToPuzzle() {
				loop.stop();
				loadImages(0);
				if (puzzle!=null) {
					puzzle.resumeLevel();
				} else {
					puzzle = new PuzzleScreen(midlet, this, savedData);
				}
			
				midlet.showScreen(puzzle);
	}
	
	private void exitGame() {
		midlet.notifyDestroyed();
	}
	

	private boolean handleSpecialKey(int code) {
		// Both soft keys go to screen 0 with the background image loaded. The right key clears
		// soundFlags[0] and starts music, the left sets it to 1.
		if (code==KEY_SOFT_RIGHT) {
			soundFlags[0]=0;
			playMusic();
			controlPlayer(0, true);
			currentScreen=0;
			loadImages(0);
			loadImages(2);
			return true;
		} else if (code==KEY_SOFT_LEFT) {
			soundFlags[0]=1;
			currentScreen=0;
			loadImages(0);
			loadImages(2);
			return true;
		} 	
		return false;
	}
	
	public void keyPressed(int code) {
	if (!hasSavedData && puzzle!=null) {
		puzzle=null;
	}
	// prevScreen is recorded before any change so the slide knows the outgoing screen. Only the
	// first matching key entry is handled; unmatched keys do nothing.
	if (animating) 	return;
	if (mode==3) 	return;//スプラッシュの場合はこのようです。
	controlPlayer(0, false);

	prevScreen=currentScreen;
	
	// Screen 6 only reacts to the soft keys, both of which go to screen 0; the right one also
	// starts the music.
	if (this.currentScreen==6) {
			handleSpecialKey(code);
			return;
		}
	for (int i=0;i<keyActions.length;i++) {
		if (keyActions[i][0]==code) { 			
    		int dest=screenActions[currentScreen][keyActions[i][1]];
			if (dest!=100) {
				
				// Example: 183 sets screen 3 before the puzzle starts, though resumeGame later
				// replaces it with a start screen. For 66 and 40 the screen stays the same.
				if (dest>=180) {
					this.transitioning=true;
					currentScreen=dest-180;
					switchToPuzzle();
					return;
				} else if (dest==66) { 
						exitGame();
				} else if (dest==40) { 
					soundFlags[0]=1-soundFlags[0];
					if (soundFlags[0]!=0) {
						controlPlayer(0,false);
					}
					saveData();
				} else {
					this.currentScreen=dest;
				}
				
				nextScreen=currentScreen;
				
				this.shakeOffset = 0;
				// Only actions 2 and 3 start a slide, both at step 2, so the first move is 8
				// pixels.
				if (keyActions[i][1]==2) {
					this.shakeDirection=1; 
					this.shakeStep= 2;
		            this.animating = true;
				} else if (keyActions[i][1]==3) {
					this.shakeDirection=0; 
					this.shakeStep= 2;
					this.animating = true;
				}
			}
			return;
		}
	}
	}
	

	/**
	 * Mode picks 0 or 7 for offs[1], and -1 only measures. Codes of 79 and above act as word
	 * breaks: the widths up to the next 79 are summed, and past 165 the text wraps down 8 pixels,
	 * otherwise a 3-pixel gap is added. Example: pos 150 plus a 20-wide word wraps. Returns the
	 * line count and stores the last line's width.
	 */
	public int drawText(Graphics g, byte[] text , int x, int y, int mode) {
		int lines=1;
		
		short offs[]={0,0,7,7};
		int pos=0;
		for (int i=2; i<text.length;i++) {	
			
			if (text[i]>=79) {
				// word break: wrap if the next word does not fit
				int len=0;
				for (int j=i+1; j<text.length;j++) {	
					len+=charWidths[text[j]];
					if (text[j]==79) {
						break;
					}
				}
				
				if (len+pos>165) { 
				pos=0;
				y=y+8;
				lines++;
				} else {
					pos+=3;
				}
				continue;
			}
			
			offs[0]=(short)charOffsets[text[i]];
			offs[2]=charWidths[text[i]];
			if (mode==0)
				offs[1]=0;
			
			if (mode==1) {
				offs[1]=7;
			}
			if (mode!=-1)			
			SpriteCanvas.drawImage(g, fontImage, x+pos+(text[1]), y, offs);		
			pos +=1+offs[2];
		}	
		lastTextWidth=pos;
		return lines;
	}	
	
  
  // draws the texts of a block, one below the other
  private void drawTextBlock(Graphics g, int b) {
		byte[] textBlock=textBlocks[b];
		int y=0;
		for (int j=3; j<textBlock.length; j++) {
			int top=textBlock[1];
			// Top is stored unsigned, so byte -56 means 200.
			if (top<0) top= 256+top;
			drawText(g, texts[textBlock[j]], textBlock[0], top +y, 0);
			y+=textBlock[2];
		}
	}  
  

	/**
	 * Chooses the resume or fresh start screen, then saves flags and progress before restarting
	 * the render loop.
	 */
	public void resumeGame(boolean resume) {
		transitioning=false;
		if (resume) {
			this.currentScreen= this.startScreens[1];
		} else {
			this.currentScreen= this.startScreens[0];
		}
		saveData();
		loadImages(mode);
		hasSavedData=resume;
		loop.start();
	}
 

	/**
	 * The new bytes are stored only at the next saveData call.
	 */
	public void setSaveData(byte[] data) {
		savedData=data;
	}
	

	private void loadSaveData() {
		try {
			// open the save store
			SaveStore store=SaveStore.getInstance();		
			SaveStore.openStore();

			// read record 1
			String u=store.readRecord(1);

			// close the store save data
			SaveStore.closeStore();
			
			// The record goes through String and back with the default encoding. An empty or
			// failing record throws here, is ignored, and the defaults stay.
			byte[] b=u.getBytes();
			soundFlags[0]=b[0];
			soundFlags[1]=b[1];
			if (b.length>2 && b[2]>0) {
				
				hasSavedData=true;
				savedData=new byte[b.length-2];
				for (int i=2;i<b.length;i++) {
					savedData[i-2]=b[i]; //remove header
				}
				
			}
		} catch (Exception e1) {
		}
	}

	
	private void saveData() {
		int datLength=0;
		if (savedData!=null) {
			datLength=savedData.length;
		}
		// Layout is flag 0, flag 1, then progress, so flags 1 and 0 with 3 progress bytes make 5
		// bytes. Write failures are ignored.
		byte[] saveString= new byte[2+datLength];
		saveString[0]=(byte)soundFlags[0];
		saveString[1]=(byte)soundFlags[1];
		if (datLength!=0) {
			for (int j=0;j<datLength;j++) {
				saveString[j+2]=savedData[j];
			}
		}
	
		try {	
			// open the save store	
			SaveStore store=SaveStore.getInstance();		
			SaveStore.openStore();
			store.writeRecord(1, new String(saveString));
			// close the save store
			SaveStore.closeStore();
		} catch (Exception e1) {
			}
		}
}
