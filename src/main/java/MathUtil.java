/**
 * Supplies integer helpers shared by the game: table-based sine and cosine, a linear congruential
 * random generator, min, max, abs, bit counting, and a fixed-point spring step. sin and cos read
 * sinTable, which must hold 512 entries first; constructing MathUtil sets it to null.
 */
public final class MathUtil {

    static int[] sinTable = null;
    
    public MathUtil() {
        sinTable = null;
    }
    
    public static int sin(int i) {
        return sinTable[i & 511];
    }
    
    public static int cos(int i) {
        // Adding 128, a quarter of the 512-step turn, turns the sine lookup into cosine.
        return sinTable[i + 128 & 511];
    }
    
    static long randomSeed;
    
    public static int nextRandom() {
        randomSeed = randomSeed * 1103515245L + 12345L;
        // Returns bits from 16 upward of the 64-bit seed.
        return (int)(randomSeed >> 16);
    }
    
    public static int randomInt(int max) {
        return abs(nextRandom()) % (max + 1);
    }

    public static int randomRange(int min, int max) {
        if (min == max) {
            return min;
        }
        if (min == 0) {
            return abs(nextRandom()) % (max + 1);
        }
        // Both ends are inclusive, e.g. min 3 and max 7 give 3 plus a value from 0 to 4.
        return min + abs(nextRandom()) % (max - min + 1);
    }
    
    public static int max(int a, int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }
    
    public static int min(int a, int b) {
        if (a <= b) {
            return a;
        }
        return b;
    }
    
    public static int abs(int a) {
        if (a >= 0) {
            return a;
        }
        return -a;
    }

    public static int bitCount(int i) {
        // Counts the set bits, e.g. 0x05 gives 2.
        int n = 0;
        for (; i != 0; i &= i - 1) {
            n++;
        }
        return n;
    }

    public static void stepCounters(int[] pos, int[] target, int[] vel, int step, int damping) {
        // A damped spring in 8.8 fixed point: the velocity gains step times the distance, the
        // position moves by velocity / 256, then the velocity is scaled by damping / 256.
        for (int i = 0; i < pos.length; i++) {
            vel[i] += (target[i] - pos[i]) * step;
            // E.g. pos 0, target 10, vel 0, step 64: vel becomes 640 and pos moves by 2; with
            // damping 128 vel then halves to 320.
            pos[i] += vel[i] >> 8;
            vel[i] = vel[i] * damping >> 8;
        }
    }
}
