import java.io.DataInputStream;
import java.io.IOException;

// One node of a level, read from the layer resource: a spot of GameWorld's graph, or the place of one of GameLevel's
// obstacles and pickups. Positions are stored as steps from the node before, counted from the start of each list.
public final class Sprite2
{
	public static final byte KIND_EXIT = 1, KIND_START = 2, KIND_TELEPORT = 3, KIND_TIMER_ON = 4, KIND_TIMER_OFF = 5,
		KIND_LAUNCH = 6, KIND_PUSH = 7;
	private static int lastX, lastY;

	public int x, y;
	public byte kind;
	public boolean blocking;
	public int halfWidth, halfHeight;
	public short neighbors[];

	public static final void resetAll()
	{
		lastX = lastY = 0;
	}

	public final void load(DataInputStream stream) throws IOException
	{
		// Each value is added to the node read before. For example, 10 and then -4 give x 10 and
		// then 6. Call resetAll before each list.
		x = lastX += stream.readShort();
		y = lastY += stream.readShort();
		kind = stream.readByte();
		blocking = stream.readBoolean();
		halfWidth = stream.readByte();
		halfHeight = stream.readByte();
		// The neighbour count is a signed byte, so at most 127.
		neighbors = new short[stream.readByte()];
		for (int i = 0; i < neighbors.length; i++)
		{
			neighbors[i] = stream.readShort();
		}
	}
}
