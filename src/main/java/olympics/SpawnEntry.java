package olympics;

/**
 * One line of a wave file: which enemy comes in, at which step of the spawn schedule, and where.
 */
class SpawnEntry {
    int enemyType = 0;
    int wave = 0;
    /**
     * Frame pixels; with the test's 176-wide frame, 88 is the middle.
     */
    int spawnX = 0;
    int spawnY = 0;
}
