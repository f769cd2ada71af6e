/*
 * Runs one gameplay screen, which is one of three scene kinds chosen by sceneType. It loads
 * per-level tables and bytecode-like scripts from resources, builds two scrolling layers, and then
 * drives a fixed-pace frame loop. In that loop updateFrame runs the active scripts, advances any
 * dialog, updates the active scene and scrolls the layers, while render draws the scene, dialog
 * panel and particles. Key presses are turned into bit masks in pendingKeys and read by the scene
 * update code. Most state is static and shared with the scene classes, so initGame must run before
 * updateFrame or render, and stop releases what it loaded.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main gameplay screen
public final class GameWorld2
{
	public static Graphics screenGraphics;
	private GameScreen canvas;
	private boolean paused, inputLocked;
	/**
	 * viewCenterX and viewCenterY are the camera centre in world units; render and updateFrame
	 * turn them into layer offsets, each scene kind in its own way.
	 */
	public static int gameStage, scrollOffset, viewWidth, viewHeight, viewCenterX, viewCenterY;
	public static boolean loading;
	public GameWorld sceneZero;
	private SceneOne sceneOne;
	private GameLevel sceneTwo;
	
	/**
	 * Index 0 is the back layer, which is scrolled differently per scene kind; index 1 always
	 * follows the camera directly.
	 */
	public static Layer layers[] = new Layer[2];
	public static Sprite2 sprites[];
	public static int flags[];
	public static boolean flagSet[];
	public static GameWorld2 current;
	public static int pendingKeys;
	
	public boolean started, exitRequested = false;
	public String dialogLines[];
	public int dialogTopLine = -1;
	public static int dialogHeight;
	/**
	 * Each script is a short array: [0] program counter (0 means stopped, code starts at 7), [1]
	 * frames left before the next instruction, [2] completed passes, [3] and [4] start arguments,
	 * [5] pass limit, [6] value returned by startScript, then op/delay/argument words.
	 */
	public static short scripts[][];
	private boolean dialogDismissed = false;
	public static boolean scriptHalt;
	public int currentScript = -1;
	/**
	 * pendingLevel holds a script index to start once play begins; eventIdA and eventIdB name
	 * scripts whose completion ends the level, A as a win and B as a loss.
	 */
	private static int pendingLevel = -1, eventIdA = -1, eventIdB = -1;
	public static Sprite backdrop;
	public static byte exitState = 0, sceneType = 1;
	public static boolean playerBusy;
	public static Sprite hudA, hudB, hudC;
	/**
	 * hudDirty makes updateFrame wait for a confirm key before play starts; sceneDone and
	 * resetRequested are set by pause and consumed by updateFrame.
	 */
	public static boolean levelOver, resetRequested, sceneDone, hudDirty = false;
	private static byte startIndex, startAlt; 
	
	// Scene params
	public static byte headerByte1, headerByte2, headerByte3, headerByte4, headerByte5, headerByte6, headerByte7, headerByte8, headerByte9, headerByte10,
		headerByte11, headerByte12, headerByte13, headerByte14, headerByte15, headerByte16, headerByte17, headerByte18, headerByte19, headerByte20,
		headerByte21, headerByte22, headerByte23, headerByte24, headerByte25, headerByte26, headerByte27, headerByte28, headerByte29, headerByte30,
		headerByte31, headerByte32, headerByte33, headerByte34, headerByte35, headerByte36, headerByte37, headerByte38, headerByte39, headerByte40,
		headerByte41, headerByte42;
	/**
	 * Per-level tables filled by loadLevelData, one entry per level index; each scene kind has its
	 * own set, and the loadSceneParams methods copy one entry into the scene class.
	 */
	private static byte type1StartA[], type1StartB[], type1Param1[], type1Param2[], type1Param3[], type1Param4[], type1Param5[], type1Param6[], type1Param7[], type1Param8[];
	private static short type1Short1[], type1Short2[];
	public static byte type1Ops[][], type1Args1[][], type1Args2[][];
	private static byte type2StartA[], type2StartB[], type2Ops[][], type2Args2[][];
	private static short type2Args1[][], type2Args3[][];
	private static byte type0StartA[], type0StartB[], type0Ops[][], type0Args2[][], type0Args4[][];
	private static short type0Args1[][], type0Args3[][], type0Args5[][];
	
	public static int score;
	public static boolean newHighScore;
	public static String footerLines[] = null;
	
	public GameWorld2(GameScreen canvasRef)
	{
		canvas = canvasRef;
		// Room for three dialog text lines plus fixed top and bottom margins of 68 and 34 pixels.
		dialogHeight = (Diagnostics.fontHeight(2) * 3) + 68 + 34;
	}

	/**
	 * Zeroing the program counter, delay and pass count stops every script; the input stays paused
	 * until resume is called.
	 */
	public final void resetScripts()
	{
		for (int i = 0; i < scripts.length; i++)
		{
			scripts[i][0] = scripts[i][1] = scripts[i][2] = 0;
		}
		paused = true;
	}

	/**
	 * Setting exitRequested makes the next updateFrame return true to its caller.
	 */
	public final void finish(boolean result)
	{
		exitRequested = true;
		canvas.finishLevel(result);
	}
	
	public final void resume()
	{
		pendingKeys = 0;
		paused = false;
	}

	/**
	 * During run phase 4 a pause leads to a full reload on the next frame; otherwise it marks the
	 * scene to be restarted once the confirm screen is dismissed.
	 */
	public final void pause()
	{
		pendingKeys = 0;
		paused = true;
		
		if (this.canvas.runPhase == 4)
		{
			resetRequested = true;
			return;
		}
		sceneDone = true;
	}

	public final void pressKey(int keyCode)
	{
		// Input is dropped while paused, and while inputLocked unless a dialog is open, so a
		// dialog can still be dismissed.
		if (paused || (inputLocked && this.dialogLines == null))
		{
			return;
		}
		
		pendingKeys |= keyToMask(keyCode);
	}

	public final void releaseKey(int keyCode)
	{
		if (paused || (inputLocked && this.dialogLines == null))
		{
			return;
		}
		int newKey = keyToMask(keyCode);
		// XOR with -1 inverts the mask, so only that key's bits are cleared: pendingKeys 10 (bits
		// 8 and 2) released with mask 8 leaves 2.
		pendingKeys &= (newKey ^ -1);
	}

	public final void render()
	{
		if (paused)
		{
			return;
		}
		
		if (loading)
		{
			GameScreen.drawMessage();
			return;
		}
		// Camera offset puts the view centre in the middle of the screen: centre 200 on a 240 wide
		// view gives -(200 - 120) = -80.
		int offsetX = -(viewCenterX - (viewWidth >> 1)), offsetY = -(viewCenterY - (viewHeight >> 1));
		
		// Scene kind 1 draws with no camera offset.
		if (sceneType == 1)
		{
			offsetX = 0;
			offsetY = 0;
		}
		
		if (sceneType == 2)
		{
			// Scene kind 2 scrolls the back layer at half the camera's horizontal speed for a
			// parallax effect, recentred on the screen middle.
			int xShift = -((viewCenterX >> 1) - (viewWidth >> 1));
			layers[0].setOffset(-xShift + (MainCanvas.screenWidth >> 1), -offsetY);
		}
		else if (sceneType == 0)
		{
			// Scene kind 0 scrolls the back layer at 10/28 of the camera position: a centre of 280
			// gives an offset of 100.
			int newHeight = (viewCenterY * 10) / 28;
	        int newWidth = (viewCenterX * 10) / 28;
	        layers[0].setOffset(newWidth, newHeight);
		}
		else
		{
			layers[0].setOffset(-offsetX, -offsetY);
		}
		
		layers[1].setOffset(-offsetX, -offsetY);

		// Shifts all following drawing up by scrollOffset.
		screenGraphics.translate(0, -scrollOffset);
		
		switch (sceneType)
		{
			case 0:
				sceneZero.paint(screenGraphics);
				break;
			case 1:
				SceneOne.paint(screenGraphics);
				break;
			case 2:
				GameLevel.draw(screenGraphics);
				break;
		}

		// A finished level keeps the screen fading each frame until the player confirms in
		// updateFrame.
		if (levelOver)
		{
			GameScreen.fadeLevel = 3;
			GameScreen.fading = true;
		}

		if (dialogLines != null)
		{
			drawDialog();
		}

		if (!levelOver)
		{
			screenGraphics.drawImage(GMIDlet.images[14], MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
		
		GameScreen.drawParticles(screenGraphics);
	}

	private void drawDialog()
	{
		canvas.drawPanel(0, 0, viewWidth, dialogHeight);		

		int endLine;
		// Clamps the window to the end of the text, so fewer than three lines are shown near the
		// end.
		if ((endLine = this.dialogTopLine + 3) > this.dialogLines.length)
		{
			endLine = this.dialogLines.length;
		}

		int lineH = Diagnostics.fontHeight(2);
		int lineY = 51;
		for (int j = this.dialogTopLine; j < endLine; j++)
		{
			Diagnostics.drawText(2, this.dialogLines[j], 20, lineY, Graphics.TOP
					| Graphics.LEFT);
			lineY += lineH;
		}

		Image arrow;
		screenGraphics.drawImage(GMIDlet.images[10], 1, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

		int arrowWidth = (arrow = GMIDlet.images[5]).getWidth();
		int arrowHeight = arrow.getHeight();
		int arrowY = (dialogHeight - (arrowHeight >> 1)) - 8 - 7;
		int arrowX = MainCanvas.screenWidth >> 1;
		if (this.dialogTopLine > 0)
		{
			GMIDlet.graphics.setClip(arrowX - arrowWidth, arrowY, arrowWidth << 1, arrowHeight >> 1);
			GMIDlet.drawImage(arrow, arrowX, arrowY, Graphics.TOP | Graphics.HCENTER);
		}

		if (this.dialogTopLine + 3 < this.dialogLines.length)
		{
			GMIDlet.graphics.setClip(arrowX - arrowWidth, arrowY + (arrowHeight >> 1), arrowWidth << 1, arrowHeight);
			GMIDlet.drawImage(arrow, arrowX, arrowY, Graphics.TOP | Graphics.HCENTER);
		}
		// Restores the full-screen clip after the clipped arrow draws.
		screenGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Builds the level for MainCanvas.levelIndex and the current sceneType, reporting progress
	 * from 0 to 100. Any exception inside the try block is printed and skipped, and the steps
	 * after it still run, so a failed load leaves partly built state.
	 */
	public final void initGame()
	{
		resetRequested = false;
		try
		{
			GameScreen.fading = false;
			Backlight.stop();

			canvas.setProgress(0);
			current = this;
			canvas.setProgress(5);

			// Scripts are static and read from the "/s" resource once, then reused by later levels
			// and restarts.
			if (scripts == null)
			{
				DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s"));
				loadScripts(stream);
				stream.close();
			}
			canvas.setProgress(20);

			switch (sceneType)
			{
				case 0:
					this.sceneZero = new GameWorld(this);
					loadSceneParams0(MainCanvas.levelIndex);
					score = 0;
					break;
				case 1:
					this.sceneOne = new SceneOne(this);
					loadSceneParams1(MainCanvas.levelIndex);
					break;
				case 2:
					this.sceneTwo = new GameLevel(this);
					loadSceneParams2(MainCanvas.levelIndex);
					break;
			}
			canvas.setProgress(40);

			scrollOffset = 0;
			viewWidth = MainCanvas.screenWidth;
			viewHeight = MainCanvas.screenHeight;

			// Scene kind 2 passes -1 as the row count and asks for the extra tile row on its back
			// layer.
			if (sceneType == 2)
			{
				loadLayer(0, startIndex, viewWidth, -1, true, true);
			}
			else
			{
				loadLayer(0, startIndex, viewWidth, viewHeight, true, false);
			}

			loadLayer(1, startAlt, viewWidth, viewHeight, false, false);
			// Scripts are cleared before scene start-up code runs, so the start-up code can launch
			// fresh scripts.
			resetScripts();

			canvas.setProgress(60);

			switch (sceneType)
			{
				case 0:
					GameWorld.restored = false;
					this.sceneZero.initLevel();
					break;
				case 1:
					SceneOne.start();
					break;
				case 2:
					GameLevel.init();
					break;
			}
			canvas.setProgress(80);
			resume();
			canvas.setProgress(85);

			// gameStage 0 means play has not started; updateFrame starts play once it has counted
			// past 0 and no confirm screen is pending.
			gameStage = 0;
			this.started = false;
		}
		catch (Exception e)
		{
			System.out.println("ERROR: Game.run exception");
			e.printStackTrace();
		}
		
		levelOver = false;
		score = 0;
		
		if (footerLines == null)
		{
			footerLines = Menu.wrapText(MainCanvas.texts[48], MainCanvas.screenWidth, 0);
		}
		
		// A non-zero exitState puts a confirm command on the current screen and sets hudDirty, so
		// updateFrame waits for a confirm key before play resumes.
		if (GameWorld2.exitState != 0 && canvas.currentScreen != null)
		{	
			canvas.currentScreen.leftCommand = new DialogEntry(0, 15, null);
			canvas.currentScreen.leftCommand.slot = 10;
			canvas.currentScreen.leftCommand.action = 58;
			canvas.currentScreen.layout();
			hudDirty = true;
		}
		
		canvas.setProgress(100);
	}

	/**
	 * Releases what initGame loaded. Clearing Layer.background makes the next loadLayer read the
	 * background image again.
	 */
	public final void stop()
	{
		GameWorld2.current = null;
		sceneDone = false;
		Layer.background = null;

		if (backdrop != null)
		{
			Sprite.unload(backdrop.id);
		}

		for (int i = 0; i < layers.length; i++)
		{
			if (layers[i] != null)
			{
				layers[i].release();
			}
		}
		SceneOne.dispose();
		GameLevel.release();
		GameWorld.dispose();
	}

	/**
	 * Runs one frame and returns true only when the level has asked to exit. It handles a pending
	 * full reload, then a pending restart or confirm screen, starts play once, runs scripts and
	 * the dialog, updates the scene, scrolls the layers and paces the frame to about 85 ms.
	 */
	public final boolean updateFrame()
	{
		// A full reload rebuilds everything and returns at once; it is raised by pause during run
		// phase 4.
		if (resetRequested)
		{
			loading = true;
			stop();
			initGame();
			reloadScene();
			this.started = false;
			GameWorld2.gameStage = 1;
			hudDirty = false;
			loading = false;
			return false;
		}
		
		// A restart queued by pause is applied only while the confirm screen is pending and play
		// has not started.
		if (GameWorld2.sceneDone && hudDirty && GameWorld2.gameStage == 0)
		{
			reloadScene();
			this.started = false;
			GameWorld2.gameStage = 1;
			hudDirty = false;
			GameWorld2.sceneDone = false;
		}
		
		if (hudDirty)
		{
			// Only these three key codes dismiss the confirm screen; until then the loop repaints
			// and sleeps 80 ms a frame without running game logic.
			if (this.canvas.pendingKey == -6 ||
					this.canvas.pendingKey == 53 ||
					this.canvas.pendingKey == -5)
			{
				this.canvas.pendingKey = 0;
				hudDirty = false;
				
				pendingLevel = -1;
				// On level 0 with exitState 1, the script whose index equals sceneType is started
				// when play begins.
				if (MainCanvas.levelIndex == 0 && exitState == 1)
				{
					pendingLevel = sceneType;
				}
			}
			
			this.canvas.repaintNow();
			
			try
			{
				Thread.sleep(80L);
			} catch (Exception e)
			{
			}
			
			return false;
		}
		
		// Runs once per start or restart: it clears the screen overlay and stale keys, and
		// launches the pending script if there is one.
		if (!started && gameStage > 0 && !hudDirty)
		{
			started = true;
			canvas.setScreen(null);
			GameWorld2.pendingKeys = 0;
			canvas.repaintNow();
			Backlight.play(1);
	
			if (pendingLevel >= 0)
			{
				startScript(pendingLevel, (short) 0, (short) 0);
			}
		}
		long frameStart = System.currentTimeMillis();

		GameWorld2.gameStage++;

		if (!paused)
		{
			// Scripts do not run while a dialog is open, unless it has been dismissed, so a dialog
			// holds the script that opened it.
			if (dialogLines == null || dialogDismissed)
			{
				for (int i = 0; i < scripts.length; i++)
				{
					runScript(i);
				}
			}
			// scriptHalt lasts for only one frame's script pass.
			scriptHalt = false;
			
			if (dialogLines != null)
			{
				updateDialog();
			}

			// Scene kinds 3 and 4 have no update step; key bit 8 ends the level with a win.
			if (sceneType == 4 || sceneType == 3)
			{
				if ((GameWorld2.pendingKeys & 8) != 0)
				{
					finish(true);
				}
			}
			else
			{
				// Scene updates are skipped while a dialog is open, so the world freezes under it.
				if (dialogLines == null)
				{
					switch (sceneType)
					{
						case 0:
							sceneZero.update();
							break;
						case 1:
							sceneOne.update();
							break;
						case 2:
							sceneTwo.update();
							break;
					}
				}
				
				if (sceneType == 2)
				{
					int xShift = viewCenterX >> 1;
					layers[0].scrollTo(xShift - (viewWidth >> 1) + (MainCanvas.screenWidth >> 1), viewCenterY - (viewHeight >> 1));
				}
				else if (sceneType == 0)
				{
					int newHeight = (viewCenterY * 10) / 28;
			        int newWidth = (viewCenterX * 10) / 28;
			        layers[0].scrollTo(newWidth, newHeight);
				}
				else
				{
					layers[0].scrollTo(viewCenterX - (viewWidth >> 1), viewCenterY - (viewHeight >> 1));
				}
				
				
				layers[1].scrollTo(viewCenterX - (viewWidth >> 1), viewCenterY - (viewHeight >> 1));
			}

			if (levelOver && (GameWorld2.pendingKeys & 8) != 0)
			{
				GameScreen.fading = false;
				finish(true);
			}

			GameScreen.updateParticles();
			canvas.repaintNow();
		}
		long remaining;

		// Waits out the rest of an 85 ms frame: a frame that took 30 ms waits 55 ms, and a frame
		// that overran only yields.
		if ((remaining = frameStart + 85L - System.currentTimeMillis()) > 0L)
		{
			synchronized (this)
			{
				try
				{
					this.wait(remaining);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		else
		{
			Thread.yield();
		}

		// exitState 1 keeps the loop running even after finish has set exitRequested.
		if (GameWorld2.exitState == 1)
		{
			return false;
		}
		
		return exitRequested;
	}
	
	/**
	 * Reads the masks produced by keyToMask in dialog mode: bit 2 scrolls up, clamped at the first
	 * line; bit 1 scrolls down while lines remain below; bit 4 scrolls down or, on the last page,
	 * closes the dialog. pendingKeys is cleared after each handled press, so holding a key moves
	 * one line only.
	 */
	private void updateDialog()
	{		
		if (!this.dialogDismissed)
		{
			boolean flag1 = false;

			if (GameWorld2.pendingKeys != 0)
			{
				if ((GameWorld2.pendingKeys & 2) != 0)
				{
					this.dialogTopLine--;
					if (this.dialogTopLine < 0)
					{
						this.dialogTopLine = 0;
					}
				}
				else
				{
					if ((GameWorld2.pendingKeys & 1) != 0)
					{
						if (this.dialogTopLine + 3 < this.dialogLines.length)
						{
							this.dialogTopLine++;
						}
					}
					else
					{
						if ((GameWorld2.pendingKeys & 4) != 0)
						{
							if (this.dialogTopLine + 3 < this.dialogLines.length)
							{
								this.dialogTopLine++;
							}
							else
							{
								flag1 = true;
							}
						}
						else
						{
							// This branch is only reached when bit 4 is clear, so it never closes
							// the dialog.
							if ((GameWorld2.pendingKeys & 4) != 0)
							{
								flag1 = true;
								scriptHalt = true;
							}
						}
					}
				}
				GameWorld2.pendingKeys = 0;
			}
			
			if (flag1)
			{
				this.dialogLines = null;
				this.dialogTopLine = 0;
			}
		}
		else
		{
			GameWorld2.pendingKeys = 0;
		}
	}

	/**
	 * While an undismissed dialog is open, keys map to the dialog masks 4, 2 and 1. Otherwise they
	 * map to movement and action bits: 50 and -1 give 16, 56 and -2 give 32, 52 and -3 give 4, 54
	 * and -4 give 2, and 53 and -5 give 8. Unlisted codes give 0, which adds or clears no bits.
	 */
	public final int keyToMask(int keyCode)
	{
		if (this.dialogLines != null && !this.dialogDismissed)
		{
			switch (keyCode)
			{
				case -6:
				case -5:
				case 0:
				case 53:
					return 4;
				case -1:
				case 50:
					return 2;
				case -2:
				case 56:
					return 1;
			}
			// Code -6 is already returned as 4 by the switch above, so this line never returns
			// 1024.
			if (keyCode == -6)
			{
				return 1024;
			}
			return 0;
		}
		
		switch (keyCode)
		{
			case -4:
				keyCode = 2;
				break;
			case -3:
				keyCode = 4;
				break;
			case -2:
				keyCode = 32;
				break;
			case -1:
				keyCode = 16;
				break;
			case 49:
				keyCode = 64;
				break;
			case 50:
				keyCode = 16;
				break;
			case 51:
				keyCode = 128;
				break;
			case 52:
				keyCode = 4;
				break;
			case 53:
				keyCode = 8;
				break;
			case 54:
				keyCode = 2;
				break;
			case 55:
				keyCode = 256;
				break;
			case 56:
				keyCode = 32;
				break;
			case 57:
				keyCode = 512;
				break;
			case -5:
				keyCode = 8;
				break;
			default:
				keyCode = 0;
		}
		
		return keyCode;
	}

	public final void handleSceneInput(Sprite sprite)
	{
		switch (sceneType)
		{
			case 0:
				GameWorld.onSpriteEvent(sprite);
				break;
			case 1:
				SceneOne.handleSceneInput(sprite);
				break;
			case 2:
				GameLevel.onSpriteEvent(sprite);
				break;
		}
	}
	
	/**
	 * Starts a script unless it is already running; returns -1 when the index is negative or the
	 * script is running. Otherwise it returns the script's word 6, with values above 1 turned into
	 * 0: a stored 5 returns 0, and a stored 1 returns 1. Starting eventIdA or eventIdB also plays
	 * a light effect.
	 */
	public static final short startScript(int index, short arg1, short arg2)
	{
		short resultCode = -1;

		if (index >= 0)
		{
			if (index == eventIdA)
			{
				Backlight.play(2);
			}
			else
			{
				if (index == eventIdB)
				{
					Backlight.play(3);
				}
			}
			if (!isScriptRunning(scripts[index]))
			{
				resultCode = scripts[index][6];
				// Sets the program counter to the first instruction at 7 and the delay to 0, so
				// the first instruction runs on the next runScript call.
				scripts[index][0] = 7;
				scripts[index][1] = scripts[index][2] = 0;
				scripts[index][3] = arg1;
				scripts[index][4] = arg2;
				
				if (resultCode > 1)
				{
					resultCode = 0;
				}
			}
		}

		return resultCode;
	}

	public static final boolean isScriptRunning(short[] script)
	{
		if (script != null && script[0] > 0)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Runs instructions of one script whose countdown has expired. Each instruction is an op word
	 * and a delay word, followed by one argument word for ops 57 to 61. After an instruction the
	 * countdown is set to its delay, so a delay of 0 runs the next instruction in the same frame,
	 * and a delay of 3 runs it on the fourth later call.
	 */
	public final void runScript(int scriptIndex)
	{
		// The script marked as currentScript is skipped here.
		if (scriptIndex == currentScript)
		{
			return;
		}
		boolean stepped = false;
		short script[];

		if ((script = scripts[scriptIndex]) != null && script[0] > 0)
		{
			// Decrementing from 0 gives -1, which is when the countdown has run out.
			while (--script[1] == -1)
			{
				stepped = true;

				if (dialogDismissed)
				{
					this.dialogLines = null;
					this.dialogDismissed = false;
				}

				// At the end of the code one pass is counted; a positive pass limit stops the
				// script once reached, and a limit of 0 repeats it from word 7 forever.
				if (script[0] == script.length)
				{
					if ((++script[2] >= script[5]) && script[5] > 0)
					{
						script[0] = 0;
						
						// Ending one of the two level-ending scripts clears both ids before
						// finishing, so finish is called only once.
						if (scriptIndex == eventIdA || scriptIndex == eventIdB)
						{
							boolean exitBool = (scriptIndex == eventIdA);
							eventIdA = eventIdB = -1;
							finish(exitBool);
						}
						return;
					}
					script[0] = 7;
					script[1] = 0;
				}
				short op = script[script[0]++];

				script[1] = script[script[0]++];
				short arg = 0;

				switch (op)
				{
					case 58: // revealCell(arg1)
					{
						arg = script[script[0]++]; // read arg1
						GameWorld.revealCell(arg);
						break;
					}
					case 59: // activateActor(arg1)
					{
						arg = script[script[0]++]; // read arg1
						GameWorld.activateActor(arg);
						break;
					}
					case 60: // setActor true
					{
						arg = script[script[0]++];
						GameWorld.setActorActive(arg, true);
						break;
					}
					case 61: // setActor false
					{
						arg = script[script[0]++];
						GameWorld.setActorActive(arg, false);
						break;
					}
					case 57:
					{
						// While halted the dialog text index is skipped, so a dialog is not shown
						// again.
						if (scriptHalt)
						{
							script[0]++;
						}
						else
						{
							arg = script[script[0]++]; // read arg1
							this.dialogLines = Menu.wrapText(this.canvas.extraStrings[arg], viewWidth - 40, 2);
							this.dialogTopLine = 0;
						}
						break;
					}
				}
				
				// A halt sets the delay to 0, which makes the loop run on through the rest of the
				// script in this call.
				if (scriptHalt)
				{
					script[1] = 0;
				}
			}
			
			if (scriptHalt && !stepped)
			{
				script[1] = 0;
			}
		}
	}
	
	/**
	 * Reads the fields written by saveProgress in the same order: header short, an int shown as
	 * the score, a skipped byte, long and first string, then the second string. output2 must have
	 * room for two entries: [0] gets the second string, and [1] gets the score label with its
	 * value.
	 */
	public static final int readSaveInfo(DataInputStream stream, String output2[]) throws IOException
	{
		short header = stream.readShort();
		long savedScore = stream.readInt();
		stream.readByte();
		stream.readLong();
		stream.readUTF();
		
		output2[0] = stream.readUTF();
		output2[1] = MainCanvas.texts[32] + ": " + savedScore;
		
		return header;
	}

	/**
	 * A null stream means a new game, starting at level 0 with the clock reset; otherwise the
	 * first four saved fields are restored and the two strings are left unread.
	 */
	public static final void loadProgress(DataInputStream stream) throws IOException
	{
		if (stream == null)
		{
			MainCanvas.levelIndex = 0;
			MainCanvas.startTime = System.currentTimeMillis();
		}
		else
		{
			MainCanvas.spareA = stream.readShort();
			MainCanvas.spareB = stream.readInt();
			MainCanvas.levelIndex = stream.readByte();
			MainCanvas.startTime = stream.readLong();
		}
	}
	
	public static final void saveProgress(DataOutputStream stream) throws IOException
	{
		stream.writeShort(MainCanvas.spareA);
		stream.writeInt(MainCanvas.spareB);
		stream.writeByte(MainCanvas.levelIndex);
		stream.writeLong(MainCanvas.startTime);
		
		// The empty string and the level label fill the two string fields that readSaveInfo
		// expects.
		stream.writeUTF("");
		stream.writeUTF(new StringBuffer().append("level:").append(MainCanvas.levelIndex).toString());
	}
	
	/**
	 * Reads the level tables in a fixed order: 42 single header bytes, then one table for scene
	 * kind 1, one for kind 2 and one for kind 0. Each table starts with a short count, and each
	 * entry holds fixed fields plus arrays prefixed by a short length. Any read error is
	 * swallowed, leaving the tables as far as they were filled; the loadSceneParams methods index
	 * these tables by level.
	 */
	public static final void loadLevelData(DataInputStream stream)
	{
		try
		{
			headerByte1 = stream.readByte();
			headerByte2 = stream.readByte();
			headerByte3 = stream.readByte();
			headerByte4 = stream.readByte();
			headerByte5 = stream.readByte();
			headerByte6 = stream.readByte();
			// Fields are stored in stream order, which does not follow their numbering, and one
			// byte is read and dropped.
			headerByte9 = stream.readByte();
			stream.readByte();
			headerByte10 = stream.readByte();
			headerByte11 = stream.readByte();
			headerByte12 = stream.readByte();
			headerByte13 = stream.readByte();
			headerByte8 = stream.readByte();
			headerByte14 = stream.readByte();
			headerByte15 = stream.readByte();
			headerByte16 = stream.readByte();
			headerByte7 = stream.readByte();
			headerByte17 = stream.readByte();
			headerByte18 = stream.readByte();
			headerByte19 = stream.readByte();
			headerByte20 = stream.readByte();
			headerByte21 = stream.readByte();
			headerByte22 = stream.readByte();
			headerByte23 = stream.readByte();
			headerByte24 = stream.readByte();
			headerByte25 = stream.readByte();
			headerByte26 = stream.readByte();
			headerByte27 = stream.readByte();
			headerByte28 = stream.readByte();
			headerByte29 = stream.readByte();
			headerByte30 = stream.readByte();
			headerByte31 = stream.readByte();
			headerByte32 = stream.readByte();
			headerByte33 = stream.readByte();
			headerByte34 = stream.readByte();
			headerByte35 = stream.readByte();
			headerByte36 = stream.readByte();
			headerByte37 = stream.readByte();
			headerByte38 = stream.readByte();
			headerByte39 = stream.readByte();
			headerByte40 = stream.readByte();
			headerByte41 = stream.readByte();
			headerByte42 = stream.readByte();
			short count = stream.readShort();
			type1StartA = new byte[count];
			type1StartB = new byte[count];
			type1Param1 = new byte[count];
			type1Param2 = new byte[count];
			type1Param3 = new byte[count];
			type1Param4 = new byte[count];
			type1Param5 = new byte[count];
			type1Param6 = new byte[count];
			type1Param7 = new byte[count];
			type1Param8 = new byte[count];
			
			type1Short1 = new short[count];
			type1Short2 = new short[count];
			type1Ops = new byte[count][];
			type1Args1 = new byte[count][];
			type1Args2 = new byte[count][];

			for (int i = 0; i < count; i++)
			{
				type1StartA[i] = stream.readByte();
				type1StartB[i] = stream.readByte();
				type1Param1[i] = stream.readByte();
				type1Param2[i] = stream.readByte();
				type1Param3[i] = stream.readByte();
				type1Param4[i] = stream.readByte();
				type1Param5[i] = stream.readByte();
				type1Param6[i] = stream.readByte();
				type1Param7[i] = stream.readByte();
				type1Param8[i] = stream.readByte();
				type1Short1[i] = stream.readShort();
				type1Short2[i] = stream.readShort();

				short length = stream.readShort();
				type1Ops[i] = new byte[length];
				type1Args1[i] = new byte[length];
				type1Args2[i] = new byte[length];

				for (int k = 0; k < length; k++)
				{
					type1Ops[i][k] = stream.readByte();
					type1Args1[i][k] = stream.readByte();
					type1Args2[i][k] = stream.readByte();
				}
			}
			count = stream.readShort();
			type2StartA = new byte[count];
			type2StartB = new byte[count];
			type2Ops = new byte[count][];
			type2Args1 = new short[count][];
			type2Args2 = new byte[count][];
			type2Args3 = new short[count][];
			
			for (int i = 0; i < count; i++)
			{
				type2StartA[i] = stream.readByte();
				type2StartB[i] = stream.readByte();

				short length = stream.readShort();
				type2Ops[i] = new byte[length];
				type2Args1[i] = new short[length];

				for (int k = 0; k < length; k++)
				{
					type2Ops[i][k] = stream.readByte();
					type2Args1[i][k] = stream.readShort();
				}
				length = stream.readShort();
				type2Args2[i] = new byte[length];
				type2Args3[i] = new short[length];
				for (int k = 0; k < length; k++)
				{
					type2Args2[i][k] = stream.readByte();
					type2Args3[i][k] = stream.readShort();
				}
			}
			count = stream.readShort();
			type0StartA = new byte[count];
			type0StartB = new byte[count];
			type0Ops = new byte[count][];
			type0Args1 = new short[count][];
			type0Args2 = new byte[count][];
			type0Args3 = new short[count][];
			type0Args4 = new byte[count][];
			type0Args5 = new short[count][];
			for (int i = 0; i < count; i++)
			{
				type0StartA[i] = stream.readByte();
				type0StartB[i] = stream.readByte();

				short length = stream.readShort();
				type0Ops[i] = new byte[length];
				type0Args1[i] = new short[length];

				for (int k = 0; k < length; k++)
				{
					type0Ops[i][k] = stream.readByte();
					type0Args1[i][k] = stream.readShort();
				}
				length = stream.readShort();
				type0Args2[i] = new byte[length];
				type0Args3[i] = new short[length];

				for (int k = 0; k < length; k++)
				{
					type0Args2[i][k] = stream.readByte();
					type0Args3[i][k] = stream.readShort();
				}
				length = stream.readShort();
				type0Args4[i] = new byte[length];
				type0Args5[i] = new short[length];

				for (int k = 0; k < length; k++)
				{
					type0Args4[i][k] = stream.readByte();
					type0Args5[i][k] = stream.readShort();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads layer index from resource "/b" followed by imageIndex, then reads its sprite list, one
	 * skipped byte and a flag table. Every flag read is marked set. A layer with no sprites keeps
	 * the previous sprites array. Errors in either resource are ignored.
	 */
	private void loadLayer(int index, int imageIndex, int colCount, int rowCount, boolean isTiled, boolean hasExtraRow)
	{
		try
		{
			DataInputStream stream = new DataInputStream(this.getClass()
					.getResourceAsStream(new StringBuffer().append("/b").append(imageIndex).toString()));

			layers[index] = new Layer(viewWidth, viewHeight);
			layers[index].scrollCapped = isTiled;
			
			layers[index].load(stream);
			layers[index].setTileRange(viewWidth, viewHeight);

			// The back layer of scene kind 2 gets a 32 by 1 tile range; other layers get 1 by 1.
			if (hasExtraRow)
			{
				layers[index].setTileRange(0, 0, 32, 1);
			}
			else
			{
				layers[index].setTileRange(0, 0, 1, 1);
			}
			int count;

			if ((count = stream.readShort()) > 0)
			{
				Sprite2.resetAll();
				sprites = new Sprite2[count];

				for (int i = 0; i < count; i++)
				{
					Sprite2 sprite;

					(sprite = new Sprite2()).load(stream);
					sprites[i] = sprite;
				}
			}
			stream.readByte();
			
			flags = new int[count = stream.readShort()];
			flagSet = new boolean[count];
			
			for (int i = 0; i < count; i++)
			{
				flags[i] = stream.readInt();
				flagSet[i] = true;
			}
			stream.close();
		}
		catch (Exception e)
		{
		}

		try
		{
			// The shared background image is only loaded when none is held, so the first layer
			// loaded after stop picks it, using that layer's backgroundId.
			if (Layer.background == null)
			{
				DataInputStream bgStream;

				Layer.background = GMIDlet.loadImage(bgStream = new DataInputStream(this.getClass().getResourceAsStream(
						(new StringBuffer().append("/bg").append(layers[index].backgroundId)).toString())), 0xFFFFFFFF);
				bgStream.close();
			}
		}
		catch (Exception e)
		{
		}
		// Number of tiles across the background sheet: a 160 pixel wide sheet with 16 pixel cells
		// gives 10.
		Layer.tilesPerRow = Layer.background.getWidth() / Layer.cellSize;
	}

	private static void loadSceneParams1(int index)
	{
		startIndex = type1StartA[index];
		startAlt = type1StartB[index];
		SceneOne.sceneStart = type1Param1[index];
		SceneOne.sceneOffset = type1Param2[index];
		// The stored delay value is scaled by 100, so a stored 3 becomes 300.
		SceneOne.sceneDelay = type1Param3[index] * 100;
		SceneOne.sceneRows = type1Param4[index];
		SceneOne.sceneCols = type1Param5[index];
		SceneOne.sceneLanes = type1Param6[index];
		SceneOne.sceneGap = type1Param7[index];
		SceneOne.hitPoints = type1Short1[index];
		SceneOne.missPenalty = type1Short2[index];
	}

	private static void loadSceneParams2(int index)
	{
		startIndex = type2StartA[index];
		startAlt = type2StartB[index];
		GameLevel.spriteTypes = type2Ops[index];
		GameLevel.spriteNodes = type2Args1[index];
		GameLevel.tileTypes = type2Args2[index];
		GameLevel.tileNodes = type2Args3[index];
	}
	
	private static void loadSceneParams0(int index)
	{
		startIndex = type0StartA[index];
		startAlt = type0StartB[index];
		GameWorld.actorKinds = type0Args4[index];
		GameWorld.actorNodes = type0Args5[index];
		GameWorld.itemKinds = type0Args2[index];
		GameWorld.itemNodeIds = type0Args3[index];
		GameWorld.cellKinds = type0Ops[index];
		GameWorld.cellNodeIds = type0Args1[index];
	}
	
	/**
	 * Creates a fresh sprite from the template for type, resets it, loads its frame, and holds its
	 * group so that the sprite owns that hold. It starts on animation 0, with the type kept as its
	 * id, truncated to a byte.
	 */
	public static final Sprite spawnActor(int type)
	{
		Sprite sprite;
		(sprite = new Sprite(Sprite.templates[type])).reset();
		sprite.loadFrame();
		Sprite.holdGroup(sprite.group);
		sprite.holdsGroup = true;
		sprite.setAnim(0);
		sprite.id = (byte) type;
		return sprite;
	}

	/**
	 * Reads a short script count, then for each script a length in bytes. Half that length is the
	 * number of shorts, placed from word 5 on. A length of 10 gives an array of 10, with words 5
	 * to 9 read, and words 0 to 4 left as zero run state.
	 */
	private void loadScripts(DataInputStream stream) throws IOException
	{
		scripts = new short[stream.readShort()][];
		
		for (int i = 0; i < scripts.length; i++)
		{
			short[] script = new short[5 + (stream.readShort() / 2)];

			for (int k = 5; k < script.length; k++)
			{
				script[k] = stream.readShort();
			}
			scripts[i] = script;
		}
	}

	/**
	 * Restarts the current level without rebuilding layers or reloading tables, by reapplying the
	 * level parameters and rerunning the scene's start-up code.
	 */
	public final void reloadScene()
	{
		switch (sceneType)
		{
			case 0:
				loadSceneParams0(MainCanvas.levelIndex);
				// Resuming from a start node keeps a quarter of the score (103 becomes 25);
				// otherwise the score is reset to 0.
				if (GameWorld.startNode > -1)
				{
					score /= 4;
				}
				else
				{
					score = 0;
				}
				break;
			case 1:
				loadSceneParams1(MainCanvas.levelIndex);
				break;
			case 2:
				loadSceneParams2(MainCanvas.levelIndex);
				break;
		}
		
		switch (sceneType)
		{
			case 0:
				sceneZero.initLevel();
				break;
			case 1:
				SceneOne.start();
				return;
			case 2:
				GameLevel.init();
				return;
		}
	}

	public final void drawScore()
	{
		// On the scene kind 1 exit screen, the level emblem and player sprite are placed centred
		// below the scene's base line.
		if (sceneType == 1 && GameWorld2.exitState == 1)
		{
			hudA.setFrame(15, MainCanvas.levelIndex);
			hudA.moveTo(MainCanvas.screenWidth >> 1, SceneOne.sceneBaseY + ((MainCanvas.screenHeight - SceneOne.sceneBaseY) >> 1) + 10);
			GameScreen.playerSprite.reset();
			GameScreen.playerSprite.moveTo(MainCanvas.screenWidth >> 1, SceneOne.sceneBaseY + ((MainCanvas.screenHeight - SceneOne.sceneBaseY) >> 1) + 10);
		}
		
		Diagnostics.drawText(0, MainCanvas.texts[32], MainCanvas.screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
		Diagnostics.drawText(1, new StringBuffer().append("").append(score).toString(), MainCanvas.screenWidth >> 1, 40 + Diagnostics.fontHeight(0), Graphics.TOP | Graphics.HCENTER);
		
		if (newHighScore)
		{
			Diagnostics.drawText(0, MainCanvas.texts[45], MainCanvas.screenWidth >> 1, 40 + (Diagnostics.fontHeight(1) << 1), Graphics.TOP | Graphics.HCENTER);
		}
		
		// The footer text is placed from the bottom up: on a 320 high screen with three 16 pixel
		// lines it starts at 320 - 48 - 20 = 252.
		int y = MainCanvas.screenHeight - (footerLines.length * Diagnostics.fontHeight(0)) - 20;
		
		for (int line = 0; line < footerLines.length; line++)
		{
			Diagnostics.drawText(0, footerLines[line], MainCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += Diagnostics.fontHeight(0);
		}
	}
}
