/*
 * Runs a sideways-scrolling lane-runner level: the hero moves right at a rising speed, changes
 * between lanes 0 to 4, can crouch, and meets terrain cells, lane sprites and moving tiles. init
 * must run first; it builds every array and sprite from spriteTypes, spriteNodes, tileTypes and
 * tileNodes, which are set from outside. After that, update runs once per tick, draw renders the
 * scene, and onSpriteEvent reacts when a sprite reports back. endLevel turns the hit count into a
 * final score, and release unloads the sprites. All level state is static and shared with
 * GameWorld2's view, key and score fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Only the world reference belongs to the instance; everything else is static, so only one level
 * can be live at a time.
 */
public final class GameLevel {

	public GameLevel(GameWorld2 gameWorld2) {
		game = gameWorld2;
	}

	public final void update() {
		// Once endLevel has set gameOver, each later tick only raises the world's levelOver flag
		// and returns.
		if(gameOver) {
			GameWorld2.levelOver = true;
		}
		if(game.exitRequested || GameWorld2.levelOver) {
			return;
		}
		if(reachedEnd) {
			endLevel();
		}
		// Input is ignored while the world marks the player busy or the hero is stunned, so no
		// lane change or crouch can start mid-stun.
		if(!GameWorld2.playerBusy && !stunned) {
			handleInput();		
		}
		// The lane slide moves baseY 4 px per tick toward laneOffset. laneIndex changes only when
		// baseY lands exactly on laneOffset, so handleInput cannot queue a second change until
		// then.
		if(laneChanging) {
			if(baseY > laneOffset) {
				baseY -= 4;
				if(baseY == laneOffset) {
					laneChanging = false;
					laneIndex--;
				}
			}
			if(baseY < laneOffset) {
				baseY += 4;
				if(baseY == laneOffset) {
					laneChanging = false;
					laneIndex++;
				}
			}
		}
		// The counter runs 1..7 and fires on 7, so dust is spawned every sixth tick after the
		// first burst on tick 7. Higher run states (1 and 2) spawn more puffs; state 0 alternates
		// between two spots using flipFlag.
		if(++tickCounter > 6) {
			tickCounter -= 6;
			if(!crouching) {
				int viewLeft = GameWorld2.viewCenterX - (GameWorld2.viewWidth >> 1);
				int heroScreenX = (scrollX >> 10) - viewLeft;
				int heroScreenY = baseY - (GameWorld2.viewCenterY - (GameWorld2.viewHeight >> 1)) + Layer.cellSize;
				if(hero.state == 0) {
					if(flipFlag) {
						GameScreen.spawnParticle((byte) 2, heroScreenX, heroScreenY, -6, -2, -2, -1, 6, 12, false);
					} else {
						GameScreen.spawnParticle((byte) 2, heroScreenX + Layer.cellSize, heroScreenY - 8, -6, -2, -2, -1, 6, 12, false);
					}
					flipFlag = !flipFlag;
				}
				if(hero.state == 1 || hero.state == 2) {
					GameScreen.spawnParticle((byte) 2, heroScreenX, heroScreenY, -6, -2, -2, -1, 6, 12, false);
					GameScreen.spawnParticle((byte) 2, heroScreenX + Layer.cellSize, heroScreenY - 8, -6, -2, -2, -1, 6, 12, false);
				}
				if(hero.state == 2) {
					GameScreen.spawnParticle((byte) 2, heroScreenX, heroScreenY, -4, -1, -2, -1, 6, 12, false);
					GameScreen.spawnParticle((byte) 2, heroScreenX + Layer.cellSize, heroScreenY - 8, -4, 0, -2, -1, 6, 12, false);
				}
			}
		}
		// scrollSpeed is in 1/1024 px per tick. It starts at 1024 (1 px) and gains 256 per tick,
		// so it reaches 12288 (12 px) after 44 ticks and then stops growing.
		if(!reachedEnd && !stunned) {
			scrollX += scrollSpeed;
			cameraX += scrollSpeed;
			if(scrollSpeed < 12288) {
				scrollSpeed += scrollAccel;
			}
		}
		// While leaping, the camera target follows the hero's drawn position in the same
		// fixed-point units as scrollX.
		if(leaping) {
			cameraMoving = true;
			cameraTarget = scrollX + (hero.x << 10);
		}
		// The camera moves 8 px (8192) per tick toward its target and snaps to the target when it
		// would pass it.
		if(cameraMoving) {
			if(cameraX < cameraTarget) {
				cameraX += 8192;
				if(cameraX > cameraTarget) {
					cameraX = cameraTarget;
					cameraMoving = false;
				}
			}
			if(cameraX > cameraTarget) {
				cameraX -= 8192;
				if(cameraX < cameraTarget) {
					cameraX = cameraTarget;
					cameraMoving = false;
				}
			}
		}
		// Stun ends in two stages once 1500 ms have passed and the hero is not on frame 6. If the
		// leap is still running, the leap ends and the camera jumps to the hero and aims ten cells
		// ahead. When the camera has settled, running resumes with scrollX placed one cell right
		// of the view's left edge.
		if(stunned) {
			if(GameScreen.currentTimeMs() >= stunUntil && hero.frame != 6) {
				if(cameraX == cameraTarget && !leaping) {
					cameraMoving = false;
					hero.setAnim(0);
					stunned = false;
					hero.x = 0;
					scrollX = cameraX - (GameWorld2.viewWidth >> 1 << 10) + (Layer.cellSize << 10);
				} else if(cameraMoving && leaping) {
					leaping = false;
					cameraTarget = scrollX + (hero.x << 10) + (Layer.cellSize * 10 << 10);
					cameraX = scrollX + (hero.x << 10);
					cameraMoving = true;
				}
			}
		}
		// Run animation rises to state 1 at 4 px/tick and state 2 at 8 px/tick; these upgrades
		// stop once the right edge has capped scrolling.
		if(!scrollCapped) {
			if(scrollSpeed >= 4096 && hero.state == 0) {
				hero.setAnim(1);
			}
			if(scrollSpeed >= 8192 && hero.state == 1) {
				hero.setAnim(2);
			}
		}
		updateTiles();
		puffSprite.update();
		checkCollisions();
		if(hero != null) {
			hero.update();
		}
		// The view is clamped to the level. The left clamp returns early and skips the right-edge
		// check. At the right edge, speed is fixed at 4 px/tick and the hero drops back to run
		// state 0.
		GameWorld2.viewCenterX = cameraX >> 10;
		int levelWidth = GameWorld2.layers[1].width;
		if(GameWorld2.viewCenterX < GameWorld2.viewWidth >> 1) {
			GameWorld2.viewCenterX = GameWorld2.viewWidth >> 1;
			return;
		}
		if(GameWorld2.viewCenterX > levelWidth - (GameWorld2.viewWidth >> 1)) {
			GameWorld2.viewCenterX = levelWidth - (GameWorld2.viewWidth >> 1);
			scrollSpeed = 4096;
			scrollCapped = true;
			if(hero.state != 0) {
				hero.setAnim(0);
			}
			if(GameWorld2.viewCenterX >= levelWidth) {
				reachedEnd = true;
			}
		}
	}

