/*
 * Pairs a paletted sprite sheet with per-sequence frame tables, so that a sequence number, a tick
 * count and a facing direction choose one sprite frame to draw or measure. The static loaders
 * normalize a base name, load name.spr and name.anim, and build an instance only when both load.
 * getFrameIndex is the core: it picks the nearest direction that has frames, then maps the tick to
 * a frame by the sequence's control type. The draw and size methods go through it and draw nothing
 * or return -1 when it finds no frame.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteAnimation
{
    private static final boolean debug = Debug.enabled;

    private Sprite sprite;
    /**
     * Per sequence there are 9 arrays: slot 0 holds {direction mask, control type, stride, frame
     * count}, and slots 1 to 8 hold the sprite frame numbers for directions 0 to 7, or null where
     * the file has no frames for that direction.
     */
    private int[][][] frames;

    public static SpriteAnimation load(String filename)
    {
        // Selects palette 0 only.
        return loadSelected(filename, new boolean[] {true});
    }

    public static SpriteAnimation loadSingle(String filename, int index, int num)
    {
        // Selects only palette index out of num; index must be below num or this throws.
        boolean[] palettes = new boolean[num];
        palettes[index] = true;
        return loadSelected(filename, palettes);
    }

    public static SpriteAnimation loadCount(String filename, int num)
    {
        boolean[] palettes = new boolean[num];
        for (int i = 0; i < num; i++)
            palettes[i] = true;
        return loadSelected(filename, palettes);
    }

    /**
     * Accepts names with or without a leading '/' and the ".anim" suffix. Loads name.spr and
     * name.anim and returns null if either fails. palettes is passed on to Sprite.load.
     */
    public static SpriteAnimation loadSelected(String filename, boolean[] palettes)
    {
        if (!filename.startsWith("/"))
            filename = "/" + filename;
        if (filename.endsWith(".anim"))
            filename = filename.substring(0, filename.length() - ".anim".length());
        if (debug)
            Debug.log("Create animation: " + filename);
        Sprite sprite = Sprite.loadPalettedSprite(filename + ".spr", palettes);
        int[][][] data = loadAnimData(filename + ".anim");
        SpriteAnimation anim = null;
        if (sprite != null && data != null)
        {
            anim = new SpriteAnimation(sprite, data);
            if (debug)
                Debug.log("...ok!");
        }
        else
        {
            if (debug)
            {
                if (sprite == null)
                    Debug.log("ERROR: Unable to load sprite data for animation: " + filename);
                if (data == null)
                    Debug.log("ERROR: Unable to load animation data for animation: " + filename);
            }
        }
        System.gc();
        return anim;
    }

    private SpriteAnimation(Sprite sprite, int[][][] frames)
    {
        this.sprite = sprite;
        this.frames = frames;
    }

    public void draw(Graphics graphics, int x, int y, int index, int tick)
    {
        // Uses direction 6, palette 0 and a top-left anchor.
        drawWithOptions(graphics, x, y, index, tick, 6, 0, Graphics.TOP | Graphics.LEFT, 0);
    }

    public void drawAt(Graphics graphics, int x, int y, int index, int tick, int direction, int palette)
    {
        drawWithOptions(graphics, x, y, index, tick, direction, palette, Graphics.TOP | Graphics.LEFT, 0);
    }

    public void drawWithOptions(Graphics graphics, int x, int y, int index, int tick, int direction, int palette, int anchor, int scale)
    {
        int f = getFrameIndex(index, tick, direction);
        if (f != -1)
        {
            sprite.paintFrame(graphics, x, y, f, palette, anchor, scale);
        }
    }

    public int getSequenceDuration(int index)
    {
        // Ticks for one full pass, computed as frame count times ticks per frame. Example: 4
        // frames at stride 3 give 12.
        return frames[index][0][3] * frames[index][0][2];
    }

    public int getFrameWidth(int index, int tick, int direction)
    {
        int f = getFrameIndex(index, tick, direction);
        if (f != -1)
            return sprite.getFrameWidth(f);
        else
            return -1;
    }

    public int getFrameHeight(int index, int tick, int direction)
    {
        int f = getFrameIndex(index, tick, direction);
        if (f != -1)
            return sprite.getFrameHeight(f);
        else
            return -1;
    }

    public int getFrameIndex(int index, int tick, int direction)
    {
        if (index >= 0 && index < frames.length)
        {
            int t = 0;
            int f[] = null;
            do
            {
                // Searches outward from the requested direction, trying direction+t and then
                // direction-t, wrapping over 8 directions, so t=4 reaches the opposite side.
                // Example: direction 6 with frames only for direction 1 finds them at t=3, since
                // (6+3)&7 is 1.
                int i = ((direction + t) & 7) + 1;
                int j = ((direction - t) & 7) + 1;
                if (frames[index][i] != null)
                {
                    f = frames[index][i];
                }
                else if (frames[index][j] != null)
                {
                    f = frames[index][j];
                }
                else
                {
                    // After the opposite direction has been checked, no direction has frames, so
                    // -1 is returned.
                    if (t < 4)
                        t++;
                    else
                        return -1;
                }
            }
            while (f == null);

            int n = 0;
            int stride = frames[index][0][2];
            int num = frames[index][0][3];

            // stride is the number of ticks per frame: tick 14 with stride 3 gives n = 4.
            n = tick / stride;

            switch (frames[index][0][1])
            {
            case 0:
                // Control 0 plays once and holds the last frame: with 4 frames, n = 4 gives slot
                // 3.
                return f[MathUtil.min(n, num - 1)];
            case 1:
                // Control 1 loops: n = 4 with 4 frames wraps to slot 0.
                return f[n % num];
            default:
                Debug.log("Unknown control type: " + (frames[index][0][1]));
                // An unknown control type yields sprite frame 0 rather than the -1 used when no
                // direction has frames.
                return 0;
            }
        }
        else if (index >= 0)
        {
            // Negative indexes return -1 without logging.
            Debug.log("Warning: invalid animation sequence requested: " + index + ", seq count: " + frames.length);
        }
        return -1;
    }

    private static int[][][] loadAnimData(String filename)
    {
        int[][][] frames = null;
        int magic;
        int version;

        byte buffer[] = ResourceLoader.loadBytes(filename);
        if (debug)
            Debug.log("Load file: " + filename);
        if (buffer == null)
        {
            if (debug)
                Debug.log("Error: unable to load file data.");
            return null;
        }
        else if (debug)
            Debug.log(filename + " data loaded - " + buffer.length + " bytes");

        if (debug)
            Debug.log("Load header:");
        int i = 0;
        // The header is one magic byte, two skipped bytes, then the version byte.
        magic = buffer[i++] & 0xff;
        i += 2;
        version = buffer[i++] & 0xff;
        if (magic == 0xdd)
        {
            if (debug)
                Debug.log("This is a valid AnimationBuilder file, version: " + version);
        }
        else
        {
            if (debug)
                Debug.log("Not an AnimationBuilder file!)");
            return null;
        }

        int rand = 0;
        // Version 2 and later carry one more header byte, which is read past but not stored.
        if (version >= 2)
            rand = buffer[i++] & 0xff;

        // The sequence count is a little-endian 16-bit value.
        int animNum = ResourceLoader.readShort(buffer, i, true);
        i += 2;
        frames = new int[animNum][][];

        // Skip the offset table.
        i += 2;
        // The table is 2 bytes, then 2 bytes per sequence, then 2 more; sequences are parsed in
        // order, so the offsets are not needed.
        i += 2 * animNum;
        i += 2;

        if (debug)
        {
            Debug.log("Number of animations in file: " + animNum);
            Debug.log("Load animations (including sequences):");
        }

        for (int a = 0; a < animNum; a++)
        {
            int directionMask = 0, directionCount = 0, control = 0, stride = 0, numOfAnimFrames = 0;

            // Each sequence header holds the direction mask, a skipped byte, the control type, two
            // skipped bytes, the stride, and a little-endian 16-bit frame count.
            directionMask = buffer[i++] & 0xff;
            // The count derived from directionMask is how many direction sequences follow below.
            directionCount = MathUtil.bitCount(directionMask);
            i++;

            control = buffer[i++] & 0xff;
            i += 2;
            stride = buffer[i++] & 0xff;
            numOfAnimFrames = ResourceLoader.readShort(buffer, i, true);
            i += 2;

            // One slot for the header plus one slot for each of the 8 directions.
            frames[a] = new int[9][];

            frames[a][0] = new int[4];
            frames[a][0][0] = directionMask;
            frames[a][0][1] = control; // control type
            frames[a][0][2] = stride; // frame stride
            frames[a][0][3] = numOfAnimFrames; // frame count

            if (debug)
                Debug.log("animation " + a + " control type: " + control + ", frame count: " + numOfAnimFrames);

            for (int s = 1; s <= directionCount; s++)
            {
                // Each direction block starts with its direction number, read as a signed byte and
                // shifted up by one to its slot (direction 0 goes to slot 1); every direction
                // holds the sequence's full frame count.
                int seq = buffer[i++] + 1;
                frames[a][seq] = new int[numOfAnimFrames];

                for (int f = 0; f < numOfAnimFrames; f++)
                {
                    // Frame numbers are single unsigned bytes, so they range from 0 to 255.
                    frames[a][seq][f] = buffer[i++] & 0xff;
                }
            }
        }

        return frames;
    }
}
