/*
 * Runs a foreground location service that uploads the newest fresh fix for every granted group
 * about every fifteen seconds, and stops groups on expiry, server denial, lost permission or
 * disabled notifications. Class-locked static state (an operation clock, global and per-group stop
 * epochs, in-flight starts) and revision counters in shared preferences decide whether a start is
 * still current: a caller takes startEpoch, registers, authorizes a revision, and the START intent
 * must carry both. Every stop raises the epoch and can queue a revocation that retryRevocations
 * pushes to the server and confirms. Uploads run on a single background executor, and a generation
 * counter discards any result that a later stop or start has made stale.
 */
package de.soldazo.orta;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LocationShareService extends Service {
  static final String SERVER = OrtaServerUrl.ORIGIN;
  static final String PREFS = "orta_local_state";
  static final String CHANNEL = "orta_location";
  /**
   * Static so that isRunning and stopLocally can query it without a service reference; concurrent
   * because those callers are not tied to the main thread.
   */
  private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
  /**
   * Raised only under the class lock, so every stop gets a strictly larger value than any earlier
   * stop.
   */
  private static long operationClock;
  private static long globalStopEpoch;
  /**
   * A plain HashMap, so it is read and written only in class-synchronized code.
   */
  private static final Map<String, Long> groupStopEpochs = new HashMap<>();
  /**
   * Groups that passed registerStart but whose START has not yet been accepted; stopAll includes
   * them, so a start that races a global stop is revoked too.
   */
  private static final Set<String> inFlightStarts = new HashSet<>();
  /**
   * Group id to expiry in epoch milliseconds, where -1 means no expiry.
   */
  private final Map<String, Long> grants = new ConcurrentHashMap<>();
  /**
   * The start epoch each grant was accepted under; the upload job re-checks it against
   * currentStart.
   */
  private final Map<String, Long> grantEpochs = new ConcurrentHashMap<>();
  /**
   * Groups whose revocation could not be written, which keeps revokeThenStop reporting the
   * revocation as pending.
   */
  private final Set<String> unsavedRevocations = ConcurrentHashMap.newKeySet();
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private volatile PowerManager.WakeLock uploadWakeLock;
  private SharedPreferences prefs;
  private LocationManager manager;
  private LocationListener listener;
  private volatile Location latest;
  /**
   * Set and cleared only on the main thread; it keeps a second upload job from being queued while
   * one is running.
   */
  private boolean busy;
  /**
   * Bumped on every change to the grant set; jobs and posted callbacks compare a captured copy
   * with it to detect staleness.
   */
  private volatile int generation;
  /**
   * Starts at -15000 so that, for example, at elapsedRealtime 0 the first fix already meets 0 -
   * (-15000) >= 15000 and uploads at once.
   */
  private long lastUploadTick = -15_000;

  /**
   * Release errors are swallowed. The field is cleared only if it still points at this lock, so a
   * finishing job cannot drop a newer job's lock.
   */
  private void releaseUploadPower(PowerManager.WakeLock lock) {
    if (lock == null) return;
    try {
      if (lock.isHeld()) lock.release();
    } catch (RuntimeException ignored) {
    } finally {
      if (uploadWakeLock == lock) uploadWakeLock = null;
    }
  }

  public static boolean isRunning(String groupId) {
    return RUNNING.contains(groupId);
  }

  /**
   * Returns 0 when nothing is saved and -1 for a grant without expiry, as saveGrant writes it.
   */
  static long savedExpiry(Context context, String groupId) {
    return context.getSharedPreferences(PREFS, MODE_PRIVATE).getLong("grant_" + groupId, 0);
  }

  /**
   * Returns the commit result so that callers can detect a failed write.
   */
  static boolean saveGrant(Context context, String groupId, Long expiresAt) {
    return context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putLong("grant_" + groupId, expiresAt == null ? -1 : expiresAt).commit();
  }

  /**
   * The current epoch is the later of the last global and the last group stop; for example, global
   * 5 and group 7 give 7. Any later stop raises it, so an epoch captured before that stop no
   * longer matches.
   */
  static synchronized long startEpoch(String groupId) {
    return Math.max(globalStopEpoch, groupStopEpochs.getOrDefault(groupId, 0L));
  }

  static synchronized boolean currentStart(String groupId, long epoch) {
    return epoch == startEpoch(groupId);
  }

  static synchronized boolean registerStart(String groupId, long epoch) {
    if (!currentStart(groupId, epoch)) return false;
    inFlightStarts.add(groupId);
    return true;
  }

  /**
   * The last share revision decided on this device, or 0 if none exists.
   */
  static synchronized long decisionRevision(Context context, String groupId) {
    return context.getSharedPreferences(PREFS, MODE_PRIVATE)
        .getLong("share_revision_" + groupId, 0);
  }

  /**
   * Throws at the fixed bound instead of producing a larger revision.
   */
  private static long nextRevision(long seen) {
    if (seen >= 9_007_199_254_740_991L) {
      throw new IllegalStateException("Freigabe-Revision erschöpft.");
    }
    return seen + 1;
  }

  /**
   * Returns -1 for a stale epoch or a pending group action. Otherwise it commits a revision above
   * both the local and the server-observed value before returning it: local 4 and observed 9 give
   * 10.
   */
  static synchronized long authorizeStart(
      Context context,
      String groupId,
      long epoch,
      long observedRevision) {
    if (!currentStart(groupId, epoch) || GroupActions.pending(context, groupId)) return -1;
    long revision = nextRevision(Math.max(decisionRevision(context, groupId), observedRevision));
    if (!context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putLong("share_revision_" + groupId, revision).commit()) {
      throw new IllegalStateException("Freigabe-Revision nicht gespeichert.");
    }
    return revision;
  }

  static synchronized boolean currentDecision(
      Context context,
      String groupId,
      long epoch,
      long revision) {
    // Both must match, because any revocation or newer authorization in between raises the stored
    // revision.
    return currentStart(groupId, epoch) && decisionRevision(context, groupId) == revision;
  }

  /**
   * The check and the write happen under one lock, so no stop can slip in between them.
   */
  static synchronized boolean saveAuthorizedGrant(
      Context context,
      String groupId,
      Long expiresAt,
      long epoch,
      long revision) {
    return currentDecision(context, groupId, epoch, revision)
        && saveGrant(context, groupId, expiresAt);
  }

  /**
   * A stale decision leaves state untouched, so a failed older start cannot revoke a newer one.
   */
  static synchronized void revokeIfCurrent(
      Context context,
      String groupId,
      long epoch,
      long revision) {
    if (currentDecision(context, groupId, epoch, revision)) queueRevocation(context, groupId);
  }

  /**
   * Raising globalStopEpoch first invalidates every outstanding start epoch. Groups are collected
   * from memory, from in-flight starts and from saved grant_ keys (substring(6) drops that
   * prefix), so saved grants without a live entry here are revoked as well.
   */
  private void stopAll() {
    synchronized (LocationShareService.class) {
      globalStopEpoch = ++operationClock;
      Set<String> stopping = new HashSet<>(grants.keySet());
      stopping.addAll(inFlightStarts);
      for (String key : prefs.getAll().keySet()) {
        if (key.startsWith("grant_")) stopping.add(key.substring(6));
      }
      inFlightStarts.clear();
      for (String groupId : stopping) stopGroup(groupId, true);
    }
    // Called outside the lock because it only tears down local updates and schedules the server
    // work.
    revokeThenStop();
  }

  /**
   * In one commit it removes the grant, raises the share revision, records the same value as the
   * revoke revision and adds the group to the pending set. The stored set is copied rather than
   * edited in place.
   */
  static synchronized void queueRevocation(Context context, String groupId) {
    invalidateStop(groupId);
    SharedPreferences preferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    Set<String> pending = new HashSet<>(
        preferences.getStringSet("pending_revocations", Collections.emptySet()));
    pending.add(groupId);
    long revision = nextRevision(decisionRevision(context, groupId));
    if (!preferences.edit()
        .remove("grant_" + groupId)
        .putLong("share_revision_" + groupId, revision)
        .putLong("revoke_revision_" + groupId, revision)
        .putStringSet("pending_revocations", pending)
        .commit()) {
      // stopLocally and stopGroup catch this failure.
      throw new IllegalStateException("Widerruf nicht gespeichert.");
    }
  }

  private static synchronized void invalidateStop(String groupId) {
    groupStopEpochs.put(groupId, ++operationClock);
    inFlightStarts.remove(groupId);
  }

  /**
   * The epoch is invalidated before the revocation attempt, so pending starts become stale even if
   * saving fails, and a running service is told to stop in finally either way.
   */
  static void stopLocally(Context context, String groupId) {
    invalidateStop(groupId);
    try {
      queueRevocation(context, groupId);
    } catch (RuntimeException exception) {
      // Ein laufender Dienst stoppt die Gruppe dennoch lokal.
    } finally {
      if (isRunning(groupId)) {
        context.startService(new Intent(context, LocationShareService.class)
            .setAction("STOP_GROUP").putExtra("groupId", groupId));
      }
    }
  }

  /**
   * Works on a snapshot of the pending set. Network calls run outside the lock, and after each one
   * the state is re-read under the lock; a group is skipped if it left the set or its revoke
   * revision changed, because a newer revocation then owns it. A failed commit returns false at
   * once, and the method returns true only when nothing remains pending.
   */
  static boolean retryRevocations(Context context, String token) {
    SharedPreferences preferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    Set<String> pending;
    synchronized (LocationShareService.class) {
      pending = new HashSet<>(
          preferences.getStringSet("pending_revocations", Collections.emptySet()));
    }
    for (String groupId : pending) {
      try {
        try {
          long revision;
          synchronized (LocationShareService.class) {
            if (!preferences.getStringSet("pending_revocations", Collections.emptySet())
                .contains(groupId)) continue;
            revision = preferences.getLong("revoke_revision_" + groupId, 0);
            // A pending group without a recorded revoke revision gets a new one before it is sent.
            if (revision == 0) {
              revision = nextRevision(decisionRevision(context, groupId));
              if (!preferences.edit()
                  .putLong("share_revision_" + groupId, revision)
                  .putLong("revoke_revision_" + groupId, revision)
                  .commit()) return false;
            }
          }
          JSONObject current = OrtaApi.getShare(SERVER, token, groupId);
          long currentRevision = OrtaApi.shareRevision(current);
          synchronized (LocationShareService.class) {
            if (!preferences.getStringSet("pending_revocations", Collections.emptySet())
                .contains(groupId)
                || preferences.getLong("revoke_revision_" + groupId, 0) != revision) continue;
            // A server revision at or above ours would not be superseded, so the revision is
            // raised above both: server 12 and local 10 give 13.
            if (currentRevision >= revision) {
              revision = nextRevision(Math.max(currentRevision, decisionRevision(context, groupId)));
              if (!preferences.edit()
                  .putLong("share_revision_" + groupId, revision)
                  .putLong("revoke_revision_" + groupId, revision)
                  .commit()) return false;
            }
          }
          OrtaApi.setShare(SERVER, token, groupId, false, null, revision);
          JSONObject persisted = OrtaApi.getShare(SERVER, token, groupId);
          // The entry is dropped only when the server reads back disabled with at least our
          // revision; otherwise it stays pending for the next call.
          if (!persisted.getBoolean("enabled")
              && OrtaApi.shareRevision(persisted) >= revision) {
            synchronized (LocationShareService.class) {
              // If a newer revocation replaced this revision meanwhile, its entry is left for that
              // revocation.
              if (preferences.getLong("revoke_revision_" + groupId, 0) != revision) continue;
              Set<String> updated = new HashSet<>(
                  preferences.getStringSet("pending_revocations", Collections.emptySet()));
              updated.remove(groupId);
              if (!preferences.edit()
                  .remove("revoke_revision_" + groupId)
                  .putStringSet("pending_revocations", updated)
                  .commit()) return false;
            }
          }
        } catch (OrtaApi.ApiException exception) {
          // Other status codes stay pending. A 403 clears the entry and the grant only when the
          // group is reported deleted.
          if (exception.statusCode != 403) continue;
          String state = OrtaApi.groupLifecycle(SERVER, token, groupId);
          if ("deleted".equals(state)) {
            synchronized (LocationShareService.class) {
              Set<String> updated = new HashSet<>(
                  preferences.getStringSet("pending_revocations", Collections.emptySet()));
              updated.remove(groupId);
              if (!preferences.edit()
                  .remove("grant_" + groupId)
                  .remove("revoke_revision_" + groupId)
                  .putStringSet("pending_revocations", updated)
                  .commit()) return false;
            }
          }
        }
      } catch (Exception ignored) {
        // Bleibt ausstehend und wird beim nächsten Aufruf erneut versucht.
      }
    }
    synchronized (LocationShareService.class) {
      return preferences.getStringSet("pending_revocations", Collections.emptySet()).isEmpty();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Preferences and the location manager are set here before any command can use them.
    prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    manager = (LocationManager) getSystemService(LOCATION_SERVICE);
    NotificationManager notifications =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The channel must exist before startForeground posts its notification.
    notifications.createNotificationChannel(new NotificationChannel(
        CHANNEL, "ORTA Standortfreigabe", NotificationManager.IMPORTANCE_LOW));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no command, so the service just stops.
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    String action = intent.getAction();
    String groupId = intent.getStringExtra("groupId");
    if ("STOP_ALL".equals(action)) {
      stopAll();
      return START_NOT_STICKY;
    }
    // Revokes the one group, and shuts the service down only if no grants remain.
    if ("STOP_GROUP".equals(action)) {
      if (groupId != null) stopGroup(groupId, true);
      if (grants.isEmpty()) revokeThenStop();
      return START_NOT_STICKY;
    }
    // -1 means no expiry; a missing extra gives 0, which lies in the past and is rejected below.
    long expiry = intent.getLongExtra("expiresAtMs", 0);
    // Rejects unknown actions, ids outside [A-Za-z0-9_-], groups with pending actions, missing or
    // stale epochs and expired grants, and keeps the service running for any other grants.
    if (!"START".equals(action) || groupId == null || !groupId.matches("[A-Za-z0-9_-]+")
        || GroupActions.pending(this, groupId)
        || !intent.hasExtra("startEpoch")
        || !currentStart(groupId, intent.getLongExtra("startEpoch", -1))
        || (expiry != -1 && expiry <= System.currentTimeMillis())) {
      if (grants.isEmpty()) stopSelf();
      return START_NOT_STICKY;
    }
    // Either coarse or fine permission is enough to continue.
    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Saving and registering under the class lock means a concurrent stop either comes first, so
    // the save fails on a changed epoch or revision, or comes after and finds the group in grants.
    synchronized (LocationShareService.class) {
      if (!intent.hasExtra("shareRevision")
          || !saveAuthorizedGrant(this, groupId, expiry == -1 ? null : expiry,
          intent.getLongExtra("startEpoch", -1), intent.getLongExtra("shareRevision", -1))) {
        if (grants.isEmpty()) stopSelf();
        return START_NOT_STICKY;
      }
      inFlightStarts.remove(groupId);
      // Makes a job that is already running discard its result, since the grant set changed.
      ++generation;
      grants.put(groupId, expiry);
      grantEpochs.put(groupId, intent.getLongExtra("startEpoch", -1));
      RUNNING.add(groupId);
    }
    try {
      Notification notification = notification("Standort wird gesucht · " + grants.size() + " Gruppe(n)");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From Android Q on, a location foreground service must declare its type.
        startForeground(100, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(100, notification);
      }
      requestUpdates();
      // Removing before posting keeps repeated STARTs from stacking copies of the runnables.
      handler.removeCallbacks(pulse);
      handler.postDelayed(pulse, 15_000);
      handler.removeCallbacks(expiryPulse);
      handler.postDelayed(expiryPulse, 1_000);
    } catch (RuntimeException exception) {
      stopGroup(groupId, true);
      revokeThenStop();
    }
    return START_NOT_STICKY;
  }

  private Notification notification(String text) {
    // The distinct request codes 1 and 2 keep the stop and open PendingIntents separate; the stop
    // action sends STOP_ALL back to this service.
    PendingIntent stop = PendingIntent.getService(
        this, 1, new Intent(this, LocationShareService.class).setAction("STOP_ALL"),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent open = PendingIntent.getActivity(
        this, 2, new Intent(this, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_share_notification)
        .setContentTitle("ORTA · Standortfreigabe aktiv")
        .setContentText(text)
        .setOngoing(true)
        .setContentIntent(open)
        .addAction(new Notification.Action.Builder(null, "Alle Freigaben stoppen", stop).build())
        .build();
  }

  /**
   * Registers one listener for both providers at most once, with a 10 s minimum interval and 0 m
   * distance, delivering on the main looper, so acceptLocation and tick run on the main thread.
   */
  private void requestUpdates() {
    if (listener != null) return;
    listener = new LocationListener() {
      @Override public void onLocationChanged(Location location) {
        // Ignores callbacks from a listener that removeUpdates already replaced or dropped.
        if (listener != this) return;
        acceptLocation(location);
        // Lets a new fix upload early once 15 s have passed since the last upload began, in
        // addition to the pulse.
        if (!grants.isEmpty() && SystemClock.elapsedRealtime() - lastUploadTick >= 15_000) tick();
      }
    };
    for (String provider : new String[] {LocationManager.NETWORK_PROVIDER,
        LocationManager.GPS_PROVIDER}) {
      // A disabled provider stays registered and delivers once location is switched on.
      if (manager.getAllProviders().contains(provider)) {
        try {
          manager.requestLocationUpdates(
              provider, 10_000, 0, listener, getMainLooper());
        } catch (SecurityException ignored) {}
      }
    }
  }

  private boolean fresh(Location location) {
    return LocationSelection.fresh(location);
  }

  private void acceptLocation(Location location) {
    // Stores a copy, so later changes to the passed object do not alter latest.
    if (LocationSelection.shouldAccept(location, latest)) latest = new Location(location);
  }

  /**
   * Runs every second and reschedules itself until its callbacks are removed.
   */
  private final Runnable expiryPulse = new Runnable() {
    @Override public void run() {
      expire();
      handler.postDelayed(this, 1_000);
    }
  };

  /**
   * Iterates over a copy because stopGroup removes entries. Expired grants stop without
   * revocation, and when none remain the service shuts down without calling revokeThenStop.
   */
  private void expire() {
    for (Map.Entry<String, Long> grant : new HashMap<>(grants).entrySet()) {
      if (grant.getValue() != -1 && System.currentTimeMillis() >= grant.getValue()) {
        stopGroup(grant.getKey(), false);
      }
    }
    if (grants.isEmpty()) {
      releaseUploadPower(uploadWakeLock);
      removeUpdates();
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    }
  }

  /**
   * Reschedules itself every 15 s until its callbacks are removed.
   */
  private final Runnable pulse = new Runnable() {
    @Override public void run() {
      tick();
      handler.postDelayed(this, 15_000);
    }
  };

  /**
   * Stops and revokes every group when notifications are off, the channel is set to none, or both
   * location permissions are missing; otherwise it starts at most one upload job.
   */
  private void tick() {
    NotificationManager notifications =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
    if (!notifications.areNotificationsEnabled() || (channel != null
        && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
      for (String groupId : new HashSet<>(grants.keySet())) stopGroup(groupId, true);
      revokeThenStop();
      return;
    }
    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      for (String groupId : new HashSet<>(grants.keySet())) stopGroup(groupId, true);
      revokeThenStop();
      return;
    }
    expire();
    if (grants.isEmpty() || busy) return;
    // These snapshots are taken on the main thread; the job checks them against live state through
    // generation and currentStart.
    Location snapshot = latest;
    int token = generation;
    Map<String, Long> grantSnapshot = new HashMap<>(grants);
    Map<String, Long> epochSnapshot = new HashMap<>(grantEpochs);
    PowerManager.WakeLock wakeLock;
    try {
      wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, "ORTA:active-share-upload");
      // Without reference counting a single release frees the lock, and the 60 s timeout bounds
      // how long a stuck job can hold it.
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire(60_000);
      uploadWakeLock = wakeLock;
    } catch (RuntimeException exception) {
      saveStatus("Upload pausiert · Energiezugriff nicht verfügbar");
      return;
    }
    busy = true;
    lastUploadTick = SystemClock.elapsedRealtime();
    try {
      executor.execute(() -> {
        Set<String> denied = new HashSet<>();
        String status;
        try {
          String accessToken = new EncryptedTokenStore(this).load();
          // Every pending revocation must be confirmed before any upload; if one is not, the whole
          // job ends with the paused status.
          if (!retryRevocations(this, accessToken)) {
            throw new IllegalStateException("Widerruf ausstehend.");
          }
          String result = "Kein frischer Standort · noch kein Upload";
          for (String groupId : grantSnapshot.keySet()) {
            try {
              // Skips groups that were stopped or restarted after the snapshot.
              if (token != generation || !grants.containsKey(groupId)
                  || !currentStart(groupId, epochSnapshot.getOrDefault(groupId, -1L))) {
                continue;
              }
              JSONObject current = OrtaApi.getShare(SERVER, accessToken, groupId);
              long currentExpiry = current.isNull("expiresAtMs")
                  ? -1 : current.getLong("expiresAtMs");
              // If the server reports the share disabled or expired, or the local expiry has
              // passed, the group is marked denied and later stopped without revocation.
              if (!current.getBoolean("enabled")
                  || (currentExpiry != -1 && currentExpiry <= System.currentTimeMillis())
                  || (grantSnapshot.get(groupId) != -1
                  && System.currentTimeMillis() >= grantSnapshot.get(groupId))) {
                denied.add(groupId);
                continue;
              }
              // Rechecked after the network call, because a stop could have arrived while it ran.
              if (snapshot == null || !fresh(snapshot) || token != generation
                  || !grants.containsKey(groupId)
                  || !currentStart(groupId, epochSnapshot.getOrDefault(groupId, -1L))) {
                continue;
              }
              OrtaApi.uploadLocation(SERVER, accessToken, groupId, snapshot.getLatitude(),
                  snapshot.getLongitude(),
                  snapshot.hasAccuracy() ? (double) snapshot.getAccuracy() : null,
                  snapshot.getTime());
              // The status reflects the last group that uploaded in this run.
              result = "Übertragen · "
                  + LocationSelection.accuracyLabel(
                  snapshot, checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                  == PackageManager.PERMISSION_GRANTED);
            } catch (OrtaApi.ApiException exception) {
              // 403 and 404 count as denial for this group; any other API error aborts the loop
              // and pauses uploads.
              if (exception.statusCode == 403 || exception.statusCode == 404) {
                denied.add(groupId);
              }
              else throw exception;
            }
          }
          status = result;
        } catch (Exception exception) {
          status = "Verbindung/Berechtigung fehlt · Upload pausiert";
        }
        // Released on the worker before posting, so the hold does not depend on the main thread
        // running.
        releaseUploadPower(wakeLock);
        final String finalStatus = status;
        handler.post(() -> {
          busy = false;
          // busy is cleared first, so a stale result still frees the next tick, but its denied set
          // and status are dropped.
          if (token != generation) return;
          for (String groupId : denied) stopGroup(groupId, false);
          if (!grants.isEmpty()) {
            NotificationManager current =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            current.notify(100, notification(finalStatus));
          } else {
            removeUpdates();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
          }
          saveStatus(finalStatus);
        });
      });
    } catch (RuntimeException exception) {
      busy = false;
      releaseUploadPower(wakeLock);
      saveStatus("Upload pausiert · Dienst beendet");
    }
  }

  /**
   * Memory state and the epoch change before the preference write, so the stop holds even if that
   * write fails. revoke is false for expiry and server denial, where no server revocation is
   * queued.
   */
  private void stopGroup(String groupId, boolean revoke) {
    ++generation;
    grants.remove(groupId);
    grantEpochs.remove(groupId);
    RUNNING.remove(groupId);
    invalidateStop(groupId);
    if (grants.isEmpty()) releaseUploadPower(uploadWakeLock);
    try {
      prefs.edit().remove("grant_" + groupId).commit();
    } catch (RuntimeException ignored) {
      // Der Stopp im Speicher ist bereits wirksam.
    }
    if (revoke) {
      try {
        queueRevocation(this, groupId);
        unsavedRevocations.remove(groupId);
      } catch (RuntimeException exception) {
        unsavedRevocations.add(groupId);
        saveStatus("Upload lokal gestoppt · Widerruf nicht gespeichert; Server-Widerruf ausstehend, erneut stoppen.");
      }
    }
  }

  /**
   * Stores the latest status text in preferences; write failures are ignored.
   */
  private void saveStatus(String status) {
    try {
      prefs.edit().putString("location_service_status", status).commit();
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Local teardown happens at once; the server revocation runs on the executor. The captured
   * generation stops the service only if no START arrived meanwhile.
   */
  private void revokeThenStop() {
    int token = generation;
    releaseUploadPower(uploadWakeLock);
    removeUpdates();
    handler.removeCallbacks(pulse);
    handler.removeCallbacks(expiryPulse);
    stopForeground(STOP_FOREGROUND_REMOVE);
    executor.execute(() -> {
      String status;
      try {
        String revocationToken = new EncryptedTokenStore(this).load();
        status = retryRevocations(this, revocationToken) && unsavedRevocations.isEmpty()
            ? "Freigaben serverseitig beendet"
            : "Upload lokal gestoppt · Server-Widerruf ausstehend; erneut stoppen";
      } catch (Exception exception) {
        status = "Upload lokal gestoppt · Server-Widerruf ausstehend; erneut stoppen";
      }
      saveStatus(status);
      handler.post(() -> {
        if (token == generation && grants.isEmpty()) stopSelf();
      });
    });
  }

  private void removeUpdates() {
    // Clears the last fix, so a later start does not upload a fix from before the stop.
    latest = null;
    if (listener != null) {
      manager.removeUpdates(listener);
      listener = null;
    }
  }

  @Override
  public void onDestroy() {
    // Raising generation and removing every posted message makes queued job results inert;
    // shutdown lets a running job finish but accepts no new ones.
    ++generation;
    releaseUploadPower(uploadWakeLock);
    handler.removeCallbacksAndMessages(null);
    removeUpdates();
    RUNNING.removeAll(grants.keySet());
    grants.clear();
    grantEpochs.clear();
    executor.shutdown();
    super.onDestroy();
  }

  /**
   * Binding is not supported; the service is driven only by start commands.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