	/**
	 * Each id is unloaded before loadPending runs. The null checks let this run even if init never
	 * ran.
	 */
	public static final void release() {
		if(finishLine != null) {
			Sprite.unload(finishLine.id);
		}
		if(puffSprite != null) {
			Sprite.unload(puffSprite.id);
		}
		if(hero != null) {
			Sprite.unload(hero.id);
		}
		if(sprites != null) {
			for(int i = 0; i < sprites.length; i++) {
				if(sprites[i] != null) {
					Sprite.unload(sprites[i].id);
				}
			}
		}
		if(tiles != null) {
			for(int i = 0; i < tiles.length; i++) {
				if(tiles[i] != null) {
					Sprite.unload(tiles[i].id);
				}
			}
		}
		Sprite.loadPending();
		hero = null;
		tiles = null;
		sprites = null;
	}

	/**
	 * Selection sort of every drawable by y, smallest first, so later entries draw on top. Indices
	 * 0..spriteCount-1 are lane sprites, the next tileCount are tiles, and the last is the hero.
	 * The hero wins only when baseY+8 is below every remaining y, so it sorts as if 8 px lower.
	 * Example: tile y=20, sprite y=40, hero baseY=30 gives the order tile, hero (38<40), sprite.
	 * Type-12 sprites sort one cell higher, and strict < makes ties go to the lower index.
	 */
	private static void sortDrawOrder() {
		int n = 0;
		int best = 0;
		for(int i = totalSprites; --i >= 0;) {
			spriteDone[i] = false;
			drawOrder[i] = -1;
		}
		for(int k = totalSprites; --k >= 0;) {
			int bestDist = 1000000;
			for(int idx = 0; idx < totalSprites; idx++) {
				if(idx == totalSprites - 1 && !spriteDone[idx] && baseY + 8 < bestDist) {
					bestDist = baseY;
					best = idx;
				}
				if(idx >= spriteCount && idx < totalSprites - 1) {
					int dist = tiles[idx - spriteCount].y;
					if(dist < bestDist && !spriteDone[idx]) {
						bestDist = dist;
						best = idx;
					}
				}
				if(idx < spriteCount) {
					int spriteY = sprites[idx].y;
					if(spriteTypes[idx] == 12) {
						spriteY -= Layer.cellSize;
					}
					if(spriteY < bestDist && !spriteDone[idx]) {
						bestDist = spriteY;
						best = idx;
					}
				}
			}
			spriteDone[best] = true;
			drawOrder[n++] = (short) best;
		}
	}

