package liquibase.diff.output.changelog;

/**
 * PostgreSQL object types rank in ranges of ten (schemas 0-9, types 10-19, ...); objects of one type rank within
 * their range by dependency level.
 */
final class PostgreSQLTypeRangeConstants {

    private PostgreSQLTypeRangeConstants() {
    }

    /**
     * min + level, kept within [min, max]: levels beyond the range share its last rank.
     */
    static int calculateRankInRange(int min, int max, int level) {
        // For the range 10-19, level 3 gives 13, level 12 gives 19, and a negative level gives 10.
        return Math.min(max, min + Math.max(0, level));
    }
}
