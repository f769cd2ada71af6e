import javax.microedition.lcdui.Graphics;

// Scene type 1, the second mini-game of each level: targets stand on a grid of cells laid out like the keys 1 to 9
// and hop from cell to cell; the key of a target's cell clears it. A level is a series of stages (the level's row of
// GameWorld2.type1Ops: how many targets, type1Args1: their animation, type1Args2: how much faster they hop).
public final class SceneOne
{
	// GameWorld2.keyToMask of the keys 1 to 9, in keypad order
	private static final int keyMasks[] = { 64, 16, 128, 4, 8, 2, 256, 32, 512 };

	// grid top, shift from the centre, ms between hops, rows, columns, targets hopping at once, gap between cells
	public static int sceneStart, sceneOffset, sceneDelay, sceneRows, sceneCols, sceneLanes, sceneGap;
	// points for a hit, points lost for a key that hits nothing
	public static short hitPoints, missPenalty;
	// the bottom of the grid
	public static int sceneBaseY;
	// the cell of each target, -1 once it is cleared
	public static int targets[] = new int[8];
	public static boolean targetsCleared;
	public static int stage, stageCount;
	// the player's mallet
	public static Sprite mallet;
	private static Sprite targetSprites[] = new Sprite[8], cells[], effect;
	private static int nextHop;
	private static boolean levelCleared;
	private GameWorld2 game;

	public SceneOne(GameWorld2 game)
	{
		this.game = game;
	}

	public static final void start()
	{
		// cells of two tiles with the gap between them
		int pitch = (Layer.cellSize << 1) + sceneGap;
		// Pitch is two tiles plus the gap. The grid is sceneCols × pitch − gap wide, since the
		// last column has no gap after it, and it is centred before the shift is added.
		int left = (MainCanvas.screenWidth - sceneCols * pitch + sceneGap) / 2 + sceneOffset;
		sceneBaseY = sceneStart + sceneRows * pitch - sceneGap;
		cells = new Sprite[sceneRows * sceneCols];
		for (int i = 0; i < cells.length; i++)
		{
			cells[i] = GameWorld2.spawnActor(GameWorld2.headerByte4);
			// x is the middle of the cell's two tiles and y the bottom of its row; the cell sprite
			// is drawn above its point.
			cells[i].moveTo(left + (i % sceneCols) * pitch + Layer.cellSize, sceneStart + (i / sceneCols + 1) * pitch - sceneGap);
		}
		for (int i = 0; i < targetSprites.length; i++)
		{
			targetSprites[i] = GameWorld2.spawnActor(GameWorld2.headerByte1);
		}
		mallet = GameWorld2.spawnActor(GameWorld2.headerByte3);
		// This is the middle cell by index: 4 on a 3 by 3 grid, 2 on a 2 by 2.
		mallet.moveTo(cells[cells.length / 2].x, cells[cells.length / 2].y);
		effect = GameWorld2.spawnActor(GameWorld2.headerByte29);
		effect.active = false;
		GameWorld2.hudA = GameWorld2.spawnActor(GameWorld2.headerByte22);
		Sprite.loadPending();
		levelCleared = false;
		stageCount = GameWorld2.type1Ops[MainCanvas.levelIndex].length;
		stage = 0;
		startStage();
	}

	private static void startStage()
	{
		// The count must stay below the cell count and at most 8, or freeCell never returns.
		int count = GameWorld2.type1Ops[MainCanvas.levelIndex][stage];
		// All targets go to -1 first, so freeCell sees only the ones already placed in this stage.
		for (int i = 0; i < targets.length; i++)
		{
			targets[i] = -1;
			if (i < count)
			{
				targets[i] = freeCell();
				targetSprites[i].setAnim(GameWorld2.type1Args1[MainCanvas.levelIndex][stage]);
			}
		}
		targetsCleared = false;
		nextHop = GameScreen.currentTimeMs() + hopDelay();
	}

	private static int hopDelay()
	{
		// Speed 1 halves the delay, so a sceneDelay of 1600 becomes 800.
		return sceneDelay / (1 + GameWorld2.type1Args2[MainCanvas.levelIndex][stage]);
	}

	// a random cell that no target stands on
	private static int freeCell()
	{
		int cell = GameScreen.randomRange(0, cells.length - 1);
		for (int t = 0; t < targets.length; t++)
		{
			if (targets[t] == cell)
			{
				// Moves to the next cell and restarts the scan, since that cell may hold a target
				// already checked. This loops forever if every cell is taken.
				cell = (cell + 1) % cells.length;
				t = -1;
			}
		}
		return cell;
	}