	/**
	 * Also ends the level when the hero's pixel x passes the layer width; update does not do that
	 * check.
	 */
	public static final void draw(Graphics graphics) {
		graphics.setClip(0, 0, GameWorld2.viewWidth, GameWorld2.viewHeight);
		int cameraLeft = GameWorld2.viewCenterX - (GameWorld2.viewWidth >> 1);
		int cameraTop = GameWorld2.viewCenterY - (GameWorld2.viewHeight >> 1);
		int heroX;
		if((heroX = scrollX >> 10) > GameWorld2.layers[1].width && !gameOver) {
			endLevel();
		}
		sortDrawOrder();
		for(int i = 0; i < drawOrder.length; i++) {
			if(drawOrder[i] == totalSprites - 1) {
				// The puff is drawn just before the hero so it sits behind him. liftOffset raises
				// the hero on screen without changing baseY, which collisions use.
				if(puffSprite.active) {
					puffSprite.draw(-cameraLeft, -cameraTop);
				}
				int hx = heroX - cameraLeft;
				int hy = baseY - cameraTop - liftOffset;
				hero.draw(hx + 8, hy + 16 - 2 - 4);
				continue;
			}
			if(drawOrder[i] >= spriteCount) {
				int tileIndex = drawOrder[i] - spriteCount;
				tiles[tileIndex].draw(-cameraLeft, -cameraTop);
				continue;
			}
			if(drawOrder[i] < 0 || !sprites[drawOrder[i]].active) {
				continue;
			}
			Sprite sprite;
			// Sprites of this kind are drawn twice, with frame (0,0) and then (0,1), making a
			// two-part image. Other sprites advance their animation here during drawing.
			if((sprite = sprites[drawOrder[i]]).id == GameWorld2.headerByte31) {
				sprite.setFrame(0, 0);
				sprite.draw(-cameraLeft, -cameraTop);
				sprite.setFrame(0, 1);
				sprite.draw(-cameraLeft, -cameraTop);
			} else {
				sprite.update();
				sprite.draw(-cameraLeft, -cameraTop);
			}
		}
		// The finish line is drawn in three pieces at the level's right edge: a top piece, a
		// second piece directly below it, and a base 8 px above the screen bottom.
		int endX = GameWorld2.layers[1].width - cameraLeft;
		finishLine.setFrame(0, 0);
		finishLine.draw(endX, 0);
		int scoreHeight = finishLine.getHeight();
		finishLine.setFrame(1, 0);
		finishLine.draw(endX, scoreHeight);
		finishLine.setFrame(2, 0);
		finishLine.draw(endX, MainCanvas.screenHeight - 8);
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
	}

