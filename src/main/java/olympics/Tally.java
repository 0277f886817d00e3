package olympics;

/**
 * Plain mutable counters, all starting at zero; fields are package-private and unsynchronized.
 */
class Tally {
    int intCount = 0;
    int forCount = 0;
    int tryCount = 0;
    int newCount = 0;
    int caseCount = 0;
    int byteCount = 0;
    int gamma = 0;
    int delta = 0;
    int ifCount = 0;
    int voidCount = 0;
    int alpha = 0;
    int charCount = 0;
    int doCount = 0;
    int gotoCount = 0;
    int nullCount = 0;
    int longCount = 0;
    int elseCount = 0;
    int beta = 0;
}
