/*
 * Runnable that carries a MainActivity, an int, a String, two longs, a second String, a second int
 * and a boxed Long. When run, it forwards all of them to a static MainActivity method.
 */
package de.soldazo.orta;

public final class SendStartTask implements Runnable {
    private final MainActivity activity;
    private final int gen;
    private final String groupId;
    private final long epoch;
    private final long revision;
    private final String name;
    private final int minutes;
    /**
     * Because this is a Long object rather than a primitive long, it can carry null through to the
     * handler.
     */
    private final Long expiresAt;

    public SendStartTask(MainActivity activity, int gen, String groupId, long epoch, long revision, String name, int minutes, Long expiresAt) {
        this.activity = activity;
        this.gen = gen;
        this.groupId = groupId;
        this.epoch = epoch;
        this.revision = revision;
        this.name = name;
        this.minutes = minutes;
        this.expiresAt = expiresAt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.runSendStart(this.activity, this.gen, this.groupId, this.epoch, this.revision, this.name, this.minutes, this.expiresAt);
    }
}