	/**
	 * Speed starts at 1 px/tick, and the hero starts in lane 2 (the middle of 0..4), four cells
	 * above the layer bottom and 16 px (16384) into the level. The score starts at 8000 and is
	 * later divided by hits.
	 */
	public static final void init() {
		scrollSpeed = 1024;
		scrollAccel = 256;
		int startY = GameWorld2.layers[1].height - 4 * Layer.cellSize;
		cameraX = (GameWorld2.viewWidth >> 1) << 10;
		GameWorld2.viewCenterX = cameraX >> 10;
		GameWorld2.viewCenterY = GameWorld2.layers[1].height - (GameWorld2.viewHeight >> 1);
		GameWorld2.playerBusy = false;
		GameWorld2.score = 8000;
		GameLevel.spriteCount = (short) spriteTypes.length;
		sprites = new Sprite[GameLevel.spriteCount];
		for(int idx = 0; idx < GameLevel.spriteCount; idx++) {
			if(spriteTypes[idx] <= 11) {
				sprites[idx] = GameWorld2.spawnActor(GameWorld2.headerByte8);
			} else if(spriteTypes[idx] == 12) {
				sprites[idx] = GameWorld2.spawnActor(GameWorld2.headerByte31);
			} else if(spriteTypes[idx] == 13) {
				sprites[idx] = GameWorld2.spawnActor(GameWorld2.headerByte32);
			}
			// Types 0..11 share one actor. Types 6..11 map to variant type-6 with animation 1, and
			// checkCollisions only collects those while crouching. Example: type 8 becomes variant
			// 2, animation 1.
			if(spriteTypes[idx] <= 11) {
				byte kindByte = spriteTypes[idx];
				int variant = 0;
				if(kindByte >= 6) {
					kindByte -= 6;
					variant = 1;
				}
				sprites[idx].variant = kindByte;
				sprites[idx].setAnim(variant);
			}
			sprites[idx].x = GameWorld2.sprites[spriteNodes[idx]].x;
			sprites[idx].y = GameWorld2.sprites[spriteNodes[idx]].y;
			if(spriteTypes[idx] == 12) {
				sprites[idx].y -= 8;
			}
		}
		laneOffset = startY;
		laneIndex = 2;
		scrollX = 16384;
		baseY = startY;
		laneChanging = false;
		crouching = false;
		liftOffset = 0;
		tileCount = (byte) tileTypes.length;
		// One extra slot in the draw-order arrays is reserved for the hero, which always takes the
		// last index.
		totalSprites = GameLevel.spriteCount + tileCount + 1;
		spriteDone = new boolean[totalSprites];
		drawOrder = new short[totalSprites];
		tiles = new Sprite[tileCount];
		tileStates = new byte[tileCount];
		for(int idx = 0; idx < tileCount; idx++) {
			switch(tileTypes[idx]) {
				case 0:
					tiles[idx] = GameWorld2.spawnActor(GameWorld2.headerByte19);
					tiles[idx].setAnim(0);
					break;
				case 1:
					tiles[idx] = GameWorld2.spawnActor(GameWorld2.headerByte20);
					tiles[idx].setAnim(0);
					break;
			}
			tiles[idx].x = GameWorld2.sprites[tileNodes[idx]].x;
			tiles[idx].y = GameWorld2.sprites[tileNodes[idx]].y;
			tileStates[idx] = 0;
		}
		// When exitState is 1, the runner follows the player's earlier choice; otherwise it is
		// picked at random between the two kinds.
		byte heroKind = GameWorld2.headerByte6;
		if(GameWorld2.exitState == 1) {
			if(!GameScreen.leftRunnerChosen) {
				heroKind = GameWorld2.headerByte17;
			}
		} else {
			heroKind = GameScreen.randomRange(0, 1) == 0 ? GameWorld2.headerByte17 : GameWorld2.headerByte6;
		}
		hero = GameWorld2.spawnActor(heroKind);
		hero.cellFlags[3][2] |= 8;
		hero.setAnim(0);
		hero.depth = 1;
		finishLine = GameWorld2.spawnActor(GameWorld2.headerByte21);
		puffSprite = GameWorld2.spawnActor(GameWorld2.headerByte30);
		puffSprite.active = false;
		Sprite.loadPending();
		gameOver = false;
		reachedEnd = false;
		actionLatched = false;
		stunned = false;
		leaping = false;
		cameraMoving = false;
		scrollCapped = false;
		hitCount = 0;
	}

