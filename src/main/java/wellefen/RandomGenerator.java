package wellefen;

import java.util.Random;

public class RandomGenerator {
	
	int timeDelta = 0;
	long lastTime;

	public void randomize() {
		long currentTime = System.currentTimeMillis();
		// Elapsed milliseconds divided by four. getInt adds this to every draw until the next
		// call.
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
    	int nSkip = rand.nextInt();
    	if (nSkip < 0)
    		nSkip = -nSkip;
		// The generator is advanced by a random 0-9999 steps before the seed values are taken.
		nSkip %= 10000;

    	for (int ii = 0; ii < nSkip; ++ii) {
    		rand.nextInt();
    	}

		for (int i = 0; ;) {
			iTemp[i] = rand.nextInt();
			if (++i == 256)
				break;
		}
		lastTime = System.currentTimeMillis();
		init(iTemp);
	}

	/**
	 * Returns 0 to nRange inclusive. For nRange 10, nMask is 15 and nShift 28, so the top four
	 * bits give 0-15 and values above 10 are drawn again.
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
			// Precedence makes this ((value >> nShift) + timeDelta) & nMask.
			result = (nextValue() >> nShift)  + timeDelta & nMask;
		} while (result > nRange);
		return result;
	}

    /**
     * Refills all 256 output values at once. The indices are masked to 0-255: (x & 1020) >> 2
     * equals (x >> 2) & 255.
     */
    private final void generate() {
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
			mixA += memory[i + 128 & 255];
			int y;
			memory[i] = y = memory[(x & 1020) >> 2] + mixA + mixB;
			output[i] = mixB = memory[(y >> 8 & 1020) >> 2] + x;
			++i;
		}

    }
    
	/**
	 * Both arrays hold 256 entries, so the seed must not be longer. The seed sits in output until
	 * init(true) folds it into memory.
	 */
	private void init(int[] iArray) {
		memory = new int[256];
		output = new int[256];
		for (int i = 0; i < iArray.length; i++)
			output[i] = iArray[i];
		init(true);
	}
	
   

    /**
     * With flag set, the seed is mixed into memory in one pass, then memory is mixed again in a
     * second pass.
     */
    private final void init(boolean flag) {
        int l12 = 0x9e3779b9;
        int l13 = 0x9e3779b9;
        int l14 = 0x9e3779b9;
        int l15 = 0x9e3779b9;
        int l16 = 0x9e3779b9;
        int l17 = 0x9e3779b9;
        int l18 = 0x9e3779b9;
        int l19 = 0x9e3779b9;

        int i1 = 0;
        do {
            if(i1 >= 4)
                break;
            l12 ^= l13 << 11;
            l15 += l12;
            l13 += l14;
            l13 ^= l14 >>> 2;
            l16 += l13;
            l14 += l15;
            l14 ^= l15 << 8;
            l17 += l14;
            l15 += l16;
            l15 ^= l16 >>> 16;
            l18 += l15;
            l16 += l17;
            l16 ^= l17 << 10;
            l19 += l16;
            l17 += l18;
            l17 ^= l18 >>> 4;
            l12 += l17;
            l18 += l19;
            l18 ^= l19 << 8;
            l13 += l18;
            l19 += l12;
            l19 ^= l12 >>> 9;
            l14 += l19;
            l12 += l13;
            i1++;
        } while(true);
        int k1 = 0;
        do {
            if(k1 >= 256)
                break;
            if(flag) {
                l12 += output[k1];
                l13 += output[k1 + 1];
                l14 += output[k1 + 2];
                l15 += output[k1 + 3];
                l16 += output[k1 + 4];
                l17 += output[k1 + 5];
                l18 += output[k1 + 6];
                l19 += output[k1 + 7];
            }
            l12 ^= l13 << 11;
            l15 += l12;
            l13 += l14;
            l13 ^= l14 >>> 2;
            l16 += l13;
            l14 += l15;
            l14 ^= l15 << 8;
            l17 += l14;
            l15 += l16;
            l15 ^= l16 >>> 16;
            l18 += l15;
            l16 += l17;
            l16 ^= l17 << 10;
            l19 += l16;
            l17 += l18;
            l17 ^= l18 >>> 4;
            l12 += l17;
            l18 += l19;
            l18 ^= l19 << 8;
            l13 += l18;
            l19 += l12;
            l19 ^= l12 >>> 9;
            l14 += l19;
            l12 += l13;
            memory[k1] = l12;
            memory[k1 + 1] = l13;
            memory[k1 + 2] = l14;
            memory[k1 + 3] = l15;
            memory[k1 + 4] = l16;
            memory[k1 + 5] = l17;
            memory[k1 + 6] = l18;
            memory[k1 + 7] = l19;
            k1 += 8;
        } while(true);
        if(flag) {
            int l1 = 0;
            do {
                if(l1 >= 256)
                    break;
                l12 += memory[l1];
                l13 += memory[l1 + 1];
                l14 += memory[l1 + 2];
                l15 += memory[l1 + 3];
                l16 += memory[l1 + 4];
                l17 += memory[l1 + 5];
                l18 += memory[l1 + 6];
                l19 += memory[l1 + 7];
                l12 ^= l13 << 11;
                l15 += l12;
                l13 += l14;
                l13 ^= l14 >>> 2;
                l16 += l13;
                l14 += l15;
                l14 ^= l15 << 8;
                l17 += l14;
                l15 += l16;
                l15 ^= l16 >>> 16;
                l18 += l15;
                l16 += l17;
                l16 ^= l17 << 10;
                l19 += l16;
                l17 += l18;
                l17 ^= l18 >>> 4;
                l12 += l17;
                l18 += l19;
                l18 ^= l19 << 8;
                l13 += l18;
                l19 += l12;
                l19 ^= l12 >>> 9;
                l14 += l19;
                l12 += l13;
                memory[l1] = l12;
                memory[l1 + 1] = l13;
                memory[l1 + 2] = l14;
                memory[l1 + 3] = l15;
                memory[l1 + 4] = l16;
                memory[l1 + 5] = l17;
                memory[l1 + 6] = l18;
                memory[l1 + 7] = l19;
                l1 += 8;
            } while(true);
        }
        generate();
        // The first draws read output[255] and count down.
        index = 256;
    }

    private final int nextValue() {
        // Values are read from index 255 down to 0, and the buffer is regenerated only once all
        // are used.
        if (index-- == 0) {
        	generate();
        	index = 255;
        }
        return output[index];
    }

}
