package olympics;

/**
 * One thing in play: the player, a shot, an enemy, an enemy shot or a background layer. state is 0
 * for a free slot, 1 in play, 2 once hit or gone and 3 for a player just respawned; explosion counts
 * the ticks of an explosion down to 0. Fields start at zero and are package-private and
 * unsynchronized.
 */
class Tally {
    int x = 0;
    int y = 0;
    int startX = 0;
    int startY = 0;
    int dx = 0;
    int dy = 0;
    int gamma = 0;
    int image = 0;
    int type = 0;
    int hitPoints = 0;
    int explosion = 0;
    int width = 0;
    int height = 0;
    int state = 0;
    int cooldown = 0;
    int phase = 0;
    int points = 0;
    int beta = 0;
}
