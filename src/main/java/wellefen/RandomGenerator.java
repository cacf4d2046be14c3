/*
 * Produces bounded random integers from a generator seeded by java.util.Random. The constructor
 * draws 256 seed words, init mixes them into memory, and generate refills all 256 output slots,
 * which nextValue hands out from the last slot down, refilling when they run out. getInt fits
 * values to a range and adds timeDelta, which randomize sets from the time between its calls.
 */
package wellefen;

import java.util.Random;

public class RandomGenerator {
	
	int timeDelta = 0;
	long lastTime;

	public void randomize() {
		long currentTime = System.currentTimeMillis();
		// Elapsed milliseconds since the previous call, divided by four; getInt adds it to every
		// result until the next call.
		timeDelta = ((int) (currentTime - lastTime)>>2);
		lastTime = currentTime;
	}
	
	private int index;
	private int[] output;
	private int[] memory;
	private int mixA;
	private int mixB;
	private int counter;

	
	public RandomGenerator() {
		int iTemp[] = new int[256];
    	Random rand = new Random();
    	// Discards 0 to 9999 values of the Random sequence, counted from its first draw, before
    	// the seed is taken.
    	int nSkip = rand.nextInt();
    	if (nSkip < 0)
    		nSkip = -nSkip;
		nSkip %= 10000;

    	for (int ii = 0; ii < nSkip; ++ii) {
    		rand.nextInt();
    	}

		// Fills all 256 seed words; init copies them into output, which init(true) reads as the
		// seed.
		for (int i = 0; ;) {
			iTemp[i] = rand.nextInt();
			if (++i == 256)
				break;
		}
		lastTime = System.currentTimeMillis();
		init(iTemp);
	}

	/**
	 * Returns a value from 0 to nRange inclusive. The loop widens nMask to cover nRange and lowers
	 * nShift to keep only the top bits. Example: nRange 6 gives two passes, nShift 29, nMask 7, so
	 * the top three bits plus timeDelta, masked to 0..7, are redrawn while they equal 7.
	 */
	public synchronized int getInt(int nRange) {
		int nTemp = nRange;
		int nShift = 31;
		int nMask = 1;
		while ((nTemp >>= 1) != 0) {
			--nShift;
			nMask = nMask << 1 | nMask;
		}
		int result;
		do {
			result = (nextValue() >> nShift)  + timeDelta & nMask;
		} while (result > nRange);
		return result;
	}

    private final void generate() {
		// counter grows by one per refill and is added into mixB.
		mixB += ++counter;

        int i;
		for (i = 0; i < 256;) {
			int x = memory[i];
			switch (i & 3) {
			case 0:
				mixA = mixA ^ mixA << 13;
				break;
			case 1:
				mixA = mixA ^ mixA >>> 6;
				break;
			case 2:
				mixA = mixA ^ mixA << 2;
				break;
			case 3:
				mixA = mixA ^ mixA >>> 16;
				break;
			}
			// The + binds before &, so this reads the entry 128 slots ahead, wrapping at 256.
			mixA += memory[i + 128 & 255];
			int y;
			// (x & 1020) >> 2 takes bits 2 to 9 of x as an index 0..255; the next line does the
			// same with bits 10 to 17 of y.
			memory[i] = y = memory[(x & 1020) >> 2] + mixA + mixB;
			output[i] = mixB = memory[(y >> 8 & 1020) >> 2] + x;
			++i;
		}

    }
    
	private void init(int[] iArray) {
		memory = new int[256];
		output = new int[256];
		for (int i = 0; i < iArray.length; i++)
			output[i] = iArray[i];
		init(true);
	}
	
   

    /**
     * With bUseSeed set, the seed is mixed into memory in one pass, then memory is mixed again in a
     * second pass.
     */
    private final void init(boolean bUseSeed) {
        int a = 0x9e3779b9;
        int b = 0x9e3779b9;
        int c = 0x9e3779b9;
        int d = 0x9e3779b9;
        int e = 0x9e3779b9;
        int f = 0x9e3779b9;
        int g = 0x9e3779b9;
        int h = 0x9e3779b9;

        int round = 0;
        do {
            if(round >= 4)
                break;
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
            round++;
        } while(true);
        // Steps through memory eight words at a time; with bUseSeed each group first adds the
        // matching eight seed words from output.
        int i = 0;
        do {
            if(i >= 256)
                break;
            if(bUseSeed) {
                a += output[i];
                b += output[i + 1];
                c += output[i + 2];
                d += output[i + 3];
                e += output[i + 4];
                f += output[i + 5];
                g += output[i + 6];
                h += output[i + 7];
            }
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
            memory[i] = a;
            memory[i + 1] = b;
            memory[i + 2] = c;
            memory[i + 3] = d;
            memory[i + 4] = e;
            memory[i + 5] = f;
            memory[i + 6] = g;
            memory[i + 7] = h;
            i += 8;
        } while(true);
        if(bUseSeed) {
            int j = 0;
            do {
                if(j >= 256)
                    break;
                a += memory[j];
                b += memory[j + 1];
                c += memory[j + 2];
                d += memory[j + 3];
                e += memory[j + 4];
                f += memory[j + 5];
                g += memory[j + 6];
                h += memory[j + 7];
                a ^= b << 11;
                d += a;
                b += c;
                b ^= c >>> 2;
                e += b;
                c += d;
                c ^= d << 8;
                f += c;
                d += e;
                d ^= e >>> 16;
                g += d;
                e += f;
                e ^= f << 10;
                h += e;
                f += g;
                f ^= g >>> 4;
                a += f;
                g += h;
                g ^= h << 8;
                b += g;
                h += a;
                h ^= a >>> 9;
                c += h;
                a += b;
                memory[j] = a;
                memory[j + 1] = b;
                memory[j + 2] = c;
                memory[j + 3] = d;
                memory[j + 4] = e;
                memory[j + 5] = f;
                memory[j + 6] = g;
                memory[j + 7] = h;
                j += 8;
            } while(true);
        }
        // Fills output once; index 256 makes the first nextValue return output[255].
        generate();
        index = 256;
    }

    private final int nextValue() {
        // Post-decrement: output[0] is returned at index 0, and the call after that refills and
        // restarts at 255.
        if (index-- == 0) {
        	generate();
        	index = 255;
        }
        return output[index];
    }

}