	/**
	 * Key bit 16 moves toward lane 0 and bit 32 toward lane 4, one cell at a time. If both are
	 * held, only the first applies, because it sets laneChanging. Bit 8 starts a crouch unless an
	 * obstacle hit is still latched; the pose is saved so onSpriteEvent can restore it.
	 */
	private static void handleInput() {
		if(crouching) {
			return;
		}
		if((GameWorld2.pendingKeys & 16) != 0 && !laneChanging && laneIndex != 0) {
			laneChanging = true;
			laneOffset -= Layer.cellSize;
		}
		if((GameWorld2.pendingKeys & 32) != 0 && !laneChanging && laneIndex != 4) {
			laneChanging = true;
			laneOffset += Layer.cellSize;
		}
		if(!actionLatched && (GameWorld2.pendingKeys & 8) != 0) {
			crouching = true;
			savedPose = (byte) hero.state;
			hero.setAnim(3);
		}
	}

	/**
	 * The hero is treated as a 16x16 box at (scrollX px, baseY). Corners are probed from 3 down to
	 * 0, and the first nonzero cell type wins. Crouching ignores terrain entirely.
	 */
	private static void checkCollisions() {
		int hit = 0;
		int heroPx = scrollX >> 10;
		int leftEdge = GameWorld2.viewCenterX - (GameWorld2.viewWidth >> 1);
		for(int corner = 3; corner >= 0; corner--) {
			int cx = 0;
			int cy = 0;
			switch(corner) {
				case 0:
					cx = heroPx;
					cy = baseY;
					break;
				case 1:
					cx = heroPx;
					cy = (baseY + 16) - 1;
					break;
				case 2:
					cx = (heroPx + 16) - 1;
					cy = baseY;
					break;
				case 3:
					cx = (heroPx + 16) - 1;
					cy = (baseY + 16) - 1;
					break;
			}
			if((hit = GameWorld2.layers[1].cellTypeAt(cx, cy)) > 0) {
				break;
			}
		}
		if(crouching) {
			hit = 0;
		}
		// Type 1 is an obstacle: speed drops back to 1 px/tick every tick while overlapping, but
		// actionLatched limits the hit count and puff to one per contact. Types 34 and 48 ramp the
		// lift down or up by 2 px per tick within 0..8; for example, four ticks on 48 take it
		// 0,2,4,6,8.
		switch(hit) {
			case 0:
				liftOffset = 0;
				actionLatched = false;
				break;
			case 1:
				scrollSpeed = 1024;
				if(!actionLatched) {
					hitCount++;
					puffSprite.setAnim(0);
					puffSprite.x = heroPx;
					puffSprite.y = baseY;
					puffSprite.update();
					puffSprite.active = true;
					actionLatched = true;
					hero.setAnim(0);
				}
				break;
			case 32:
				liftOffset = 8;
				break;
			case 34:
				liftOffset -= 2;
				if(liftOffset < 0) {
					liftOffset = 0;
				}
				break;
			case 48:
				liftOffset += 2;
				if(liftOffset > 8) {
					liftOffset = 8;
				}
				break;
		}
		int hitL = hero.boundLeft();
		int hitR = hero.boundRight();
		int footL = heroPx + hitL;
		int footR = heroPx + hitR;
		for(int n = spriteCount; --n >= 0;) {
			int sx;
			// Only active sprites in states 0 or 1 (collected ones move to states 2 or 3), within
			// one cell beyond each screen side, are tested.
			if(sprites[n].active && sprites[n].state < 2 && ((sx = sprites[n].x) > leftEdge - Layer.cellSize && sx < (leftEdge + MainCanvas.screenWidth) + Layer.cellSize)) {
				byte kindByte = spriteTypes[n];
				int variant = 0;
				if(kindByte >= 6) {
					variant = 1;
				}
				// Lane row comes from the sprite's cell row relative to the layer's originRow,
				// plus 6, and is compared against laneIndex. Two-part sprites cover their own row
				// and the row above; the frame shows which part is checked.
				int row = (sprites[n].y / Layer.cellSize - GameWorld2.layers[1].originRow) + 6;
				if(sprites[n].id == GameWorld2.headerByte31) {
					sprites[n].setFrame(0, 0);
					if(laneIndex != row) {
						row--;
						sprites[n].setFrame(0, 1);
					}
				}
				if(laneIndex == row) {
					int hitStart = sprites[n].x + sprites[n].boundLeft();
					int hitEnd = sprites[n].x + sprites[n].boundRight();
					// Overlap means either hero bound edge lies inside the sprite's bound span.
					if(footL >= hitStart && footL <= hitEnd || footR >= hitStart && footR <= hitEnd) {
						if(spriteTypes[n] <= 11) {
							// A pickup is scored (+1555) only when crouching matches its variant:
							// variant 0 standing, other variants crouched. A mismatch passes
							// through harmlessly.
							if(variant == 0 && !crouching || variant != 0 && crouching) {
								sprites[n].setAnim(sprites[n].state + 2);
								GameWorld2.score += 1555;
							}
							continue;
						}
						// Types 12 and 13 stun the hero unless he is crouching or his frame is
						// above 3, which skips repeat hits during the stun animation.
						if((spriteTypes[n] != 12 && spriteTypes[n] != 13) || hero.frame > 3 || crouching) {
							continue;
						}
						hero.setAnim(4);
						scrollSpeed = 0;
						stunned = true;
						stunUntil = GameScreen.currentTimeMs() + 1500;
						leaping = true;
						hitCount++;
					}
				}
			}
		}
		for(int t = tileCount; --t >= 0;) {
			int tx = tiles[t].x;
			int ty = tiles[t].y;
			int tRow;
			// Tiles use the same lane and overlap test. A type-0 tile that is hit enters state 2
			// and waits for its sprite event.
			if(tiles[t].active && tx > leftEdge - Layer.cellSize && tx < (leftEdge + MainCanvas.screenWidth) + Layer.cellSize && (tRow = (ty / Layer.cellSize - GameWorld2.layers[1].originRow) + 6) == laneIndex) {
				int tHitL = tx + tiles[t].boundLeft();
				int tHitR = tx + tiles[t].boundRight();
				if((footL >= tHitL && footL <= tHitR || footR >= tHitL && footR <= tHitR) && hero.frame <= 3 && !crouching) {
					hero.setAnim(4);
					scrollSpeed = 0;
					stunned = true;
					stunUntil = GameScreen.currentTimeMs() + 1500;
					leaping = true;
					hitCount++;
					if(tileTypes[t] == 0) {
						tiles[t].setAnim(1);
						tileStates[t] = 2;
					}
				}
			}
		}
	}

