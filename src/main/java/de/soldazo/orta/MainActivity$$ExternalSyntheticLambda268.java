/*
 * Runnable that carries a MainActivity, an int, a String, two longs, a second String, a second int
 * and a boxed Long. When run, it forwards all of them to a static MainActivity method.
 */
package de.soldazo.orta;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda268 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ int f$6;
    /**
     * Because this is a Long object rather than a primitive long, it can carry null through to the
     * handler.
     */
    public final /* synthetic */ Long f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda268(MainActivity mainActivity, int i, String str, long j, long j2, String str2, int i2, Long l) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = j;
        this.f$4 = j2;
        this.f$5 = str2;
        this.f$6 = i2;
        this.f$7 = l;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$XMSwOYRq3TOSxWdqm0HGciPGJho(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
