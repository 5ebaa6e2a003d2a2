package unnamed;

/**
 * Plain holder with no validation. softLimitSet starts true, and the other fields start at zero, false
 * or null. No unit is fixed here for elapsed, softLimit or hardLimit.
 */
public class TimerEntry {
    private long elapsed;
    private boolean active;
    /**
     * softLimitSet starts true while softLimit is still 0.
     */
    private boolean softLimitSet = true;
    private long softLimit;
    private long hardLimit;
    private String name;

    public long getElapsed() {
        return elapsed;
    }

    /**
     * Setters store values as given: negative values, or elapsed beyond either limit, are
     * accepted.
     */
    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSoftLimitSet() {
        return softLimitSet;
    }

    public void setSoftLimitSet(boolean softLimitSet) {
        this.softLimitSet = softLimitSet;
    }

    public long getSoftLimit() {
        return softLimit;
    }

    public void setSoftLimit(long softLimit) {
        this.softLimit = softLimit;
    }

    public long getHardLimit() {
        return hardLimit;
    }

    public void setHardLimit(long hardLimit) {
        this.hardLimit = hardLimit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