	/**
	 * Integer division by hits+1. Example: 8000 plus two pickups gives 11110; with 2 hits, 11110/3
	 * = 3703. It is stored as the level's best only if strictly higher.
	 */
	public static final void endLevel() {
		gameOver = true;
		GameWorld2.score /= hitCount + 1;
		GameWorld2.newHighScore = false;
		if(GameWorld2.score > GameScreen.scores[2][MainCanvas.levelIndex]) {
			GameWorld2.newHighScore = true;
			GameScreen.scores[2][MainCanvas.levelIndex] = GameWorld2.score;
			GameScreen.recomputeTotal();
		}
	}

	public static final void onSpriteEvent(Sprite sprite) {
		if(sprite == hero) {
			// Ending the crouch clears the pending keys, so the held crouch bit cannot restart it
			// at once. Collisions are then re-checked standing, and six dust particles burst.
			if(crouching) {
				crouching = false;
				hero.setAnim(savedPose);
				GameWorld2.pendingKeys = 0;
				checkCollisions();
				int viewLeft = GameWorld2.viewCenterX - (GameWorld2.viewWidth >> 1);
				GameScreen.spawnParticle((byte) 2, (scrollX >> 10) - viewLeft, baseY - Layer.cellSize, -6, -2, -2, -1, 2, 5, false);
				GameScreen.spawnParticle((byte) 2, (scrollX >> 10) - viewLeft + Layer.cellSize, baseY - Layer.cellSize - 8, -6, -2, -2, -1, 2, 5, false);
				GameScreen.spawnParticle((byte) 2, (scrollX >> 10) - viewLeft, baseY - Layer.cellSize, -4, 0, 1, 3, 2, 5, false);
				GameScreen.spawnParticle((byte) 2, (scrollX >> 10) - viewLeft + Layer.cellSize, baseY - Layer.cellSize - 8, -4, 0, 1, 3, 2, 5, false);
				GameScreen.spawnParticle((byte) 2, (scrollX >> 10) - viewLeft, baseY - Layer.cellSize, 0, 4, 1, 3, 2, 5, false);
				GameScreen.spawnParticle((byte) 2, (scrollX >> 10) - viewLeft + Layer.cellSize, baseY - Layer.cellSize - 8, 0, 4, 1, 3, 2, 5, false);
			}
			// Frame 4 is the stun animation set by checkCollisions; its event moves the hero on to
			// animation 5.
			if(hero.frame == 4) {
				hero.setAnim(5);
				hero.update();
				return;
			}
		} else {
			// A type-1 tile returns to state 0, so updateTiles steers it toward its next node. A
			// type-0 tile enters state 3 and is thrown off to the right.
			if(sprite.id == GameWorld2.headerByte20) {
				int t = tileCount;
				while(--t >= 0) {
					if(sprite == tiles[t]) {
						tileStates[t] = 0;
						break;
					}
				}
				return;
			}
			if(sprite.id == GameWorld2.headerByte19) {
				int t = tileCount;
				while(--t >= 0) {
					if(sprite == tiles[t]) {
						tileStates[t] = 3;
						tiles[t].setAnim(2);
						tiles[t].update();
						break;
					}
				}
				return;
			}
			if(sprite == puffSprite) {
				sprite.active = false;
				return;
			}
			sprite.active = false;
		}
	}

