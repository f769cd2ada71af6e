/*
 * Runs one level: it builds sprites for the level's cells, actors and items from shared tables,
 * moves the player in fixed-point arcs between cells, settles falls, grabs and landings, and draws
 * everything through a clamped camera. update() drives each tick: input is read only while the
 * player is idle, then the move or fall advances, endMove and updateFall decide where the player
 * stops, and triggerNode applies that node's effect before hit tests, node timers and entity
 * behaviour run. onSpriteEvent receives sprite events and finishes the multi-step sequences begun
 * here, such as turns, grabs, teleports and item jumps. Almost all state is static and shared with
 * GameWorld2, so initLevel must run before update or paint, and dispose releases the sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld
{
    // Direction a launch continues in, indexed by the last move direction
    private static final byte[] turnTable = new byte[] { -1, 1, 2, 3, 4, -1, 6, 1, 2, 3 };

    /**
     * Owning game, kept static so the static handlers can reach it: update reads exitRequested
     * through it and the grab-end branch of onSpriteEvent calls its sceneZero; dispose clears it.
     */
    public static GameWorld2 game;

    private static Sprite2[] nodes; // Graph nodes of the level
    /**
     * Per-node on/off flag, all true after initLevel. While a node is off, its cell can't be
     * grabbed or landed on and triggerNode skips its checkpoint and timer effects.
     */
    private static boolean[] nodeActive;
    /**
     * Per-node deadline in GameScreen.currentTimeMs() milliseconds; 0 means no countdown for an
     * active node. A switched-off timer-on node keeps its reactivation time here.
     */
    private static int[] nodeTimers;

    // Player position, 10 bits of fraction
    private static int posX;
    private static int posY;
    /**
     * True while an arc toward targetX/targetY is in progress; update advances it each tick and
     * calls endMove once both axes arrive.
     */
    private static boolean isMoving;
    /**
     * Move destination in the same 10-bit fixed point as posX/posY; set by startMove and copied
     * into the position on arrival so overshoot is removed.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Vertical arc offset in 10-bit fixed point, added only when drawing and in actor hit tests;
     * negative values lift the player. It is reset to 0 when a move ends or a fall starts.
     */
    private static int bounceOffset;

    /**
     * Most negative bounceOffset of the current arc; 0 for moves with no horizontal change.
     */
    private static int bounceLimit;
    /**
     * Per-update change of bounceOffset, added while rising and subtracted again while coming back
     * down.
     */
    private static int bounceStep;
    /**
     * Per-update position change in fixed point, sized so the longer axis moves 8 pixels each
     * update.
     */
    private static int stepX;
    private static int stepY;
    /**
     * Set once bounceOffset reaches bounceLimit; from then on the offset shrinks back and stops
     * changing when it is no longer negative.
     */
    private static boolean bounceReversed;

    /**
     * Keypad-style direction of the last move, as handleInput's offsets show: 1 up-left, 2 up, 3
     * up-right, 4 left, 6 right, 7 down-left, 8 down, 9 down-right; -1 before any move. It selects
     * move animations and, through turnTable, where a launch node sends the player.
     */
    private static byte lastDirection;
    /**
     * True while the player drops 8 pixels per update and updateFall looks for somewhere to stop.
     */
    private static boolean isFalling;
    /**
     * Checkpoint node, -1 when none. initLevel spawns the player here instead of at node 0 and
     * keeps the collected record while it is set; completeLevel clears it.
     */
    public static short startNode = -1;
    /**
     * Armed by the action key: the next up or down key becomes a diagonal toward the facing side.
     * startMove clears it, and so does the end of the action animation in onSpriteEvent.
     */
    private static boolean actionQueued;
    /**
     * Pixel y half a screen below where the current fall or hit began; going past it sets
     * belowView.
     */
    private static int scrollLimitY;

    /**
     * Set when a diagonal key is pressed while facing away: startMove then leaves isMoving false,
     * and the turn animation's end event flips the facing and starts the move.
     */
    private static boolean turnPending;
    /**
     * While true, item hits are ignored and endMove neither starts the fall animation nor resets
     * the player's animation; update clears it once alertTimeout passes.
     */
    private static boolean alerted;
    /**
     * Time in ms at which alerted expires; 0 when no expiry is pending.
     */
    private static int alertTimeout;

    /**
     * True once a fall has gone past scrollLimitY: the camera stops following so the player drops
     * out of view, and a further half screen of falling restarts the level.
     */
    private static boolean belowView;

    /**
     * Camera target in pixels that trails the player, moving at most 8 pixels per update on each
     * axis.
     */
    private static int displayX;
    private static int displayY;

    /**
     * One entry per GameWorld2.flags element, true once collected; initLevel keeps it on a
     * checkpoint restart or after any collection and replays those flags' scripts.
     */
    public static boolean[] collected;

    /**
     * Pixel destination of the teleport in progress, taken from the teleport node's first
     * neighbour.
     */
    private static int teleportX;
    private static int teleportY;

    /**
     * Set by completeLevel; the next update turns it into GameWorld2.levelOver before anything
     * moves.
     */
    private static boolean levelCleared;

    /**
     * Landing-zone geometry in pixels relative to the player's x, computed in initLevel from the
     * player's bounds: zoneStart is the left edge of the central strip and centerSpan its width.
     */
    private static int leadMargin;
    private static int zoneStart;
    private static int centerSpan;
    private static int trailMargin;

    /**
     * True while the player rides the sliding cell pushedIndex; animateCells then shifts posX by
     * the same amount as that cell.
     */
    private static boolean pushingActor;
    private static short pushedIndex;

    /**
     * Actor tables that must be filled before initLevel reads them: actorKinds[i] is placed at
     * node actorNodes[i]. actorAnim holds a per-actor value that node logic sets to 1 and that
     * kind 1 starts at 10.
     */
    public static byte[] actorKinds;

    public static short[] actorNodes;

    public static byte[] actorAnim;
    private static short actorCount;
    private static Sprite[] actors;

    /**
     * Item tables indexed together. itemActorIdx links a kind-2 item to its kind-4 actor;
     * itemHomeX/itemHomeY hold the pixel point an item is heading to (kinds 0 and 1).
     */
    private static byte itemCount;
    public static byte[] itemKinds;
    public static short[] itemNodeIds;
    public static byte[] itemStates;
    private static short[] itemActorIdx;
    private static int[] itemHomeX;
    private static int[] itemHomeY;
    private static Sprite[] items;

    /**
     * Cell tables: cellKinds[i] sits at node cellNodeIds[i]. Kind -1 cells are markers that are
     * never animated or drawn but let landings find a node; cellStates holds the slide direction
     * of kinds 0 and 5 (0 left, 1 right).
     */
    private static short cellCount;
    public static byte[] cellKinds;
    public static short[] cellNodeIds;
    private static byte[] cellStates;
    private static Sprite[] cells;

    /**
     * How far in pixels a chasing kind-2 item may stray from its node on either axis before it
     * turns back.
     */
    private static final int wanderRadius = 5 * Layer.cellSize;

    /**
     * Node the player stands at, or -1 after a move ends until a landing or grab finds one.
     */
    private static int currentNode;
    public static Sprite player;
    private static Sprite teleportSprite;

    /**
     * Set whenever a flag is collected and cleared only by the constructor; a restart without a
     * checkpoint keeps the collected record only while it is true.
     */
    public static boolean restored;

    /**
     * Scratch space for kind-1 item jumps, indexed by keypad direction; slots 0 and 5 are never
     * written, so they stay false and are skipped when picking.
     */
    private static boolean[] choiceValid = new boolean[10];
    private static int[] choiceX = new int[10];
    private static int[] choiceY = new int[10];

    /**
     * Clears restored and stores the game; the static collected record is left for initLevel to
     * keep or rebuild.
     */
    public GameWorld(GameWorld2 game)
    {
        restored = false;
        GameWorld.game = game;
    }

    /**
     * Builds runtime state from GameWorld2.sprites and the kind/node tables. The player starts at
     * node 0, or at startNode when a checkpoint is set, with the camera already on it. The
     * previous run's actors are read before the arrays are replaced so collected kind-6 actors
     * stay gone after a checkpoint restart.
     */
    public final void initLevel()
    {
        nodes = GameWorld2.sprites;
        nodeActive = new boolean[nodes.length];
        nodeTimers = new int[nodes.length];
        for (int i = 0; i < nodeActive.length; i++)
        {
            nodeActive[i] = true;
        }
        currentNode = 0;
        // Node pixel coordinates shifted into 10-bit fixed point.
        posX = (nodes[currentNode].x) << 10;
        posY = (nodes[currentNode].y) << 10;
        if (startNode > -1)
        {
            posX = (nodes[startNode].x) << 10;
            posY = (nodes[startNode].y) << 10;
        }
        // The camera target starts on the player so the view doesn't scroll in from elsewhere.
        displayX = posX >> 10;
        displayY = posY >> 10;
        GameWorld2.playerBusy = false;
        isMoving = false;
        player = GameWorld2.spawnActor(GameWorld2.headerByte7);
        player.setAnim(0);
        player.direction = 1;
        bounceOffset = 0;
        actionQueued = false;

        cellCount = (short) cellKinds.length;
        cells = new Sprite[cellCount];
        cellStates = new byte[cellCount];
        for (int i = 0; i < cellCount; i++)
        {
            // Default type for kinds not listed below, including the -1 marker kind.
            byte spriteType = GameWorld2.headerByte12;
            switch (cellKinds[i])
            {
                case 0:
                    spriteType = GameWorld2.headerByte10;
                    // Kinds 0 and 5 share a sprite type and differ only in starting slide
                    // direction: 0 starts moving left, 5 right.
                    cellStates[i] = 0;
                    break;
                case 1:
                    spriteType = GameWorld2.headerByte11;
                    break;
                case 2:
                    spriteType = GameWorld2.headerByte12;
                    break;
                case 3:
                    spriteType = GameWorld2.headerByte9;
                    break;
                case 4:
                    spriteType = GameWorld2.headerByte24;
                    break;
                case 5:
                    spriteType = GameWorld2.headerByte10;
                    cellStates[i] = 1;
                    break;
                case 6:
                    spriteType = GameWorld2.headerByte25;
                    break;
                case 7:
                    spriteType = GameWorld2.headerByte26;
                    break;
                case 8:
                    spriteType = GameWorld2.headerByte23;
                    break;
                case 9:
                    spriteType = GameWorld2.headerByte28;
                    break;
            }
            cells[i] = GameWorld2.spawnActor(spriteType);
            cells[i].x = nodes[cellNodeIds[i]].x;
            cells[i].y = nodes[cellNodeIds[i]].y;
            // On a blocking node only sliding platforms (kinds 0 and 5) start visible; other cells
            // there stay hidden until something activates them.
            if (nodes[cellNodeIds[i]].blocking == true)
            {
                if (cellKinds[i] == 0 || cellKinds[i] == 5)
                {
                    cells[i].active = true;
                }
                else
                {
                    cells[i].active = false;
                }
            }
            else
            {
                cells[i].active = true;
            }
            // Kinds 3 and 8 are held on frame 0 of animation 0; onSpriteEvent rewinds their sprite
            // types the same way on each event.
            if ((cellKinds[i] == 3) || (cellKinds[i] == 8))
            {
                cells[i].reset();
                cells[i].setFrame(0, 0);
            }
            // The cell at the active checkpoint gets animation 1, the same look triggerNode gives
            // a newly reached checkpoint.
            if (startNode >= 0)
            {
                if (cellNodeIds[i] == startNode)
                {
                    cells[i].setAnim(1);
                }
            }
        }

        // Keep which collectables were already taken when restarting from a checkpoint
        boolean[] savedActive = new boolean[actorCount];
        // actors and actorCount still belong to the previous run here; savedActive is sized by
        // that count, which is why it is filled before actorCount is recomputed below.
        if (startNode > -1)
        {
            for (int i = 0; i < actorCount; i++)
            {
                if (actorKinds[i] == 6)
                {
                    savedActive[i] = actors[i].active;
                }
            }
        }

        actorCount = (short) actorKinds.length;
        actorAnim = new byte[actorCount];
        actors = new Sprite[actorCount];
        for (int i = 0; i < actorCount; i++)
        {
            byte type = 0;
            switch (actorKinds[i])
            {
                case 0:
                    type = GameWorld2.headerByte16;
                    break;
                case 1:
                case 2:
                    type = GameWorld2.headerByte16;
                    break;
                case 4:
                    type = GameWorld2.headerByte15;
                    break;
                case 6:
                    type = GameWorld2.headerByte18;
                    break;
                case 7:
                    type = GameWorld2.headerByte41;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    type = GameWorld2.headerByte40;
                    break;
            }
            actors[i] = GameWorld2.spawnActor(type);

            actors[i].active = true;
            if (actorKinds[i] == 6)
            {
                // Kind-6 actors pick one of four variants from the level number.
                actors[i].variant = MainCanvas.levelIndex % 4;
                if (startNode > -1)
                {
                    actors[i].active = savedActive[i];
                }
            }
            else if (actorKinds[i] == 1)
            {
                // Kind 1 starts on frame 0 of animation 1 and records 10 in actorAnim.
                actors[i].reset();
                actors[i].setFrame(1, 0);
            }
            actors[i].x = (short) nodes[actorNodes[i]].x;
            actors[i].y = (short) nodes[actorNodes[i]].y;
            if (actorKinds[i] == 4)
            {
                actorAnim[i] = 3;
                actors[i].setAnim(3);
            }
            if (actorKinds[i] == 1)
            {
                actorAnim[i] = 10;
            }
            // Kinds 8 to 11 share one sprite type and play animations 0 to 3 respectively; they
            // start hidden on blocking nodes.
            if (actorKinds[i] >= 8)
            {
                actors[i].setAnim(actorKinds[i] - 8);
                if (nodes[actorNodes[i]].blocking)
                {
                    actors[i].active = false;
                }
            }
        }

        itemCount = (byte) itemKinds.length;
        items = new Sprite[itemCount];
        itemStates = new byte[itemCount];
        itemActorIdx = new short[itemCount];
        itemHomeX = new int[itemCount];
        itemHomeY = new int[itemCount];

        itemLoop:
        for (int i = 0; i < itemCount; i++)
        {
            byte type = 0;

            switch (itemKinds[i])
            {
                case 0:
                    type = GameWorld2.headerByte13;
                    break;
                case 1:
                    type = GameWorld2.headerByte14;
                    break;
                case 2:
                    type = GameWorld2.headerByte15;
                    break;
            }
            items[i] = GameWorld2.spawnActor(type);
            items[i].active = true;
            items[i].x = nodes[itemNodeIds[i]].x;
            items[i].y = nodes[itemNodeIds[i]].y;
            itemStates[i] = 0;
            // Kind-2 items start hidden on frame 3, waiting for the kind-4 actor on the same node
            // to release them in updateActors.
            if (itemKinds[i] == 2)
            {
                items[i].active = false;
                items[i].reset();
                items[i].setFrame(3, 0);
                itemStates[i] = 0;
                // Searches actors from the last down for a kind-4 actor on the item's node; if
                // none exists, the labelled continue moves on and itemActorIdx[i] stays 0.
                int actorIndex = actorCount;
                do
                {
                    if (--actorIndex < 0)
                    {
                        continue itemLoop;
                    }
                }
                while (actorKinds[actorIndex] != 4 || actorNodes[actorIndex] != itemNodeIds[i]);
                itemActorIdx[i] = (short) actorIndex;
            }
        }

        // One shared sprite for the teleport effect, hidden until a teleport node is reached.
        teleportSprite = GameWorld2.spawnActor(GameWorld2.headerByte33);

        teleportSprite.active = false;
        isFalling = false;

        lastDirection = -1;

        pushingActor = false;
        alerted = false;
        alertTimeout = 0;
        belowView = false;
        turnPending = false;

        Sprite.loadPending();

        // Landing zone margins derived from the player's bounds
        int playerLeft = player.boundLeft();
        int playerRight = player.boundRight();

        int playerWidth = playerRight - playerLeft;

        // A quarter of the width is trimmed from each side. For bounds -8 to 8: width 16, both
        // margins 4, centerSpan 8 and zoneStart -4, so landing tests use x-4 to x+4.
        leadMargin = playerWidth >> 2;
        trailMargin = playerWidth >> 2;

        centerSpan = playerWidth - (leadMargin + trailMargin);
        zoneStart = playerLeft + leadMargin;

        levelCleared = false;

        // && binds tighter than ||: the record is rebuilt when it doesn't exist yet, or when there
        // is no checkpoint and nothing was collected since construction. Otherwise collected flags
        // are replayed and the rest re-armed.
        if (collected == null || startNode == -1 && restored == false)
        {
            collected = new boolean[GameWorld2.flags.length];
            for (int i = 0; i < collected.length; i++)
            {
                GameWorld2.flagSet[i] = true;
            }
        }
        else
        {
            // scriptHalt is set before the replayed scripts start; its effect lies in GameWorld2.
            GameWorld2.scriptHalt = true;

            flagLoop:
            for (int i = 0; i < collected.length; i++)
            {
                if (collected[i])
                {
                    // Each flag packs cell x in bits 0-11, cell y in bits 12-23 and a script id in
                    // bits 24-31; for example 0x05003007 gives script 5 at cell x 7, y 3.
                    int cellY = (GameWorld2.flags[i] & 0xFFF000) >> 12;
                    int cellX = GameWorld2.flags[i] & 0xFFF;
                    int scriptId = (GameWorld2.flags[i] >> 24) & 0xFF;
                    GameWorld2.startScript(scriptId, (short) cellX, (short) cellY);

                    GameWorld2.flagSet[i] = false;
                    // Finds a cell of the flag's sprite type whose node lies in the flag's cell
                    // and gives it animation 1; the labelled continue skips this when there is
                    // none.
                    int cellIndex = cellCount;
                    do
                    {
                        if (--cellIndex < 0)
                        {
                            continue flagLoop;
                        }
                    }
                    while (cells[cellIndex].id != GameWorld2.headerByte25 ||
                            nodes[cellNodeIds[cellIndex]].x / Layer.cellSize != cellX ||
                            nodes[cellNodeIds[cellIndex]].y / Layer.cellSize != cellY);

                    cells[cellIndex].setAnim(1);
                }
                else
                {
                    GameWorld2.flagSet[i] = true;
                }
            }
        }
    }

    /**
     * Unloads every sprite spawned for the level, runs Sprite.loadPending, then drops the node
     * arrays and the game reference, so initLevel must run again before update or paint.
     */
    public static final void dispose()
    {
        if (player != null)
        {
            Sprite.unload(player.id);
        }
        if (teleportSprite != null)
        {
            Sprite.unload(teleportSprite.id);
        }
        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                if (items[i] != null)
                {
                    Sprite.unload(items[i].id);
                }
            }
        }
        if (cells != null)
        {
            for (int i = 0; i < cells.length; i++)
            {
                if (cells[i] != null)
                {
                    Sprite.unload(cells[i].id);
                }
            }
        }
        if (actors != null)
        {
            for (int i = 0; i < actors.length; i++)
            {
                if (actors[i] != null)
                {
                    Sprite.unload(actors[i].id);
                }
            }
        }
        Sprite.loadPending();
        nodes = null;
        nodeTimers = null;
        nodeActive = null;
        game = null;
    }

    /**
     * One tick. End-of-level and exit checks come first so nothing moves after a clear; input is
     * taken only when idle; the fall or move advances before the stage-bounds test, so restarts
     * see the new position; hit tests, node timers and entities follow; the camera is updated and
     * clamped last.
     */
    public final void update()
    {
        // A level cleared during the previous tick ends here, before any more movement.
        if (levelCleared)
        {
            GameWorld2.levelOver = true;
        }
        if (game.exitRequested || GameWorld2.levelOver)
        {
            return;
        }
        // The non-zero check keeps an unset timeout from clearing alerted.
        if (alertTimeout != 0 && alertTimeout < GameScreen.currentTimeMs())
        {
            alerted = false;
            alertTimeout = 0;
        }

        if ((GameWorld2.playerBusy == false))
        {
            if ((isMoving == false) && (isFalling == false))
            {
                handleInput();
            }
        }

        if (isFalling)
        {
            // 8192 is 8 pixels in 10-bit fixed point, so falls run at 8 pixels per update.
            posY += 8192;
            if (posY >> 10 > scrollLimitY)
            {
                belowView = true;
            }
            updateFall();
        }

        if (isMoving)
        {
            // x only advances while short of targetX, so it overshoots by at most one step; y
            // always advances, and the arrival test below copies the target in.
            if (stepX > 0 && posX <= targetX)
            {
                posX += stepX;
            }
            else if (stepX < 0 && posX >= targetX)
            {
                posX += stepX;
            }
            posY += stepY;
            // For a 32-pixel horizontal move, startMove gives steps 4096, bounceLimit -8192 and
            // bounceStep -4096, so bounceOffset runs 0, -4096, -8192 (now reversed), -4096, 0,
            // lifting the drawn player 8 pixels at the peak while x arrives on the fourth update.
            if (bounceReversed == true)
            {
                if (bounceOffset < 0)
                {
                    bounceOffset -= bounceStep;
                }
            }
            else
            {
                bounceOffset += bounceStep;
            }

            if (bounceOffset <= bounceLimit)
            {
                bounceReversed = true;
            }
            // A zero step counts as reached on that axis, so straight moves finish when the moving
            // axis arrives.
            int reachedX = 0;
            int reachedY = 0;
            if (stepX > 0)
            {
                if (posX >= targetX)
                {
                    reachedX = 1;
                }
            }
            else if (stepX < 0)
            {
                if (posX <= targetX)
                {
                    reachedX = 1;
                }
            }
            else
            {
                reachedX = 1;
            }

            if (stepY > 0)
            {
                if (posY >= targetY)
                {
                    reachedY = 1;
                }
            }
            else if (stepY < 0)
            {
                if (posY <= targetY)
                {
                    reachedY = 1;
                }
            }
            else
            {
                reachedY = 1;
            }

            if (reachedX != 0 && reachedY != 0)
            {
                posX = targetX;
                posY = targetY;
                endMove();
            }
        }

        Layer layer = GameWorld2.layers[1];

        // Pixel coordinates despite the names, used for the stage-bounds test and the camera.
        int cellX = posX >> 10;
        int cellY = posY >> 10;

        // Leaving the stage or falling too far ends the attempt
        if (cellX < 0 || cellX > layer.width)
        {
            restartLevel();
        }
        else if (cellY + 8 > layer.height)
        {
            restartLevel();
        }
        else
        {
            // belowView alone doesn't restart; the player must drop a further half screen past
            // scrollLimitY, a full screen below where the fall began.
            if (belowView && cellY >= scrollLimitY + (MainCanvas.screenHeight >> 1))
            {
                restartLevel();
            }
        }

        player.update();

        // Item hits are skipped while alerted, giving 3 seconds of grace after a hit; actor hits
        // still run.
        if (player.active && !alerted)
        {
            checkItemHits();
        }
        if (player.active)
        {
            checkActorHits();
        }
        updateNodeTimers();
        animateCells();
        updateActors();
        updateItems();
        if (teleportSprite.active)
        {
            teleportSprite.update();
        }

        // Camera follow: within 7 pixels it snaps, otherwise it moves 8 pixels. For example
        // displayX 100 with cellX 120 gives 108, then 116, then 120.
        if (!belowView)
        {
            if (displayX != cellX)
            {
                if (displayX - cellX > -8 && displayX - cellX < 8)
                {
                    displayX = cellX;
                }
                else
                {
                    displayX += (displayX < cellX) ? 8 : -8;
                }
            }
            if (displayY != cellY)
            {
                if (displayY - cellY > -8 && displayY - cellY < 8)
                {
                    displayY = cellY;
                }
                else
                {
                    displayY += (displayY < cellY) ? 8 : -8;
                }
            }
        }

        // While belowView the view center is left where it was, so the falling player leaves the
        // screen.
        if (!belowView)
        {
            GameWorld2.viewCenterX = displayX;
            GameWorld2.viewCenterY = displayY;
        }

        int layerWidth = GameWorld2.layers[1].width;
        int layerHeight = GameWorld2.layers[1].height;

        // Clamps the view center so the view never reaches past layer 1's edges.
        if (GameWorld2.viewCenterX < GameWorld2.viewWidth >> 1)
        {
            GameWorld2.viewCenterX = GameWorld2.viewWidth >> 1;
        }
        else if (GameWorld2.viewCenterX > layerWidth - (GameWorld2.viewWidth >> 1))
        {
            GameWorld2.viewCenterX = layerWidth - (GameWorld2.viewWidth >> 1);
        }

        if (GameWorld2.viewCenterY < GameWorld2.viewHeight >> 1)
        {
            GameWorld2.viewCenterY = GameWorld2.viewHeight >> 1;
        }
        else if (GameWorld2.viewCenterY > layerHeight - (GameWorld2.viewHeight >> 1))
        {
            GameWorld2.viewCenterY = layerHeight - (GameWorld2.viewHeight >> 1);
        }
    }

    /**
     * Turns GameWorld2.pendingKeys into at most one action, tested in a fixed priority order.
     * dx/dy are in cells: vertical moves span 3 cells, sideways 4, up-diagonals 3 across.
     * pendingKeys is cleared only when a move or turn starts; the action key leaves it alone.
     */
    private static void handleInput()
    {
        int dx = 0;
        int dy = 0;
        int dir = -1;

        // Bit 0x10 moves straight up, or up-diagonally toward the facing side when the action key
        // was pressed first.
        if ((GameWorld2.pendingKeys & 0x10) != 0)
        {
            if (actionQueued == false)
            {
                dir = 2;
                dy = -3;
            }
            else if (player.direction == 3)
            {
                dir = 1;
                dx = -3;
                dy = -3;
            }
            else
            {
                dir = 3;
                dx = 3;
                dy = -3;
            }
        }
        else if ((GameWorld2.pendingKeys & 0x20) != 0)
        {
            if (actionQueued == false)
            {
                dir = 8;
                dy = 3;
            }
            else if (player.direction == 3)
            {
                dir = 7;
                dx = -4;
                dy = 3;
            }
            else
            {
                dir = 9;
                dx = 4;
                dy = 3;
            }
        }
        else if ((GameWorld2.pendingKeys & 4) != 0)
        {
            // Left while facing right (direction 1) only turns: animation 19 plays with playerBusy
            // set, and its end event flips the facing and clears playerBusy.
            if (player.direction == 1)
            {
                dir = -1;
                GameWorld2.pendingKeys = 0;
                player.setAnim(19);
                GameWorld2.playerBusy = true;
            }
            else
            {
                dir = 4;
                dx = -4;
                player.direction = 3;
            }
        }
        else if ((GameWorld2.pendingKeys & 2) != 0)
        {
            if (player.direction == 3)
            {
                dir = -1;
                GameWorld2.pendingKeys = 0;
                player.setAnim(19);
                GameWorld2.playerBusy = true;
            }
            else
            {
                dir = 6;
                dx = 4;
                player.direction = 1;
            }
        }
        else if ((GameWorld2.pendingKeys & 0x40) != 0)
        {
            dir = 1;dx = -3;dy = -3;
            // Diagonal keys always move, but when facing away the turn animation plays first and
            // startMove defers the move through turnPending.
            if (player.direction != 3)
            {
                turnPending = true;
                player.setAnim(19);
            }
            else
            {
                player.direction = 3;
            }
        }
        else if ((GameWorld2.pendingKeys & 0x80) != 0)
        {
            dir = 3;dx = 3;dy = -3;
            if (player.direction != 1)
            {
                turnPending = true;
                player.setAnim(19);
            }
            else
            {
                player.direction = 1;
            }
        }
        else if ((GameWorld2.pendingKeys & 0x100) != 0)
        {
            dir = 7;dx = -4;dy = 3;
            if (player.direction != 3)
            {
                turnPending = true;
                player.setAnim(19);
            }
            else
            {
                player.direction = 3;
            }
        }
        else if ((GameWorld2.pendingKeys & 0x200) != 0)
        {
            dir = 9;dx = 4;dy = 3;
            if (player.direction != 1)
            {
                turnPending = true;
                player.setAnim(19);
            }
            else
            {
                player.direction = 1;
            }
        }
        else if ((GameWorld2.pendingKeys & 8) != 0)
        {
            // The action key only arms actionQueued and plays animation 6; no move starts.
            player.setAnim(6);
            actionQueued = true;
        }

        if (dir > -1)
        {
            GameWorld2.pendingKeys = 0;
            lastDirection = (byte) dir;
            int tileX = posX >> 10;
            int tileY = posY >> 10;
            // Target in pixels. Adding 8 minus the remainder puts x 8 pixels past the start of its
            // cell, the spot landings snap to.
            int targetCellX = tileX + dx * Layer.cellSize;
            int targetCellY = tileY + dy * Layer.cellSize;
            int remainder = targetCellX % Layer.cellSize;

            startMove(tileX, tileY, targetCellX + (8 - remainder), targetCellY, true);
        }
    }

    /**
     * Sets up an arc between two pixel points. steps is the longer axis distance divided by 8 and
     * kept in fixed point, so steps >> 10 is the number of updates and the longer axis moves 8
     * pixels each; a 32-pixel move gives steps 4096 and stepX 8192.
     */
    private static void startMove(int fromX, int fromY, int toX, int toY, boolean animate)
    {
        GameWorld2.playerBusy = true;
        int startFixedX = fromX << 10;
        int startFixedY = fromY << 10;
        int deltaX = (toX << 10) - startFixedX;
        int deltaY = (toY << 10) - startFixedY;
        int adx;
        int ady;
        adx = deltaX / 8;
        ady = deltaY / 8;
        if (adx < 0)
        {
            adx = -adx;
        }
        if (ady < 0)
        {
            ady = -ady;
        }
        int steps = adx < ady ? ady : adx;
        stepX = (deltaX << 10) / steps;
        stepY = (deltaY << 10) / steps;
        targetX = toX << 10;
        targetY = toY << 10;
        bounceOffset = 0;
        bounceLimit = 0;
        // Only moves with horizontal change get an arc; its peak in pixels is twice the number of
        // updates, e.g. 8 for a 4-update move.
        if (startFixedX != (toX << 10))
        {
            bounceLimit = (steps >> 1) * -4;
            bounceStep = bounceLimit / ((steps >> 10) >> 1);
        }
        bounceReversed = false;
        isFalling = false;

        // animate is false for knockbacks, whose callers set isMoving themselves. With turnPending
        // set, the move waits for the end of the turn animation in onSpriteEvent.
        if (animate)
        {
            if (turnPending == false)
            {
                // Animation by direction: 11 up-diagonals, 10 up, 1 sideways, 12 down-diagonals,
                // 13 down; onSpriteEvent repeats this mapping after a turn.
                switch (lastDirection)
                {
                    case 1:
                    case 3:
                        player.setAnim(11);
                        break;
                    case 2:
                        player.setAnim(10);
                        break;
                    case 4:
                    case 6:
                        player.setAnim(1);
                        break;
                    case 7:
                    case 9:
                        player.setAnim(12);
                        break;
                    case 8:
                        player.setAnim(13);
                        break;
                }
                isMoving = true;
            }
        }
        actionQueued = false;
        pushingActor = false;
    }

    /**
     * Switches from a move to a fall: horizontal motion stops, the arc resets and playerBusy
     * blocks input until updateFall lands or grabs. A player in state 5 falls with animation 4,
     * others with animation 8.
     */
    private static void startFall()
    {
        isMoving = false;
        isFalling = true;
        pushingActor = false;
        stepX = 0;
        bounceOffset = 0;

        if (player.state == 5)
        {
            player.setAnim(4);
        }
        else
        {
            player.setAnim(8);
        }

        GameWorld2.playerBusy = true;
        // Restart and camera-freeze thresholds are measured from here: belowView past this line,
        // restart half a screen further.
        scrollLimitY = (posY >> 10) + (MainCanvas.screenHeight >> 1);
    }

    /**
     * Applies the effect of the node at currentNode on arrival; endMove, updateFall and the
     * grab-end event call it. Kinds are tested one after another without else, and a launch starts
     * a new move from inside it.
     */
    private static void triggerNode()
    {
        Sprite2 node;
        byte kind = (node = nodes[currentNode]).kind;

        // Nothing triggers while the player is on frame 9.
        if (player.frame == 9)
        {
            return;
        }

        if (kind == Sprite2.KIND_EXIT)
        {
            completeLevel();
            return;
        }

        // A checkpoint registers once: reaching the current startNode again does nothing. The
        // labelled break leaves the block when no cell sits on the node.
        startCheck:
        if (kind == Sprite2.KIND_START && nodeActive[currentNode] == true && startNode != currentNode)
        {
            startNode = (short) currentNode;
            int cellIndex = cellCount;
            do
            {
                if (--cellIndex < 0)
                {
                    break startCheck;
                }
            }
            while (cellNodeIds[cellIndex] != currentNode);

            cells[cellIndex].setAnim(1);
        }
        // The effect sprite starts at the player and onSpriteEvent runs the rest in four steps;
        // alerted and playerBusy hold off item hits and input meanwhile.
        if (kind == Sprite2.KIND_TELEPORT)
        {
            teleportX = nodes[node.neighbors[0]].x;
            teleportY = nodes[node.neighbors[0]].y;
            teleportSprite.setAnim(1);
            teleportSprite.x = posX >> 10;
            teleportSprite.y = posY >> 10;
            teleportSprite.active = true;
            alertTimeout = GameScreen.currentTimeMs() + 3000;
            alerted = true;
            GameWorld2.playerBusy = true;
        }
        // A timer-on node starts a 1-second countdown, restarted each time it is triggered; when
        // it runs out updateNodeTimers switches the node off.
        if (kind == Sprite2.KIND_TIMER_ON && nodeActive[currentNode])
        {
            nodeTimers[currentNode] = GameScreen.currentTimeMs() + 1000;
        }
        // With a neighbour, the player is flung to the first one. Otherwise turnTable turns a
        // downward arrival upward (7 to 1, 8 to 2, 9 to 3) and keeps sideways ones, with offsets
        // in cells. Example: arriving with lastDirection 9 gives 3, a move 8 cells right and 6 up.
        launchCheck:
        if (kind == Sprite2.KIND_LAUNCH)
        {
            int tileX = posX >> 10;
            int tileY = posY >> 10;
            int destX = 0;
            int destY = 0;
            if (node.neighbors.length > 0)
            {
                destX = nodes[node.neighbors[0]].x;
                destY = nodes[node.neighbors[0]].y;
            }
            else
            {
                byte dir;
                if ((dir = turnTable[lastDirection]) > -1)
                {
                    lastDirection = dir;
                    int offX = 0;
                    int offY = 0;
                    switch (dir)
                    {
                        case 1:
                            offX = -8;
                            offY = -6;
                            break;
                        case 2:
                            offY = -9;
                            break;
                        case 3:
                            offX = 8;
                            offY = -6;
                            break;
                        case 4:
                            offX = -8;
                            break;
                        case 6:
                            offX = 8;
                            break;
                    }
                    destX = tileX + offX * Layer.cellSize;
                    destY = tileY + offY * Layer.cellSize;
                }
            }
            stepX = 0;
            stepY = 0;
            startMove(tileX, tileY, destX, destY, true);
            int cellIndex = cellCount;
            do
            {
                if (--cellIndex < 0)
                {
                    break launchCheck;
                }
            }
            while (cellNodeIds[cellIndex] != currentNode);
            // The cell on this launch node is set back to animation 0.
            cells[cellIndex].setAnim(0);
        }

        // A timer-off node starts a 3-second countdown; on expiry the node switches off for good
        // and the actor on it gets actorAnim 1.
        if (kind == Sprite2.KIND_TIMER_OFF && nodeActive[currentNode] == true)
        {
            nodeTimers[currentNode] = GameScreen.currentTimeMs() + 3000;
        }
        if (kind == Sprite2.KIND_PUSH)
        {
            // Look for a neighbour straight above this node
            short foundNode = -1;
            for (int i = 0; i < nodes[currentNode].neighbors.length; i++)
            {
                short candidate = nodes[currentNode].neighbors[i];
                if (nodes[candidate].x == nodes[currentNode].x &&
                    nodes[candidate].y < nodes[currentNode].y)
                {
                    foundNode = candidate;
                    break;
                }
            }
            int actorIndex;
            // actorAtNode gives the highest-index actor on the node above; it gets actorAnim 1.
            if (foundNode > -1 && (actorIndex = actorAtNode(foundNode)) >= 0)
            {
                actorAnim[actorIndex] = 1;
            }
            return;
        }
    }

    /**
     * Runs the countdowns armed by triggerNode. An active timer-on node switches off when its time
     * passes and schedules its return 10 seconds later; a timer-off node switches off permanently.
     * The non-zero checks skip nodes never stepped on. A player resting on a node as it switches
     * off drops straight down.
     */
    private static void updateNodeTimers()
    {
        int nowMs = GameScreen.currentTimeMs();
        nodeLoop:
        for (int i = nodes.length - 1; i >= 0; i--)
        {
            Sprite2 node = nodes[i];
            if (nodeActive[i])
            {
                if (node.kind == Sprite2.KIND_TIMER_ON && nowMs > nodeTimers[i] && nodeTimers[i] != 0)
                {
                    nodeActive[i] = false;
                    nodeTimers[i] = nowMs + 10000;
                    int cellIndex = cellCount;
                    while (--cellIndex >= 0)
                    {
                        if (cellNodeIds[cellIndex] == i)
                        {
                            cells[cellIndex].setAnim(1);
                            break;
                        }
                    }
                    // Only a player at rest is dropped; lastDirection 8 marks the fall as a
                    // downward move.
                    if (i == currentNode && isMoving == false && isFalling == false)
                    {
                        lastDirection = 8;
                        startFall();
                    }
                }
                if (node.kind == Sprite2.KIND_TIMER_OFF && nowMs > nodeTimers[i] && nodeTimers[i] != 0)
                {
                    nodeActive[i] = false;
                    int actorIndex;
                    nodeTimers[i] = 0;
                    if ((actorIndex = actorAtNode(i)) >= 0)
                    {
                        actorAnim[actorIndex] = 1;
                    }
                    if (i == currentNode && isMoving == false && isFalling == false)
                    {
                        lastDirection = 8;
                        startFall();
                    }
                }
            }
            else if (node.kind == Sprite2.KIND_TIMER_ON && nowMs > nodeTimers[i])
            {
                // An off timer-on node returns when its time passes: node on, cell shown again
                // with animation 0, countdown cleared.
                nodeActive[i] = true;
                int cellIndex = cellCount;
                do
                {
                    if (--cellIndex < 0)
                    {
                        continue nodeLoop;
                    }
                }
                while (cellNodeIds[cellIndex] != i);
                cells[cellIndex].active = true;
                nodeTimers[i] = 0;
                cells[cellIndex].setAnim(0);
            }
        }
    }

    /**
     * Decides where a falling player stops, in three steps sharing blockType: solid ground at the
     * player's point, then a wall or cell beside the player to grab, then a visible cell under the
     * player's central strip. A success in the first step leaves blockType 1, so the later steps
     * don't run; if none succeeds the fall continues.
     */
    private void updateFall()
    {
        int viewLeft = GameWorld2.viewCenterX - (GameWorld2.viewWidth >> 1);
        int viewTop = GameWorld2.viewCenterY - (GameWorld2.viewHeight >> 1);

        int tileX = posX >> 10;
        int tileY = posY >> 10;
        int blockType;

        // Landed on solid ground
        if ((blockType = GameWorld2.layers[1].cellTypeAt(tileX, tileY)) == 1)
        {
            // Snaps to the solid cell: x 8 pixels into it, y at its top edge.
            int snapX = tileX / Layer.cellSize;
            int snapY = tileY / Layer.cellSize;
            posX = (snapX * Layer.cellSize + 8) << 10;
            posY = (snapY * Layer.cellSize) << 10;
            isFalling = false;
            pushingActor = false;
            int cellIndex = cellCount;
            while (--cellIndex >= 0)
            {
                // Looks for a marker cell at the exact pre-snap point so that node's effect runs.
                short nodeId = cellNodeIds[cellIndex];
                Sprite2 node;
                int nodeX = (node = nodes[nodeId]).x;
                if (tileY == node.y)
                {
                    if (cellKinds[cellIndex] == -1)
                    {
                        if (tileX == nodeX)
                        {
                            currentNode = cellNodeIds[cellIndex];
                            triggerNode();
                            break;
                        }
                    }
                }
            }
            resetPlayerAnim();
            GameWorld2.playerBusy = false;

            belowView = false;
        }

        // Still falling: try to grab a wall or a cell beside the player
        grabCheck:
        if (isFalling)
        {
            // Probe one cell toward the facing side; if that cell is empty, the other side is
            // probed and a solid wall there turns the player around.
            int sideX = tileX + (player.direction == 1 ? Layer.cellSize : -Layer.cellSize);
            if ((blockType = GameWorld2.layers[1].cellTypeAt(sideX, tileY)) == 0)
            {
                sideX = tileX - (player.direction == 1 ? Layer.cellSize : -Layer.cellSize);
                if ((blockType = GameWorld2.layers[1].cellTypeAt(sideX, tileY)) == 1)
                {
                    player.direction = (player.direction == 3) ? 1 : 3;
                }
            }
            if (blockType != 1)
            {
                int cellIndex = cellCount;
                while (--cellIndex >= 0)
                {
                    Sprite cell = cells[cellIndex];
                    // Grabbable cells exclude sliding platforms (0, 5) and kinds 3 and 8, and need
                    // both node and cell active; their vertical bounds must overlap the player's.
                    if (nodeActive[cellNodeIds[cellIndex]] && cell.active && cellKinds[cellIndex] != 0
                            && cellKinds[cellIndex] != 5 && cellKinds[cellIndex] != 3 && cellKinds[cellIndex] != 8)
                    {
                        int left = cell.x + cell.boundLeft();
                        int right = cell.x + cell.boundRight();
                        int top = cell.y + cell.boundTop();
                        int bottom = cell.y + cell.boundBottom();
                        sideX = tileX + (player.direction == 1 ? Layer.cellSize : -Layer.cellSize);
                        if (tileY + player.boundTop() <= bottom && tileY + player.boundBottom() >= top)
                        {
                            if (sideX >= left && sideX <= right)
                            {
                                blockType = 1;
                                currentNode = cellNodeIds[cellIndex];
                            }
                            if (blockType == 0)
                            {
                                if ((sideX = tileX - (player.direction == 1 ? Layer.cellSize : -Layer.cellSize)) >= left && sideX <= right)
                                {
                                    player.direction = (player.direction == 3) ? 1 : 3;
                                    blockType = 1;
                                    currentNode = cellNodeIds[cellIndex];
                                }
                            }
                        }
                        if (blockType == 1)
                        {
                            break;
                        }
                    }
                }
            }
            // A grab snaps like a landing but plays animation 9 and keeps playerBusy set; the end
            // of that animation steps the player one cell toward the facing side.
            if (blockType == 1)
            {
                int snapX = (posX >> 10) / Layer.cellSize;
                int snapY = (posY >> 10) / Layer.cellSize;
                posX = (snapX * Layer.cellSize + 8) << 10;
                posY = (snapY * Layer.cellSize) << 10;
                isFalling = false;
                pushingActor = false;
                player.setAnim(9);
                GameWorld2.playerBusy = true;
                belowView = false;
                int cellIndex = cellCount;
                short nodeId;
                int nodeX;
                int nodeY;
                // Looks for a marker cell at the probe point to set currentNode; without one, the
                // labelled break keeps whatever node was chosen above.
                do
                {
                    if (--cellIndex < 0)
                    {
                        break grabCheck;
                    }
                    nodeId = cellNodeIds[cellIndex];
                    Sprite2 node;
                    nodeX = (node = nodes[nodeId]).x;
                    nodeY = node.y;
                }
                while (sideX != nodeX || tileY != nodeY || cellKinds[cellIndex] != -1);
                currentNode = nodeId;
            }
        }

        // Land on a visible cell below the player
        if (blockType != 1)
        {
            int cellIndex = cellCount;
            while (--cellIndex >= 0)
            {
                Sprite cell;
                int cellX = (cell = cells[cellIndex]).x;
                int cellY = cell.y;
                // Only cells within one cell of the screen are considered.
                if (cellX > viewLeft - Layer.cellSize && cellX < viewLeft + MainCanvas.screenWidth + Layer.cellSize
                        && cellY > viewTop - Layer.cellSize && cellY < viewTop + MainCanvas.screenHeight + Layer.cellSize)
                {
                    int top = cell.y + cell.boundTop();
                    int bottom = cell.y + cell.boundBottom();
                    if (nodeActive[cellNodeIds[cellIndex]] && cell.active
                            && tileY + player.boundTop() <= bottom && tileY + player.boundBottom() >= top)
                    {
                        int left = cell.x + cell.boundLeft();
                        int right = cell.x + cell.boundRight();
                        // Only the central strip from initLevel is tested horizontally, so the
                        // player must be mostly over the cell to land on it.
                        if (tileX + zoneStart <= right && tileX + zoneStart + centerSpan >= left)
                        {
                            isFalling = false;
                            currentNode = cellNodeIds[cellIndex];
                            posY = cell.y << 10;
                            player.setAnim(3);
                            resetPlayerAnim();
                            GameWorld2.playerBusy = false;
                            belowView = false;
                            // Cells other than sliding platforms snap x to the cell and apply its
                            // node and any flag at this spot.
                            if (cellKinds[cellIndex] != 0 && cellKinds[cellIndex] != 5)
                            {
                                posX = cell.x << 10;
                                pushingActor = false;
                                triggerNode();
                                collectAtPosition();
                                return;
                            }
                            // Moving platform: the player rides along with it
                            pushingActor = true;
                            pushedIndex = (short) cellIndex;
                            posX = cell.x << 10;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests each active item's bounds against the player's with strict inequalities, so touching
     * edges don't count. A hit sets alerted for 3 seconds and knocks the player one cell
     * horizontally away from the item without an arc, then plays animation 5; each further item
     * hit in the same update restarts the knockback.
     */
    private static void checkItemHits()
    {
        int tileX = posX >> 10;
        int tileY = posY >> 10;
        int index = itemCount;
        while (--index >= 0)
        {
            if (!(items[index].active))
            {
                continue;
            }
            int itemX = items[index].x;
            int itemY = items[index].y;
            Sprite item;
            if ((item = items[index]) != null)
            {
                int hit = 0;

                int playerLeft = tileX + player.boundLeft();
                int playerRight = tileX + player.boundRight();
                int playerTop = tileY + player.boundTop();
                int playerBottom = tileY + player.boundBottom();

                int itemLeft = itemX + item.boundLeft();
                int itemRight = itemX + item.boundRight();
                int itemTop = itemY + item.boundTop();
                int itemBottom = itemY + item.boundBottom();

                if ((playerLeft < itemRight) && (playerRight > itemLeft) && (playerTop < itemBottom) && (playerBottom > itemTop))
                {
                    hit = 1;
                }

                if (hit != 0)
                {
                    // A kind-1 item resting in state 0 reacts with animation 5.
                    if ((itemKinds[index] == 1) && (itemStates[index] == 0))
                    {
                        item.setAnim(5);
                    }
                    // Folds the current arc offset into posY; both use 10-bit fixed point.
                    posY += bounceOffset;
                    alerted = true;
                    alertTimeout = GameScreen.currentTimeMs() + 3000;
                    scrollLimitY = (posY >> 10) + (MainCanvas.screenHeight >> 1);
                    // Knock the player away from the item
                    if (tileX > itemX)
                    {
                        lastDirection = 6;
                        startMove(tileX, tileY, tileX + Layer.cellSize, tileY, false);
                        isMoving = true;
                    }
                    else
                    {
                        lastDirection = 4;
                        startMove(tileX, tileY, tileX - Layer.cellSize, tileY, false);
                        isMoving = true;
                    }
                    player.setAnim(5);
                }
            }
        }
    }

    /**
     * Same overlap test as checkItemHits, but tileY includes the arc offset so hits match where
     * the player is drawn, and it runs even while alerted. Kinds 1 and 2 push the player one cell
     * backward unless on frame 3; kind 6 adds 314 to the score and switches to animation 1, and no
     * award is given while its frame is 1.
     */
    private static void checkActorHits()
    {
        int tileX = posX >> 10;
        int tileY = (posY >> 10) + (bounceOffset >> 10);
        int actorIndex = actorCount;
        while (--actorIndex >= 0)
        {
            if (actors[actorIndex].active)
            {
                int actorX = actors[actorIndex].x;
                int actorY = actors[actorIndex].y;
                Sprite actor;
                if ((actor = actors[actorIndex]) != null)
                {
                    int hit = 0;

                    int playerLeft = tileX + player.boundLeft();
                    int playerRight = tileX + player.boundRight();
                    int playerTop = tileY + player.boundTop();
                    int playerBottom = tileY + player.boundBottom();

                    int actorLeft = actorX + actor.boundLeft();
                    int actorRight = actorX + actor.boundRight();
                    int actorTop = actorY + actor.boundTop();
                    int actorBottom = actorY + actor.boundBottom();

                    if ((playerLeft < actorRight) && (playerRight > actorLeft) && (playerTop < actorBottom) && (playerBottom > actorTop))
                    {
                        hit = 1;
                    }
                    if (hit != 0)
                    {
                        switch (actorKinds[actorIndex])
                        {
                            case 1:
                            case 2:
                                if (actors[actorIndex].frame == 3)
                                {
                                    continue;
                                }
                                // Pushed opposite the facing: facing left (3) sends the player a
                                // cell right, facing right (1) a cell left.
                                posY += bounceOffset;
                                if (player.direction == 3)
                                {
                                    lastDirection = 6;
                                    startMove(tileX, tileY, tileX + Layer.cellSize, tileY, false);
                                    isMoving = true;
                                }
                                if (player.direction == 1)
                                {
                                    lastDirection = 4;
                                    startMove(tileX, tileY, tileX - Layer.cellSize, tileY, false);
                                    isMoving = true;
                                    continue;
                                }
                                continue;
                            case 6:
                                if (actors[actorIndex].frame != 1)
                                {
                                    actors[actorIndex].setAnim(1);
                                    GameWorld2.score += 314;
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the highest index whose actor sits on nodeId, or -1.
     */
    private static int actorAtNode(int nodeId)
    {
        for (int i = actorCount - 1; i >= 0; i--)
        {
            if (actorNodes[i] == nodeId)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Updates every non-marker cell, hidden ones included; only active sliding platforms then
     * move.
     */
    private static void animateCells()
    {
        int index = cellCount;
        while (--index >= 0)
        {
            byte kind;
            if ((kind = cellKinds[index]) == -1)
            {
                continue;
            }
            Sprite cell;
            (cell = cells[index]).update();

            if (!(cell.active))
            {
                continue;
            }

            switch (kind)
            {
                case 0:
                case 5:
                {
                    // Platforms slide back and forth around their node
                    Sprite2 node = nodes[cellNodeIds[index]];
                    // Slides 2 pixels per update between node.x minus and plus halfWidth/2,
                    // reversing at each end. Example: node.x 100 and halfWidth 16 give a range of
                    // 92 to 108. A riding player moves the same 2 pixels, written as 2 << 10 in
                    // fixed point.
                    if (cellStates[index] == 0)
                    {
                        if (cell.x > node.x - (node.halfWidth >> 1))
                        {
                            cell.x -= 2;
                            if (pushingActor && pushedIndex == index)
                            {
                                posX -= 2 << 10;
                            }
                            continue;
                        }
                        cellStates[index] = 1;
                        continue;
                    }
                    if (cellStates[index] == 1)
                    {
                        if (cell.x < node.x + (node.halfWidth >> 1))
                        {
                            cell.x += 2;
                            if (pushingActor && pushedIndex == index)
                            {
                                posX += 2 << 10;
                            }
                            continue;
                        }
                        cellStates[index] = 0;
                        continue;
                    }
                    continue;
                }
                default:
                {
                    continue;
                }
            }
        }
    }

    /**
     * Updates each active actor. Kinds 1 and 2 drop 8 pixels per update while on frame 2 until
     * they reach a solid cell; in state 3 with frame -1, kind 2 goes back to its node's y and
     * restarts while kind 1 disappears. Kind 4 releases its hidden item when the player enters the
     * node's half-size box, then hides itself.
     */
    private static void updateActors()
    {
        int tileX = posX >> 10;
        int tileY = posY >> 10;
        for (int i = actorCount - 1; i >= 0; i--)
        {
            Sprite actor;
            if ((actor = actors[i]).active)
            {
                actor.update();
                switch (actorKinds[i])
                {
                    case 1:
                    case 2:
                        if (actor.state == 3 && actor.frame == -1)
                        {
                            if (actorKinds[i] == 2)
                            {
                                actor.y = (short) nodes[actorNodes[i]].y;
                                actor.setAnim(0);
                            }
                            else
                            {
                                actor.active = false;
                            }
                        }
                        if (actor.frame == 2)
                        {
                            actor.y += 8;
                            if (GameWorld2.layers[1].cellTypeAt(actor.x, actor.y) == 1)
                            {
                                actor.setAnim(3);
                            }
                        }
                        break;
                    case 4:
                        Sprite2 node = nodes[actorNodes[i]];
                        if (tileX < node.x - node.halfWidth || tileX > node.x + node.halfWidth ||
                            tileY < node.y - node.halfHeight || tileY > node.y + node.halfHeight)
                        {
                            break;
                        }
                        int index = itemCount;
                        while (--index >= 0)
                        {
                            // Only an item still waiting in state 0 is released; state 5 holds it
                            // until the end of its animation 0 moves it to chasing in
                            // onSpriteEvent.
                            if (itemKinds[index] == 2 && !(items[index].active) && itemNodeIds[index] == actorNodes[i] && itemStates[index] == 0)
                            {
                                items[index].active = true;
                                items[index].setAnim(0);
                                itemStates[index] = 5;
                                actors[i].active = false;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Runs each active item's state machine in itemStates: kind 0 walks from node to first
     * neighbour, kind 1 makes random jumps, kind 2 chases the player and returns home.
     */
    private static void updateItems()
    {
        for (int index = itemCount - 1; index >= 0; index--)
        {
            Sprite item;
            if ((item = items[index]).active)
            {
                item.update();
                byte kind;
                if ((kind = itemKinds[index]) == 0)
                {
                    // Follows the node path
                    if (itemStates[index] == 0)
                    {
                        // An item on a node with no neighbours stays put.
                        if (nodes[itemNodeIds[index]].neighbors.length == 0)
                        {
                            continue;
                        }
                        short nextNode = nodes[itemNodeIds[index]].neighbors[0];
                        // The item's node becomes the next node at once; velocity ±2 per axis
                        // points it there and itemHomeX/Y record the point to stop at.
                        itemNodeIds[index] = nextNode;
                        int itemX = item.x;
                        int itemY = item.y;
                        int nextX = nodes[nextNode].x;
                        int nextY = nodes[nextNode].y;
                        if (itemX < nextX)
                        {
                            items[index].velX = 2;
                        }
                        if (itemX > nextX)
                        {
                            items[index].velX = -2;
                        }
                        if (itemY < nextY)
                        {
                            items[index].velY = 2;
                        }
                        if (itemY > nextY)
                        {
                            items[index].velY = -2;
                        }
                        itemHomeX[index] = nodes[nextNode].x;
                        itemHomeY[index] = nodes[nextNode].y;
                        itemStates[index] = 1;
                    }
                }
                else if (kind == 1)
                {
                    // Jumps now and then to a random solid cell around it
                    switch (itemStates[index])
                    {
                        case 0:
                        {
                            // About 50 times in 1000 updates, a resting item looks for a jump:
                            // each of the eight keypad directions, 4 cells sideways and 3
                            // vertically, is a candidate when its cell type is 1.
                            if (GameScreen.randomRange(0, 999) < 50)
                            {
                                int itemX = item.x;
                                int itemY = item.y;
                                int validCount = 0;
                                for (int dir = 1; dir <= 9; dir++)
                                {
                                    int dx = 0;
                                    int dy = 0;

                                    if (dir != 5)
                                    {
                                        switch (dir)
                                        {
                                            case 1:
                                                dx = -4; dy = -3; break;
                                            case 2:
                                                dx = 0; dy = -3; break;
                                            case 3:
                                                dx = 4; dy = -3; break;
                                            case 4:
                                                dx = -4; dy = 0; break;
                                            case 6:
                                                dx = 4; dy = 0; break;
                                            case 7:
                                                dx = -4; dy = 3; break;
                                            case 8:
                                                dx = 0; dy = 3; break;
                                            case 9:
                                                dx = 4; dy = 3; break;
                                        }
                                        int candX = itemX + dx * Layer.cellSize;
                                        int candY = itemY + dy * Layer.cellSize;
                                        if (GameWorld2.layers[1].cellTypeAt(candX, candY) == 1)
                                        {
                                            choiceValid[dir] = true;
                                            choiceX[dir] = candX;
                                            choiceY[dir] = candY;
                                            validCount++;
                                        }
                                        else
                                        {
                                            choiceValid[dir] = false;
                                            choiceX[dir] = 0;
                                            choiceY[dir] = 0;
                                        }
                                    }
                                }

                                // Picks the pick-th valid slot in order. Example: valid slots 2, 6
                                // and 9 with pick 2 choose slot 6. The item enters state 3 and
                                // plays the animation numbered by that direction; the end of the
                                // animation places it at the target in onSpriteEvent.
                                if (validCount > 0)
                                {
                                    int pick = GameScreen.randomRange(1, validCount);
                                    int chosen = 0;
                                    byte count = 0;
                                    for (int slot = 0; slot < 10; slot++)
                                    {
                                        if (choiceValid[slot])
                                        {
                                            count++;
                                        }
                                        if (count == pick)
                                        {
                                            chosen = slot;
                                            break;
                                        }
                                    }
                                    itemStates[index] = 3;
                                    itemHomeX[index] = choiceX[chosen];
                                    itemHomeY[index] = choiceY[chosen];
                                    item.setAnim(chosen);
                                }
                            }
                            break;
                        }
                        case 2:
                        {
                            // State 2 goes back to resting with roughly 1 chance in 10 per update.
                            if (GameScreen.randomRange(0, 99) < 10)
                            {
                                itemStates[index] = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                else if (kind == 2)
                {
                    // Chases the player until it strays too far, then wanders home
                    if (itemStates[index] == 1)
                    {
                        // Chases one pixel per axis per update, switching to state 4 once more
                        // than wanderRadius from its node on either axis.
                        int tileX = posX >> 10;
                        int tileY = posY >> 10;
                        if (tileX < item.x)
                        {
                            item.x--;
                        }
                        if (tileX > item.x)
                        {
                            item.x++;
                        }
                        if (tileY < item.y)
                        {
                            item.y--;
                        }
                        if (tileY > item.y)
                        {
                            item.y++;
                        }
                        int homeX = nodes[itemNodeIds[index]].x;
                        int homeY = nodes[itemNodeIds[index]].y;
                        int itemX = item.x;
                        int itemY = item.y;
                        if (itemX < homeX - wanderRadius || itemX > homeX + wanderRadius || itemY < homeY - wanderRadius || itemY > homeY + wanderRadius)
                        {
                            itemStates[index] = 4;
                        }
                    }
                    else if (itemStates[index] == 4)
                    {
                        // Returning: random jitter plus one pixel per axis toward home, so it
                        // drifts back. Only an exact hit on the node point hides it again in state
                        // 0, ready to be released by its actor once that actor is active.
                        int roll1 = GameScreen.randomRange(-2, 2);
                        int roll2 = GameScreen.randomRange(-2, 2);
                        item.x += roll1;
                        item.y += roll2;
                        int homeX = nodes[itemNodeIds[index]].x;
                        int homeY = nodes[itemNodeIds[index]].y;
                        if (homeX < item.x)
                        {
                            item.x--;
                        }
                        if (homeX > item.x)
                        {
                            item.x++;
                        }
                        if (homeY < item.y)
                        {
                            item.y--;
                        }
                        if (homeY > item.y)
                        {
                            item.y++;
                        }
                        if (item.x == homeX && item.y == homeY)
                        {
                            itemStates[index] = 0;
                            item.active = false;
                            item.setAnim(3);
                        }
                    }
                }
                // Arrival for kind 0 in state 1: only an exact match with the stored target stops
                // it and returns it to state 0 to pick the next node.
                if (itemStates[index] == 1 && itemKinds[index] != 2 && item.x == itemHomeX[index] && item.y == itemHomeY[index])
                {
                    itemStates[index] = 0;
                    item.velX = 0;
                    item.velY = 0;
                }
            }
        }
    }

    /**
     * Collects every uncollected flag whose cell is the player's: starts its script, marks it
     * collected, sets restored so the record survives a restart, and gives the matching cell
     * animation 1.
     */
    private static void collectAtPosition()
    {
        int tileX = (posX >> 10) / Layer.cellSize;
        int tileY = (posY >> 10) / Layer.cellSize;

        flagLoop:
        for (int i = GameWorld2.flags.length - 1; i >= 0; i--)
        {
            if (GameWorld2.flagSet[i] == true)
            {
                int cellY = (GameWorld2.flags[i] & 0xFFF000) >> 12;
                int cellX;
                if ((cellX = GameWorld2.flags[i] & 0xFFF) == tileX && cellY == tileY)
                {
                    int scriptId = (GameWorld2.flags[i] >> 24) & 0xFF;
                    restored = true;
                    GameWorld2.startScript(scriptId, (short) tileX, (short) tileY);

                    GameWorld2.flagSet[i] = false;
                    collected[i] = true;

                    int cellIndex = cellCount;
                    do
                    {
                        if (--cellIndex < 0)
                        {
                            continue flagLoop;
                        }
                    }
                    while (cells[cellIndex].id != GameWorld2.headerByte25 ||
                            nodes[cellNodeIds[cellIndex]].x / Layer.cellSize != cellX ||
                            nodes[cellNodeIds[cellIndex]].y / Layer.cellSize != cellY);

                    cells[cellIndex].setAnim(1);
                }
            }
        }
    }

    /**
     * Only requests a restart; GameWorld2 acts on resetRequested.
     */
    private void restartLevel()
    {
        GameWorld2.resetRequested = true;
    }

    /**
     * Draws through a camera whose top-left is the view center minus half the view, clipped to the
     * view. Cells, actors and items are culled to the screen plus one cell and drawn in that
     * order, then the player and the teleport effect on top.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, GameWorld2.viewWidth, GameWorld2.viewHeight);
        int cameraLeft = GameWorld2.viewCenterX - (GameWorld2.viewWidth >> 1);
        int cameraTop = GameWorld2.viewCenterY - (GameWorld2.viewHeight >> 1);
        int offsetX = -cameraLeft;
        int offsetY = -cameraTop;

        int minX = cameraLeft - Layer.cellSize;
        int maxX = cameraLeft + MainCanvas.screenWidth + Layer.cellSize;
        int minY = cameraTop - Layer.cellSize;
        int maxY = cameraTop + MainCanvas.screenHeight + Layer.cellSize;

        int index = cellCount;
        while (--index >= 0)
        {
            Sprite cell;
            if (cellKinds[index] != -1 && (cell = cells[index]).active)
            {
                int spriteX = cell.x;
                int spriteY = cell.y;
                if ((spriteX > minX && spriteX < maxX) && (spriteY > minY && spriteY < maxY))
                {
                    cells[index].draw(offsetX, offsetY);
                }
            }
        }
        for (int i = actorKinds.length - 1; i >= 0; i--)
        {
            Sprite actor;
            if ((actor = actors[i]).active)
            {
                int spriteX = actor.x;
                int spriteY = actor.y;
                if ((spriteX > minX && spriteX < maxX) && (spriteY > minY && spriteY < maxY))
                {
                    actor.draw(offsetX, offsetY);
                }
            }
        }
        for (int i = itemCount - 1; i >= 0; i--)
        {
            Sprite item;
            if ((item = items[i]).active)
            {
                int spriteX = item.x;
                int spriteY = item.y;
                if ((spriteX > minX && spriteX < maxX) && (spriteY > minY && spriteY < maxY))
                {
                    item.draw(offsetX, offsetY);
                }
            }
        }

        // The player is drawn at a screen position taken from posX/posY, with the arc offset
        // lifting it during a move.
        int finalX = (posX >> 10) - cameraLeft;
        int finalY = (posY >> 10) - cameraTop + (bounceOffset >> 10);

        player.draw(finalX, finalY);

        if (teleportSprite.active)
        {
            teleportSprite.draw(offsetX, offsetY);
        }
    }

    /**
     * Finds the highest-index actor on nodeId. With toggle true an inactive actor is shown; in
     * every other case, including toggle true on an active actor, the actor is hidden. Nothing
     * happens if no actor is on the node.
     */
    public static final void setActorActive(int nodeId, boolean toggle)
    {
        int index = -1;
        int actorIndex = actorCount;
        while (--actorIndex >= 0)
        {
            if (actorNodes[actorIndex] == nodeId)
            {
                index = actorIndex;
                break;
            }
        }

        if (index > -1)
        {
            if (toggle && !(actors[index].active))
            {
                actors[index].active = true;
                return;
            }
            actors[index].active = false;
        }
    }

    /**
     * Shows the highest-index cell on nodeId and restarts it at animation 0; nothing happens if no
     * cell is on the node.
     */
    public static final void revealCell(int nodeId)
    {
        int index = -1;
        int cellIndex = cellCount;
        while (--cellIndex >= 0)
        {
            if (cellNodeIds[cellIndex] == nodeId)
            {
                index = cellIndex;
                break;
            }
        }
        if (index > -1)
        {
            cells[index].active = true;
            cells[index].setAnim(0);
        }
    }

    /**
     * Handles sprite events, dispatching on sprite type or identity, and advances sequences
     * started elsewhere: item release, item jumps, teleports, grabs and turns. The type checks
     * after the labelled block run for every event, so one sprite can match both parts.
     */
    public static final void onSpriteEvent(Sprite sprite)
    {
        findItem:
        {
            // This type is shared by kind-2 items and kind-4 actors; only items are matched. A
            // released item in sprite state 0 starts chasing in state 1 and its linked actor
            // becomes active again.
            if (sprite.id == GameWorld2.headerByte15)
            {
                int itemIndex = itemCount;
                while (--itemIndex >= 0)
                {
                    if (items[itemIndex].equals(sprite) == true && sprite.state == 0)
                    {
                        sprite.setAnim(2);
                        itemStates[itemIndex] = 1;
                        items[itemIndex].active = true;
                        actors[itemActorIdx[itemIndex]].active = true;
                    }
                }
            }
            else if (sprite.id == GameWorld2.headerByte14)
            {
                int itemIndex = itemCount;
                do
                {
                    if (--itemIndex < 0)
                    {
                        break findItem;
                    }
                }
                while (items[itemIndex] != sprite);
                // Ends a kind-1 jump: the item is placed at the target stored in itemHomeX/Y with
                // zero velocity and rests in state 0.
                sprite.setAnim(0);
                sprite.update();
                sprite.velX = 0;
                sprite.velY = 0;
                items[itemIndex].x = itemHomeX[itemIndex];
                items[itemIndex].y = itemHomeY[itemIndex];
                itemStates[itemIndex] = 0;
            }
            else if (sprite == teleportSprite)
            {
                // Teleport steps: state 1 with player shown hides the player; state 0 with player
                // hidden moves player, camera and effect to the destination; state 1 with player
                // hidden shows the player and extends the alert by 3 seconds; state 0 with player
                // shown ends the effect and returns control.
                if (sprite.state == 1 && player.active)
                {
                    player.active = false;
                    teleportSprite.setAnim(0);
                }
                else if (sprite.state == 0 && !(player.active))
                {
                    teleportSprite.setAnim(1);
                    posX = teleportX << 10;
                    posY = teleportY << 10;
                    displayX = teleportX;
                    displayY = teleportY;
                    teleportSprite.x = teleportX;
                    teleportSprite.y = teleportY;
                }
                else if (sprite.state == 1 && !(player.active))
                {
                    player.active = true;
                    player.setAnim(0);
                    isMoving = false;
                    alertTimeout = GameScreen.currentTimeMs() + 3000;
                    teleportSprite.setAnim(0);
                }
                else if (sprite.state == 0 && player.active)
                {
                    teleportSprite.active = false;
                    GameWorld2.playerBusy = false;
                }
            }
            else if (sprite == player)
            {
                switch (player.state)
                {
                    case 1:
                        player.setAnim(2);
                        player.update();
                        break;
                    case 3:
                    case 6:
                        player.setAnim(0);
                        actionQueued = false;
                        break;
                    case 5:
                        player.setAnim(4);
                        break;
                    // End of a grab: control returns, the player steps one cell toward the facing
                    // side in fixed point, and the node and flags there are applied.
                    case 9:
                        player.setAnim(0);
                        player.update();
                        GameWorld2.playerBusy = false;
                        player.x = 0;
                        player.y = 0;

                        if (player.direction == 1)
                        {
                            posX += Layer.cellSize << 10;
                        }
                        else if (player.direction == 3)
                        {
                            posX -= Layer.cellSize << 10;
                        }
                        if (currentNode >= 0)
                        {
                            triggerNode();
                        }
                        collectAtPosition();
                        game.sceneZero.endMove();
                        break;
                    case 10:
                        player.setAnim(14);
                        player.update();
                        break;
                    case 11:
                        player.setAnim(15);
                        player.update();
                        break;
                    case 12:
                        player.setAnim(16);
                        player.update();
                        break;
                    case 13:
                        player.setAnim(16);
                        player.update();
                        break;
                    // End of the turn animation: a plain turn flips the facing and returns
                    // control; with turnPending it also starts the deferred move using startMove's
                    // direction-to-animation mapping.
                    case 19:
                        if (turnPending == false)
                        {
                            player.setAnim(0);
                            player.direction = (player.direction == 3) ? 1 : 3;
                            player.update();
                            GameWorld2.playerBusy = false;
                        }
                        else
                        {
                            turnPending = false;
                            player.direction = (player.direction == 3) ? 1 : 3;
                            player.setAnim(19);
                            player.update();
                            switch (lastDirection)
                            {
                                case 1:
                                case 3:
                                    player.setAnim(11);
                                    break;
                                case 2:
                                    player.setAnim(10);
                                    break;
                                case 4:
                                case 6:
                                    player.setAnim(1);
                                    break;
                                case 7:
                                case 9:
                                    player.setAnim(12);
                                    break;
                                case 8:
                                    player.setAnim(13);
                                    break;
                            }
                            isMoving = true;
                        }
                        break;
                }
            }
        }
        // The sprite type of actor kinds 0 to 2 chains animation 0 to 1 to 2.
        if (sprite.id == GameWorld2.headerByte16 && (sprite.state == 0 || sprite.state == 1))
        {
            sprite.setAnim(sprite.state + 1);
        }
        // Keeps the kind-3 and kind-8 cell types on their first frame.
        if (sprite.id == GameWorld2.headerByte9 || sprite.id == GameWorld2.headerByte23)
        {
            sprite.reset();
            sprite.setFrame(0, 0);
        }
        // The kind-7 cell type moves on to animation 1, the kind-6 cell type to animation 2.
        if (sprite.id == GameWorld2.headerByte26)
        {
            sprite.setAnim(1);
        }
        if (sprite.id == GameWorld2.headerByte25)
        {
            sprite.setAnim(2);
        }
    }

    /**
     * Called when a move reaches its target. The player is treated as falling and updateFall
     * checks the spot once: a landing there applies the node and flags, otherwise a fall starts.
     * After a hit (alerted) the fall animation and animation reset are skipped, though isFalling
     * may stay true and update carries on the fall.
     */
    private void endMove()
    {
        bounceOffset = 0;
        isMoving = false;
        // Cleared so triggerNode below runs only when updateFall found a node.
        currentNode = -1;
        isFalling = true;
        updateFall();
        if (!(isFalling))
        {
            if (currentNode > -1)
            {
                triggerNode();
            }
            collectAtPosition();
        }
        if (!(alerted))
        {
            if (isFalling)
            {
                startFall();
                return;
            }
            // Frame 9 is left alone; its own end event restores the animation.
            if (player.frame != 9)
            {
                resetPlayerAnim();
            }
        }
    }

    /**
     * Marks the level done for the next update, drops the checkpoint, and stores the score in
     * GameScreen.scores[0] for this level when it beats the stored one, recomputing the total.
     */
    public static final void completeLevel()
    {
        levelCleared = true;
        startNode = -1;
        GameWorld2.newHighScore = false;
        if (GameWorld2.score > GameScreen.scores[0][MainCanvas.levelIndex])
        {
            GameWorld2.newHighScore = true;
            GameScreen.scores[0][MainCanvas.levelIndex] = GameWorld2.score;
            GameScreen.recomputeTotal();
        }
    }

    /**
     * Gives the highest-index actor on nodeId animation 1, but only if it is active.
     */
    public static final void activateActor(int nodeId)
    {
        int index = -1;
        int actorIndex = actorCount;
        while (--actorIndex >= 0)
        {
            if (actorNodes[actorIndex] == nodeId)
            {
                index = actorIndex;
                break;
            }
        }
        if (index > -1 && actors[index].active == true)
        {
            actors[index].setAnim(1);
        }
    }

    /**
     * Picks the resting animation: state 14 gives animation 18, every other state animation 3.
     */
    private static void resetPlayerAnim()
    {
        switch (player.state)
        {
            case 2:
            case 17:
                player.setAnim(3);
                break;
            case 14:
                player.setAnim(18);
                break;
            case 15:
                player.setAnim(3);
                break;
            case 16:
                player.setAnim(3);
                break;
            default:
                player.setAnim(3);
        }
    }
}
