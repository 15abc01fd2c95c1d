/*
 * Plays frame-based animations by pairing a paletted sprite with sequence tables read from a
 * matching ".anim" resource. Each sequence is a nine-slot array: slot 0 holds {format, control
 * type, time per frame, frame count}, and slots 1 to 8 hold per-direction lists of sprite frame
 * indices, or null. Drawing and size queries all go through findFrame, which picks the nearest
 * direction with frames and turns a time into a frame index.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {

    private Sprite sprite;
    private int[][][] sequences;
    
    public static Animation load(String baseName) {
        // Enables only palette 0.
        return loadInternal(baseName, new boolean[] { true });
    }

    public static Animation loadWithFlag(String baseName, int index, int value) {
        // Only the palette at index is enabled, so index must be 0 to 3.
        boolean[] palettes = new boolean[4];
        palettes[index] = true;
        return loadInternal(baseName, palettes);
    }

    private static Animation loadInternal(String baseName, boolean[] palettes) {
        // Normalises the name so both resources share one base, e.g. "hero.anim" becomes "/hero",
        // then loads "/hero.spr" and "/hero.anim".
        if (!baseName.startsWith("/")) {
            baseName = "/" + baseName;
        }
        if (baseName.endsWith(".anim")) {
            baseName = baseName.substring(0, baseName.length() - ".anim".length());
        }
        Sprite spr = Sprite.loadPalettedSprite(baseName + ".spr", palettes);
        int[][][] seq = readSequences(baseName + ".anim");
        Animation anim = null;
        // Null is returned if either resource fails to load.
        if (spr != null && seq != null) {
            anim = new Animation(spr, seq);
        }
        return anim;
    }
    
    private Animation(Sprite sprite, int[][][] sequences) {
        this.sprite = sprite;
        this.sequences = sequences;
    }
    
    public final void draw(Graphics g, int x, int y, int seq, int frameTime) {
        // Uses direction 6, palette 0 and a top-left anchor.
        draw(g, x, y, seq, frameTime, 6, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int x, int y, int seq, int frameTime, int dir, int palette) {
        draw(g, x, y, seq, frameTime, dir, palette, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int x, int y, int seq, int frameTime, int dir, int palette, int anchor) {
        int frame;
        // A result of -1 means no frame exists for this sequence or direction, so nothing is
        // drawn.
        if ((frame = findFrame(seq, frameTime, dir)) != -1) {
            sprite.paintFrame(g, x, y, frame, palette, anchor, 0);
        }
    }
    
    public final int getSequenceDuration(int seq) {
        // Frame count times time per frame, e.g. 4 frames of 3 units give 12.
        return sequences[seq][0][3] * sequences[seq][0][2];
    }
    
    public final int getFrameWidth(int seq) {
        int frame;
        // Measures the frame shown at time 0 in direction 6, or returns -1 when there is none.
        if ((frame = findFrame(seq, 0, 6)) != -1) {
            return sprite.getFrameWidth(frame);
        }
        return -1;
    }
    
    public final int getFrameHeight(int seq) {
        int frame;
        if ((frame = findFrame(seq, 0, 6)) != -1) {
            return sprite.getFrameHeight(frame);
        }
        return -1;
    }
    
    private int findFrame(int seq, int frameTime, int dir) {
        if (seq >= 0 && seq < sequences.length) {
            int[] frames = null;
            int rotCount = 0;
            // Search outward from the requested direction for the nearest one that has frames
            do {
                // Directions wrap modulo 8 and shift up by one to skip the header slot, e.g. dir 6
                // at rotCount 1 tries slot 8 first, then slot 6.
                int iRight = (dir + rotCount & 0x07);
                iRight++;
                int iLeft = (dir - rotCount & 0x07);
                iLeft++;
                if (sequences[seq][iRight] != null) {
                    frames = sequences[seq][iRight];
                } else
                if (sequences[seq][iLeft] != null) {
                    frames = sequences[seq][iLeft];
                } else {
                    // After five rings (rotCount 0 to 4), which reach all eight directions, the
                    // sequence has no frames at all.
                    if (rotCount >= 4) {
                        return -1;
                    }
                    rotCount++;
                }
            } while (frames == null);
            // With 3 units per frame and 4 frames, frameTime 14 gives frame 4; control 0 clamps it
            // to 3 and control 1 wraps it to 0.
            int iFrame = frameTime / sequences[seq][0][2];
            final int nFrames = sequences[seq][0][3];
            switch (sequences[seq][0][1]) {
            case 0x00:
                iFrame = MathUtil.min(iFrame, nFrames - 1);
                break;
            case 0x01:
                iFrame %= nFrames;
                break;
            default:
                new StringBuffer().append( "Unknown control type: ").append( sequences[ seq ][ 0 ][ 1 ] ).toString();
                return 0;
            }
            return frames[iFrame];
        } else {
            if (seq >= 0) {
                new StringBuffer().append( "Warning: invalid animation sequence requested: " ).append( seq ).append( ", seq count: ").append( sequences.length ).toString();
            }
            return -1;
        }
    }
    
    private static int[][][] readSequences(String filename) {
        byte[] file;
        if ((file = ResourceLoader.loadBytes(filename)) == null) {
            return null;
        }
        int p = 0;
        // Skip the first three header bytes; the fourth is the format version
        p += 3;
        // Version 2 and later headers carry one extra byte.
        if ((file[p++] & 0xFF) >= 2) {
            p++;
        }
        int nSequences = ResourceLoader.readShort(file, p, true);
        p += 2;
        int[][][] sequences = new int[nSequences][][];
        // Skips a two-byte field, then two bytes per sequence, then two more bytes before the
        // sequence records.
        p += 2;
        p += nSequences << 1;
        p += 2;
        for (int iSeq = 0; iSeq < nSequences; iSeq++) {
            int seqFormat = file[p++] & 0xFF;
            int nDirections = 0;
            int aux = seqFormat;
            // Each set bit in the format byte marks one stored direction, e.g. 0x05 gives two
            // direction tables.
            while (aux != 0) {
                nDirections++;
                aux &= aux - 1;
            }
            p++;
            int seqControl = file[p++] & 0xFF;
            p += 2;
            int seqTime = file[p++] & 0xFF;
            int seqFrames = ResourceLoader.readShort(file, p, true);
            p += 2;
            sequences[iSeq] = new int[9][];
            sequences[iSeq][0] = new int[4];
            sequences[iSeq][0][0] = seqFormat;
            sequences[iSeq][0][1] = seqControl;
            sequences[iSeq][0][2] = seqTime;
            sequences[iSeq][0][3] = seqFrames;
            for (int i = 1; i <= nDirections; i++) {
                // The direction byte picks the slot, so a stored 0 to 7 lands in slots 1 to 8;
                // frame indices that follow are read unsigned, 0 to 255.
                int directionSlot = file[p++] + 1;
                sequences[iSeq][directionSlot] = new int[seqFrames];
                for (int j = 0; j < seqFrames; j++) {
                    sequences[iSeq][directionSlot][j] = file[p++] & 0xFF;
                }
            }
        }
        return sequences;
    }
}