	/**
	 * Tile states: 0 waiting, 1 moving, 2 hit, 3 leaving. Type-1 tiles follow a chain of nodes
	 * through neighbors[0]. In state 0 a type-1 tile snaps to its node's y, faces down (animation
	 * 0) if the next node is lower, else up, and then advances to that node. In state 1 it
	 * switches animation once it reaches or passes that node's y.
	 */
	private static void updateTiles() {
		int viewLeft = GameWorld2.viewCenterX - (GameWorld2.viewWidth >> 1);
		for(int t = tileCount; --t >= 0;) {
			tiles[t].update();
			Sprite tile;
			if(!(tile = tiles[t]).active) {
				continue;
			}
			if(tileStates[t] == 0) {
				if(tileTypes[t] == 1) {
					Sprite2 def = GameWorld2.sprites[tileNodes[t]];
					Sprite2 nextDef = GameWorld2.sprites[GameWorld2.sprites[tileNodes[t]].neighbors[0]];
					tiles[t].y = def.y;
					if(nextDef.y > tiles[t].y) {
						tiles[t].setAnim(0);
					} else {
						tiles[t].setAnim(1);
					}
					tileStates[t] = 1;
					tileNodes[t] = GameWorld2.sprites[tileNodes[t]].neighbors[0];
					continue;
				}
				// Type-0 tiles start moving only when within one cell of the screen, then creep 1
				// px right per tick.
				if(tile.x > viewLeft - Layer.cellSize && tile.x < (viewLeft + MainCanvas.screenWidth) + Layer.cellSize) {
					tileStates[t] = 1;
					tiles[t].setAnim(0);
				} else {
					tileStates[t] = 0;
				}
				continue;
			}
			if(tileStates[t] == 1) {
				if(tileTypes[t] == 1) {
					if(tile.state == 0 && tile.y >= GameWorld2.sprites[tileNodes[t]].y) {
						tile.setAnim(3);
					}
					if(tile.state == 1 && tile.y <= GameWorld2.sprites[tileNodes[t]].y) {
						tile.setAnim(2);
					}
					continue;
				}
				tile.x++;
				continue;
			}
			// Leaving tiles move 8 px per tick and deactivate once past the right side of the
			// screen.
			if(tileStates[t] != 2 && tileStates[t] == 3) {
				tile.x += 8;
				if(tile.x > (viewLeft + MainCanvas.screenWidth) + Layer.cellSize) {
					tile.active = false;
				}
			}
		}
	}

