package ValvaNix;

/**
 * Holds the precomputed block table, the cell pool and the parameters used to
 * build them from fixed seed values.
 */
class CodeTables {
    /** Number of row groups in the block table. */
    public static int factorA;
    /** Number of seed multiples combined into each table row. */
    public static int factorB;
    /** Number of doublings between two combined multiples. */
    public static int factorC;
    /** Block table built by {@link #initBlocks()}. */
    public static volatile Block[] blocks = null;
    /** Words derived from the scrambled seed words while building the block table. */
    public static int[] tableWords;
    /** Parameters used to scramble and reduce words. */
    public static Params params = null;

    private static Seed initState = new Seed();
    private static Cell seedA = new Cell();
    private static Accumulator seedB = new Accumulator();
    private static final int [] lfsr4 =
        { 1420278541, -595116691, 1916432554,
          -560775795, 1361693039, 1001465014, -2093622250 };
    private static volatile Boolean initialized = false;
    private static Object initLock = new Object();
    private static Object tablesLock = new Object();
    private static Object cellsLock = new Object();

    /**
     * Initializes the seed values the tables are derived from.
     * @throws CryptoException Thrown if a problem occurs initializing the seeds.
     */
    public static void initSeeds() throws CryptoException {
        // Double-checked locking: the unsynchronized test skips the lock once seeds exist, and the
        // inner test stops a second thread from deriving them again.
        if (!initialized) {
            synchronized (initLock) {
                if (!initialized) {
                    // Order matters: seedA is derived from the initial state and seedB from seedA.
                    Arithmetic.initialize (initState);
                    Arithmetic.derive (seedA, initState);
                    Arithmetic.derive (seedB, seedA);
                    initialized = true;
                }
            }
        }
    }

    /** Initializes the block table and its dimensions. */
    public static void initBlocks() throws CryptoException {
        // Dimensions are set inside the lock, together with the table, so they always match the
        // table that was built.
        if (blocks == null || blocks.length == 0) {
            synchronized (tablesLock) {
                if (blocks == null || blocks.length == 0) {
                    factorA = 8;
                    factorB = 4;
                    factorC = 14;
                    blocks = buildBlocks(factorA, factorB, factorC);
                }
            }
        }
    }

    /** Stores the contents of the cell pool. */
    public static volatile Cell[] cells;

    /**
     * Initializes the cell pool.
     */
    public static void initCells() throws CryptoException {
        if (cells == null || cells.length == 0) {
            synchronized (cellsLock) {
                if (cells == null || cells.length == 0) {
                    cells = buildCells();
                }
            }
        }
    }

    /**
     * Retrieve the current cells in the pool, building them if needed.
     *
     * @throws CryptoException Thrown if a problem occurs initializing the cells.
     */
    public static Cell[] buildCells() throws CryptoException {
        // Returns the shared pool when it exists; otherwise builds a new array without storing it,
        // and only initCells stores it.
        if (cells != null && cells.length != 0) {
            return cells;
        }

        Cell mixedSeed = new Cell();
        Arithmetic.copy (mixedSeed, CodeTables.seedA);

        // 448 cells: cell i holds seedA stepped i times, so cell 0 is seedA itself.
        Cell[] cells = new Cell [448];
        for (int caIndex = 0; caIndex < cells.length; caIndex++) {
            cells[caIndex] = new Cell();
        }

        /* each cell holds the seed advanced one step further */
        Arithmetic.copy (cells[0], mixedSeed);
        for (int caIndex = 1; caIndex <= cells.length-1; caIndex++) {
            Arithmetic.step (mixedSeed);
            Arithmetic.copy (cells[caIndex], mixedSeed);
        }

        return cells;
    }

