import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An animated sprite. The templates are read from /spr at start; GameWorld2.spawnActor makes a working copy of one.
// A template's frames are cut from the image of its group, which is loaded while spawned sprites hold it.
public final class Sprite
{
    /**
     * Filled once at start; GameWorld2.spawnActor copies from it, so entries must be read before
     * any spawn.
     */
    public static Sprite[] templates;
    private static byte[][] groupData;
    private static Image[] groupImages;
    private static int[] groupRefs;

    // template index
    public int id;
    // the image group that holds the frames
    public int group;
    // the animation set last
    public int state;
    // the animation playing, -1 once a non-looping one has ended or while a still frame shows
    public int frame;
    public int x;
    public int y;
    public int velX;
    public int velY;
    public boolean active = true;
    // which of the side by side versions of the frames is drawn
    public int variant;
    // 1 facing right, 3 mirrored
    public int direction = 1;
    // 0 holds the animation
    public int step = 1;
    public int depth;
    // holds a reference on its image group
    public boolean holdsGroup;
    // per animation and cell; 8 hands the sprite to the scene when the cell shows
    public byte[][] cellFlags;

    private boolean[] loops;
    private byte[][] cellWidth;
    private byte[][] cellHeight;
    private byte[][] cellLeft;
    private byte[][] cellTop;
    private byte[][] cellTicks;
    private int cell;
    private int tick;
    private int width;
    private int height;
    private int left;
    private int top;
    private boolean changed;

    public Sprite()
    {
    }

    /**
     * The copy shares the template's cell arrays and does not copy them, so changing cellFlags on
     * one sprite changes it for every sprite of the same template. Position, animation and
     * counters start fresh.
     */
    public Sprite(Sprite template)
    {
        id = template.id;
        group = template.group;
        cellFlags = template.cellFlags;
        loops = template.loops;
        cellWidth = template.cellWidth;
        cellHeight = template.cellHeight;
        cellLeft = template.cellLeft;
        cellTop = template.cellTop;
        cellTicks = template.cellTicks;
    }

    public static void initGroups(int count)
    {
        groupData = new byte[count][];
        groupImages = new Image[count];
        groupRefs = new int[count];
    }

    // each group is a short length and then PNG bytes
    public static void readGroups(DataInputStream in) throws IOException
    {
        for (int i = 0; i < groupData.length; i++)
        {
            // The length is a signed short, so one group's PNG can hold at most 32767 bytes.
            groupData[i] = new byte[in.readShort()];
            in.readFully(groupData[i]);
        }
    }

    public static void initTemplates(short count)
    {
        templates = new Sprite[count];
    }

    // group, animation count, then per animation: loops, cell count, and per cell: width, height, left, top, ticks, flags
    public final void read(DataInputStream in) throws IOException
    {
        // The group and all counts are signed bytes, so at most 127 animations per template and
        // 127 cells per animation.
        group = in.readByte();
        int count = in.readByte();
        loops = new boolean[count];
        cellWidth = new byte[count][];
        cellHeight = new byte[count][];
        cellLeft = new byte[count][];
        cellTop = new byte[count][];
        cellTicks = new byte[count][];
        cellFlags = new byte[count][];
        for (int a = 0; a < count; a++)
        {
            loops[a] = in.readBoolean();
            int cells = in.readByte();
            cellWidth[a] = new byte[cells];
            cellHeight[a] = new byte[cells];
            cellLeft[a] = new byte[cells];
            cellTop[a] = new byte[cells];
            cellTicks[a] = new byte[cells];
            cellFlags[a] = new byte[cells];
            for (int c = 0; c < cells; c++)
            {
                cellWidth[a][c] = in.readByte();
                cellHeight[a][c] = in.readByte();
                cellLeft[a][c] = in.readByte();
                cellTop[a][c] = in.readByte();
                cellTicks[a][c] = in.readByte();
                cellFlags[a][c] = in.readByte();
            }
        }
    }

    // asks for a group's image; loadPending loads it
    public static void holdGroup(int group)
    {
        groupRefs[group]++;
    }