	private static byte tickCounter = 0;
	private static boolean flipFlag;
	private static boolean gameOver = false;
	// fixed point, 10 fractional bits
	public static int scrollX;
	/**
	 * Hero top y in layer pixels; it moves toward laneOffset during lane changes.
	 */
	public static int baseY;
	private static boolean crouching;
	/**
	 * Visual lift from ramp cells, kept within 0..8 px.
	 */
	private static byte liftOffset;
	private static int hitCount;
	private static byte savedPose;
	/**
	 * Current lane, 0..4; it changes only when a slide finishes.
	 */
	private static byte laneIndex;
	private static int laneOffset;
	private static byte tileCount;
	private static boolean scrollCapped = false;
	private GameWorld2 game;
	private static boolean reachedEnd;
	/**
	 * View centre x in the same fixed point as scrollX; update shifts it right 10 bits into
	 * viewCenterX.
	 */
	public static int cameraX;
	private static int cameraTarget;
	private static boolean cameraMoving;
	/**
	 * Set on the first tick touching an obstacle cell and cleared on a clear tick, so one contact
	 * counts one hit and blocks crouching.
	 */
	private static boolean actionLatched;
	private static boolean stunned;
	/**
	 * Time in ms, from GameScreen.currentTimeMs, after which a stun may end.
	 */
	private static int stunUntil;
	private static boolean leaping;
	private static int scrollSpeed;
	private static int scrollAccel;
	private static Sprite finishLine;
	public static Sprite hero;
	public static Sprite hudA;
	private static Sprite[] sprites;
	/**
	 * Per-tile state 0..3, as handled in updateTiles.
	 */
	private static byte[] tileStates;
	private static Sprite puffSprite;
	public static byte[] spriteTypes;
	public static short[] spriteNodes;
	public static short spriteCount;
	private static boolean[] spriteDone;
	/**
	 * Indices into the combined sprite, tile and hero range, rebuilt by sortDrawOrder on every
	 * draw.
	 */
	private static short[] drawOrder;
	private static int totalSprites;
	private static Sprite[] tiles;
	public static byte[] tileTypes;
	public static short[] tileNodes;
	private static boolean laneChanging;

}