    /**
     * Builds the block table for the given dimensions.
     *
     * @param factorA Number of row groups.
     * @param factorB Number of seed multiples combined into each row.
     * @param factorC Number of doublings between two combined multiples.
     * @return The block table, or null if the dimensions are too small.
     */
    private static Block[] buildBlocks(int factorA, int factorB, int factorC)
    throws CryptoException {
        if (factorA < 1 || factorB < 1 || factorC < 1) {
            return null;
        }

        // The product of the factors must reach 446; with the defaults it is 8*4*14 = 448.
        if (factorA*factorB*factorC < 446) {
            return null;
        }

        Accumulator current = new Accumulator();
        Accumulator previous = new Accumulator();
        Scratch swap = new Scratch();
        int[] hInv = new int [16];

        /* must have initialized params prior to scrambling */
        if (params == null){
            initParams();
        }

        Arithmetic.copy (current, seedB);

        /* normalized multiples used to step between rows of a group */
        Scratch[] blocks2K = new Scratch[factorB-1];
        for (int blockIndex = 0; blockIndex < blocks2K.length;
        blockIndex++) {
            blocks2K[blockIndex] = new Scratch();
        }

        /* denominators of the table rows */
        int [][] gray = new int[factorA << (factorB-1)][];

        /* inverses of the denominators */
        int [][] codeA = new int[factorA << (factorB-1)][];

        // The table has factorA << (factorB-1) rows, 8 << 3 = 64 with the defaults, each group
        // owning 2^(factorB-1) rows.
        Block[] tempTable = new Block[factorA << (factorB-1)];
        for (int blockIndex = 0; blockIndex < tempTable.length; blockIndex++) {
            tempTable[blockIndex] = new Block();
        }
        for (int arrayIndex = 0; arrayIndex < gray.length; arrayIndex++) {
            gray [arrayIndex] = new int[16];
            codeA[arrayIndex] = new int[16];
        }
        int [] reduced = new int[28];
        // With the defaults 448/32 + 1 = 15 words; fewer than 14 cannot hold the 14-word halves
        // copied below.
        int seedLength = factorA*factorB*factorC / 32 + 1;

        if (seedLength < 14) {
            throw new CryptoException("Should not happen.");
        }

        /* all bits set, plus the bit just above the product of the factors */
        int [] seedWords = new int[seedLength];
        for (int seedIndex = 0; seedIndex < seedLength;
        seedIndex++) {
            seedWords[seedIndex] = 0xFFFFFFFF;
        }
        // 448 % 32 = 0, so the added bit is bit 0 of the last word, on top of all-ones, wrapping
        // within 32 bits.
        seedWords [seedLength-1] = (int)
            ((seedWords[seedLength-1] & 0xffffffffL) +
             (1 << factorA*factorB*factorC % 32 & 0xffffffffL));

        Arithmetic.scramble (seedWords, seedLength, 0, params);

        /* the low bit of the first word picks which half keeps the copy */
        int copyOffset = 14 * (seedWords[0] & 1);
        int reduceOffset = 14 * (~seedWords[0] & 1);
        for (int wordIndex = 0; wordIndex <= 13; wordIndex++) {
            reduced[copyOffset + wordIndex] = seedWords[wordIndex];
        }
        Arithmetic.reduceInto (reduced, reduceOffset, seedWords, 14, params.terms, params.termCount, -1);
        if (params.topBit > 0) {
            int topIndex = reduceOffset + params.wordCount - 1;
            reduced[topIndex] = (int)
                ((reduced[topIndex] & 0xffffffffL) + (1 << params.topBit & 0xffffffffL));
        }
        tableWords = reduced;

        int indexC = 0;
        while (indexC <= factorA - 1) {
            for (int indexG = 0; indexG <= factorB - 1; indexG++) {
                if (indexG > 0) {
                    Arithmetic.normalize (swap, current);
                    Arithmetic.add (previous, swap);
                } else {
                    Arithmetic.copy (previous, current);
                }
                // The final step of the last group needs no further doublings, so the loop stops
                // before advancing current.
                if (indexG == factorB - 1 && indexC == factorA - 1){
                    break;
                }
                Arithmetic.twice (current);
                if (indexG < factorB - 1) {
                    Arithmetic.normalize (blocks2K[indexG], current);
                }
                for (int index = 0; index <= factorC - 2; index++) {
                    Arithmetic.twice (current);
                }
            }

            /* fill the rows of this group in gray code order */
            int step = 0;
            while (true) {
                // Gray code makes consecutive rows differ by one multiple, so each row costs one
                // add or subtract from the previous.
                int grayCode = step ^ step >>> 1;
                // Rows of group indexC are filled from the top of its block downward: for group 0
                // with factorB 4, gray code 0 lands at index 7.
                int tableIndex = (indexC + 1 << factorB - 1) - 1 ^ grayCode;
                Arithmetic.normalize (swap, previous);
                Arithmetic.copy (tempTable[tableIndex], swap.value);
                Arithmetic.copy (gray[tableIndex], swap.denominator);

                if (step >= (1 << factorB - 1) - 1) {
                    indexC++;
                    break;
                }

                /* find the bit that changes in the next gray code */
                int changed = step + 1 ^ step + 1 >>> 1 ^ grayCode;
                int bit = 0;
                while (changed > 1) {
                    changed >>>= 1;
                    bit++;
                }

                if ((grayCode & 1 << bit) > 0) {
                    Arithmetic.add (previous, blocks2K[bit]);
                } else {
                    Arithmetic.subtract (previous, blocks2K[bit]);
                }
                step++;
            }
        }

        // All denominators are inverted in one batch, then each coordinate is multiplied by its
        // row's inverse and reduced.
        Arithmetic.invertAll (codeA, gray, factorA << factorB - 1);
        for (int index = 0; index <= (factorA << factorB - 1) - 1; index++) {
            Arithmetic.multiply (hInv, tempTable[index].x, codeA[index]);
            Arithmetic.reduce (hInv);
            Arithmetic.copy (tempTable[index].x, hInv);
            Arithmetic.multiply (hInv, tempTable[index].y, codeA[index]);
            Arithmetic.reduce (hInv);
            Arithmetic.copy (tempTable[index].y, hInv);
            Arithmetic.multiply (hInv, tempTable[index].z, codeA[index]);
            Arithmetic.reduce (hInv);
            Arithmetic.copy (tempTable[index].z, hInv);
        }

        // A nonzero check on the first inverse aborts the whole build, so no partly valid table is
        // returned.
        if (Arithmetic.check(codeA[0]) != 0) {
            throw new CryptoException("Should not happen.");
        }

        return tempTable;
    }

    /**
     * Creates the parameters used while building the block table.
     */
    public static void initParams() {
        if (params == null) {
            int H = 14;
            int C = 30;
            // The term count follows the length of lfsr4, so the array and Params always agree.
            int N = lfsr4.length;
            params = new Params (H,C,N,lfsr4);
        }
    }
}