    // lets go of the image of a template's group; loadPending drops it once nothing holds it
    public static void unload(int id)
    {
        // Goes by template id, not group. The count stops at zero, so an extra unload of a group
        // nobody holds does nothing.
        int group = templates[id].group;
        if (groupRefs[group] > 0)
        {
            groupRefs[group]--;
        }
    }

    /**
     * Only this creates and drops images, so holdGroup and unload take effect at its next call.
     * Until then draw skips sprites whose image is not loaded. A group's image is decoded again if
     * it is held after being dropped.
     */
    public static void loadPending()
    {
        for (int i = 0; i < groupImages.length; i++)
        {
            if (groupRefs[i] == 0)
            {
                groupImages[i] = null;
            }
            else if (groupImages[i] == null)
            {
                groupImages[i] = Image.createImage(groupData[i], 0, groupData[i].length);
            }
        }
    }

    public final void reset()
    {
        state = 0;
        frame = 0;
        cell = 0;
        tick = 0;
    }

    // takes the size and place of the cell on show
    public final void loadFrame()
    {
        // Width and height are read as 0 to 255; left and top stay signed, -128 to 127, relative
        // to x and y.
        width = cellWidth[state][cell] & 0xFF;
        height = cellHeight[state][cell] & 0xFF;
        left = cellLeft[state][cell];
        top = cellTop[state][cell];
    }

    public final void setAnim(int anim)
    {
        setFrame(anim, 0);
        // setFrame marks a still frame with -1, so frame is set after it to let the animation run.
        frame = anim;
    }

    // shows one still frame
    public final void setFrame(int anim, int c)
    {
        state = anim;
        frame = -1;
        cell = c;
        tick = 0;
        changed = true;
        loadFrame();
    }

    // one tick: moves by the velocity and advances the animation; at the end of one that does not loop, and at a
    // cell flagged 8, the sprite goes to the scene's handler
    public final void update()
    {
        x += velX;
        y += velY;
        // A cell shows for cellTicks updates. For example, 3 advances on every third call. A value
        // of 1 or less advances on every call. The sprite still moves while the animation is held.
        if (frame < 0 || step == 0 || ++tick < cellTicks[state][cell])
        {
            return;
        }
        tick = 0;
        boolean ended = ++cell >= cellWidth[state].length;
        boolean stops = ended && !loops[state];
        if (ended)
        {
            // A non-looping animation stays on its last cell; a looping one starts over at cell 0.
            cell = stops ? cell - 1 : 0;
        }
        loadFrame();
        // The flag is read from the cell just reached, which is the last cell when the animation
        // stops.
        if (stops || (cellFlags[state][cell] & 8) != 0)
        {
            // Cleared so the handler's setAnim or setFrame shows up here. If the handler started
            // another animation, it is not cut off by the frame = -1 below.
            changed = false;
            if (GameWorld2.current != null)
            {
                GameWorld2.current.handleSceneInput(this);
            }
            if (stops && !changed)
            {
                frame = -1;
            }
        }
    }

    public final void draw(int dx, int dy)
    {
        // Null until loadPending has run for a held group, and again once the group is dropped.
        Image image = groupImages[group];
        if (image == null)
        {
            return;
        }
        // Variant frames sit side by side at the current cell's width, so variant * width picks
        // the column.
        if (direction == 3)
        {
            // Transform 2 mirrors the region. The box is flipped around x. For example, x 100,
            // left 2 and width 10 draw at 89 to 98, the mirror of 102 to 111.
            GMIDlet.graphics.drawRegion(image, variant * width, 0, width, height, 2, x + dx - left - width + 1, y + dy + top, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            GMIDlet.graphics.drawRegion(image, variant * width, 0, width, height, 0, x + dx + left, y + dy + top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void moveTo(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final int boundLeft()
    {
        return left;
    }

    public final int boundRight()
    {
        // Bounds are inclusive and relative to x and y, not mirrored for direction 3.
        return left + width - 1;
    }

    public final int boundTop()
    {
        return top;
    }

    public final int boundBottom()
    {
        return top + height - 1;
    }

    public final int getHeight()
    {
        return height;
    }
}