	public final void update()
	{
		if (levelCleared)
		{
			GameWorld2.levelOver = true;
		}
		if (game.exitRequested || GameWorld2.levelOver)
		{
			return;
		}
		if (targetsCleared)
		{
			if (++stage < stageCount)
			{
				startStage();
			}
			else
			{
				completeLevel();
			}
			return;
		}
		int keys = GameWorld2.pendingKeys;
		// Cleared so that each key press counts in one frame only.
		GameWorld2.pendingKeys = 0;
		for (int i = 0; i < cells.length; i++)
		{
			// Puts a smaller grid at the keypad's top left, since (3 − 2) / 2 is 0. A 2 by 2 grid
			// uses keys 1, 2, 4 and 5, and its cell 3 is key 5.
			int key = (i / sceneCols + (3 - sceneRows) / 2) * 3 + i % sceneCols + (3 - sceneCols) / 2;
			if ((keys & keyMasks[key]) != 0)
			{
				hit(i);
			}
		}
		if (GameScreen.currentTimeMs() >= nextHop)
		{
			for (int n = 0; n < sceneLanes; n++)
			{
				// Picked at random, so a target may hop twice, or a cleared one may take a turn
				// without any hop.
				int t = GameScreen.randomRange(0, targets.length - 1);
				if (targets[t] >= 0)
				{
					targets[t] = freeCell();
				}
			}
			nextHop = GameScreen.currentTimeMs() + hopDelay();
		}
		// A clear found here moves to the next stage only on the next frame.
		targetsCleared = true;
		for (int t = 0; t < targets.length; t++)
		{
			if (targets[t] >= 0)
			{
				targetSprites[t].moveTo(cells[targets[t]].x, cells[targets[t]].y);
				targetSprites[t].update();
				targetsCleared = false;
			}
		}
		mallet.update();
		effect.update();
	}

	private static void hit(int cell)
	{
		mallet.moveTo(cells[cell].x, cells[cell].y);
		mallet.setAnim(1);
		for (int t = 0; t < targets.length; t++)
		{
			if (targets[t] == cell)
			{
				targets[t] = -1;
				GameWorld2.score += hitPoints;
				effect.moveTo(cells[cell].x, cells[cell].y);
				effect.setAnim(0);
				effect.active = true;
				return;
			}
		}
		// A hit clears only the target on that cell. A miss costs missPenalty, and the score never
		// drops below 0.
		GameWorld2.score = Math.max(0, GameWorld2.score - missPenalty);
	}

	public static final void paint(Graphics graphics)
	{
		graphics.setClip(0, 0, GameWorld2.viewWidth, GameWorld2.viewHeight);
		for (int i = 0; i < cells.length; i++)
		{
			cells[i].draw(0, 0);
		}
		for (int t = 0; t < targets.length; t++)
		{
			if (targets[t] >= 0)
			{
				targetSprites[t].draw(0, 0);
			}
		}
		if (effect.active)
		{
			effect.draw(0, 0);
		}
		mallet.draw(0, 0);
		// the score sprites that GameWorld2.drawScore places below the grid once the story's scene is over
		if (GameWorld2.levelOver && GameWorld2.exitState == 1)
		{
			GameWorld2.hudA.draw(0, 0);
			GameScreen.playerSprite.draw(0, 0);
		}
	}

	public static final void handleSceneInput(Sprite sprite)
	{
		if (sprite == mallet)
		{
			mallet.setAnim(0);
		}
		else if (sprite == effect)
		{
			effect.active = false;
		}
	}

	public static final void completeLevel()
	{
		levelCleared = true;
		GameWorld2.newHighScore = false;
		// Only a strictly higher score replaces this level's best.
		if (GameWorld2.score > GameScreen.scores[1][MainCanvas.levelIndex])
		{
			GameWorld2.newHighScore = true;
			GameScreen.scores[1][MainCanvas.levelIndex] = GameWorld2.score;
			GameScreen.recomputeTotal();
		}
	}

	public static final void dispose()
	{
		// cells is null before start and after a dispose, so a second call does nothing.
		if (cells == null)
		{
			return;
		}
		for (int i = 0; i < cells.length; i++)
		{
			Sprite.unload(cells[i].id);
		}
		for (int i = 0; i < targetSprites.length; i++)
		{
			Sprite.unload(targetSprites[i].id);
		}
		Sprite.unload(mallet.id);
		Sprite.unload(effect.id);
		Sprite.unload(GameWorld2.hudA.id);
		Sprite.loadPending();
		// the menus' pointer, that GameWorld2.drawScore took for the score page, goes back beside the focused entry
		GameScreen.playerSprite.moveTo(0, 0);
		GameScreen.playerSprite.setAnim(1);
		cells = null;
	}
}
