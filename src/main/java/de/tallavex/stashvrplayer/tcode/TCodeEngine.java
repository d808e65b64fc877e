/*
 * Drives a TCode device over UDP from funscript action lists, kept in step with playback state
 * that a remote player reports. Requests enter through invoke, which dispatches by action name to
 * handlers; each handler checks its request map strictly and only then changes the shared engine
 * state, all under the engine's own lock. A scheduled tick runs every 20 ms. It estimates the
 * current media time, turns each enabled axis into a position through its mode and range settings,
 * and sends one combined command; nothing is sent until configure or discover has set a device and
 * load has supplied scripts. Transitions that stop motion (pause, unload, reconfigure, a stale
 * report, close) send a centring command first. Axis settings exist as a live copy and a persisted
 * copy, and per-client revision numbers make the engine drop outdated updates.
 */
package de.tallavex.stashvrplayer.tcode;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class TCodeEngine implements Closeable {
    /**
     * The order of this list fixes the order of axes in commands, status maps and copies; copyAxes
     * and axesJson look up every name here, so each axis map must hold all six.
     */
    public static final List<String> AXES = Collections.unmodifiableList(Arrays.asList("L0","L1","L2","R0","R1","R2"));
    private static final int MAX_ACTIONS = 300_000;
    /**
     * Upper bound for action timestamps, and, divided by 1000, for the reported currentTime and
     * duration in seconds.
     */
    private static final long MAX_AT_MS = 86_400_000L;
    /**
     * While playing, if no state report arrives within this many milliseconds, tick marks the
     * state "stale" and centres the device.
     */
    private static final long STATE_WATCHDOG_MS = 1500L;
    /**
     * Interval written into centring commands, longer than the 20 ms interval that tick uses.
     */
    private static final int SAFE_NEUTRAL_INTERVAL_MS = 120;
    private static final Set<String> STATES = set("playing","paused","seeking","buffering","ended");
    private static final Set<String> MODES = set("script","mirror","sine","pulse");
    /**
     * All timing compares values from this one clock, so tests can inject a controlled time
     * source.
     */
    public interface Clock { long elapsedRealtimeMs(); }
    public interface DatagramSink extends Closeable { void send(byte[] p, Inet4Address a, int port) throws IOException; }
    /**
     * Each packet goes out on a single socket; send is synchronized so concurrent callers do not
     * share the socket mid-send.
     */
    public static final class UdpSink implements DatagramSink {
        private final DatagramSocket socket=new DatagramSocket();
        public UdpSink() throws IOException {}
        public synchronized void send(byte[] p, Inet4Address a, int port) throws IOException {
            // A rejected destination surfaces as an IOException, which the engine's send turns
            // into lastError instead of throwing.
            if(!PrivateIpv4Policy.isAllowed(a)) throw new IOException("Blocked non-private UDP destination");
            socket.send(new DatagramPacket(p,p.length,a,port));
        }
        public void close(){socket.close();}
    }
    private final PrivateIpv4Policy.Resolver resolver; private final DatagramSink sink; private final Clock clock;
    /**
     * closed is set only by close; once true, invoke throws and tick does nothing.
     */
    private final TCodeDiscovery discovery; private final ScheduledExecutorService scheduler; private boolean closed;
    /**
     * axes holds the live settings and is replaced only at the end of updateAxes; persistedAxes is
     * a separate snapshot, refreshed only when an update asks to persist.
     */
    private final LinkedHashMap<String,Axis> axes=defaultAxes(); private LinkedHashMap<String,Axis> persistedAxes=copyAxes(axes);
    /**
     * syncOffset is in seconds, limited to -5..5, and is added to the estimated media time before
     * scripts are sampled.
     */
    private double syncOffset, persistedSyncOffset;
    /**
     * Highest revision accepted per clientId, capped at 64 distinct clients; entries are never
     * removed.
     */
    private final HashMap<String,Long> clientRevisions=new HashMap<String,Long>();
    private long axisUpdateRevision;
    private Device device; private LinkedHashMap<String,Script> scripts=new LinkedHashMap<String,Script>(); private String sessionId;
    private String mediaPath; private double mediaDuration;
    /**
     * lastSeq is -1 until the first state report of a session. stateAtMs is the clock time at
     * which mediaTimeSeconds was anchored, and lastStateReceivedMs feeds the watchdog.
     */
    private long lastSeq=-1L, stateAtMs, lastStateReceivedMs; private String playerState="paused"; private double mediaTimeSeconds, playbackRate=1;
    private boolean axisUpdateApplied=true; private String discoveryState="idle"; private List<TCodeDiscovery.Candidate> discovered=Collections.emptyList();
    /**
     * lifecycleActive is cleared by stopOnPause and blocks ticking, "playing" reports and the
     * player packet until resumeAfterPause.
     */
    private String lastCommand,lastError; private boolean lifecycleActive=true;

    /**
     * System.nanoTime is monotonic, so wall-clock changes do not disturb elapsed-time estimates.
     */
    public TCodeEngine() throws IOException { this(PrivateIpv4Policy.SYSTEM_RESOLVER,new UdpSink(),new Clock(){public long elapsedRealtimeMs(){return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());}},new TCodeDiscovery(),true); }
    TCodeEngine(PrivateIpv4Policy.Resolver resolver,DatagramSink sink,Clock clock,boolean autostart){this(resolver,sink,clock,new TCodeDiscovery(),autostart);} 
    /**
     * With autostart false no scheduler exists, and ticks happen only through tickForTest.
     */
    TCodeEngine(PrivateIpv4Policy.Resolver resolver,DatagramSink sink,Clock clock,TCodeDiscovery discovery,boolean autostart){
        this.resolver=resolver; this.sink=sink; this.clock=clock; this.discovery=discovery; stateAtMs=clock.elapsedRealtimeMs(); lastStateReceivedMs=stateAtMs;
        scheduler=autostart?Executors.newSingleThreadScheduledExecutor(new ThreadFactory(){public Thread newThread(Runnable r){Thread t=new Thread(r,"stash-vr-tcode");t.setDaemon(true);return t;}}):null;
        // The RuntimeException is swallowed because an exception escaping a fixed-rate task would
        // cancel all later runs of it.
        if(scheduler!=null) scheduler.scheduleAtFixedRate(new Runnable(){public void run(){try{tick();}catch(RuntimeException ignored){}}},20,20,TimeUnit.MILLISECONDS);
    }

    /**
     * Handlers and ticks share this lock, so they never interleave. Validation failures and
     * unknown actions both surface as IllegalArgumentException carrying a caller-facing message.
     */
    public synchronized Map<String,Object> invoke(String action,Map<String,Object> req){
        if(closed) throw new IllegalStateException("TCode-Dienst ist beendet.");
        if("configure".equals(action)) return configure(req); if("load".equals(action)) return load(req); if("state".equals(action)) return state(req);
        if("unload".equals(action)) return unload(req); if("axes".equals(action)) return updateAxes(req); if("status".equals(action)) return status(req); if("discover".equals(action)) return discover(req);
        throw new IllegalArgumentException("Unbekannter TCode-Befehl.");
    }
    /**
     * The estimate is frozen while playerState is still "playing", so time elapsed since the last
     * report is kept; switching to paused first would discard it.
     */
    public synchronized void stopOnPause(){mediaTimeSeconds=estimatedMediaTimeSeconds();playerState="paused";stateAtMs=clock.elapsedRealtimeMs();lastStateReceivedMs=stateAtMs;lifecycleActive=false;sendNeutral();}
    /**
     * Does not restart playback; it only re-anchors the clocks, and the player must send a new
     * "playing" report before tick sends again.
     */
    public synchronized void resumeAfterPause(){if(closed)throw new IllegalStateException("TCode-Dienst ist beendet.");lifecycleActive=true;stateAtMs=clock.elapsedRealtimeMs();lastStateReceivedMs=stateAtMs;}

    synchronized void tickForTest(){tick();}
    private synchronized void tick(){
        if(closed||!lifecycleActive||!"playing".equals(playerState)) return; long now=clock.elapsedRealtimeMs();
        // Example: last report at 10000 ms and now 11600 ms gives a 1600 ms gap, which exceeds
        // 1500, so time is advanced to now and the state becomes "stale". Later ticks then return
        // early until a fresh report arrives.
        if(now-lastStateReceivedMs>STATE_WATCHDOG_MS){mediaTimeSeconds=estimatedMediaTimeSeconds();stateAtMs=now;playerState="stale";sendNeutral();return;}
        if(device==null||scripts.isEmpty()) return;
        // Example: an estimated 12.3456 s plus a 0.1 s offset gives 12445.6, rounded to 12446 ms.
        long ms=Math.round((estimatedMediaTimeSeconds()+syncOffset)*1000.0); LinkedHashMap<String,Double> out=new LinkedHashMap<String,Double>();
        // Axes whose raw value is null (script or mirror mode without a matching script) are left
        // out of the command.
        for(String axis:AXES){Axis a=axes.get(axis); if(!a.enabled) continue; Double raw=rawValue(axis,a,ms); if(raw!=null) out.put(axis,apply(a,raw));}
        if(!out.isEmpty()) send(command(out,20));
    }

    /**
     * The device key must be present even when its value is null.
     */
    private Map<String,Object> configure(Map<String,Object> r){exact(r,"device");requireKeys(r,"device");Object raw=r.get("device");
        // Centring runs before device is cleared, so the last command still reaches the old
        // device.
        if(raw==null){sendNeutral();device=null;discovered=Collections.emptyList();discoveryState="idle";return statusMap();}
        Map<String,Object> d=object(raw,"device");exact(d,"id","name","host","port","protocol","enabled");requireKeys(d,"id","name","host","port","protocol","enabled");
        String id=text(d.get("id"),"device.id",1,128);if(!id.matches("[A-Za-z0-9._:-]+"))invalid("device.id ist ungültig.");
        String name=text(d.get("name"),"device.name",1,80);String host=text(d.get("host"),"device.host",1,253);int port=integer(d.get("port"),"device.port",1,65535);
        // protocol must be exactly "udp" and enabled must be Boolean true.
        if(!"udp".equals(d.get("protocol"))||!Boolean.TRUE.equals(d.get("enabled")))invalid("Nur aktivierte UDP-Geräte werden unterstützt.");
        // A resolution failure is rethrown as IllegalArgumentException, so the caller sees it like
        // any other validation error.
        Inet4Address address;try{address=PrivateIpv4Policy.resolvePrivate(host,resolver);}catch(IOException e){throw new IllegalArgumentException(e.getMessage());}
        // Centres the previous device, if any, before it is replaced.
        sendNeutral();device=new Device(id,name,host,address,port);discoveryState="found";lastError=null;return statusMap();}

    /**
     * duration is optional; title is validated but not stored.
     */
    private Map<String,Object> load(Map<String,Object> r){exact(r,"sceneId","path","title","sessionId","duration","scripts");requireKeys(r,"sceneId","path","title","sessionId","scripts");
        // sceneId must be a decimal string of 1 to 16 digits with no leading zero.
        String nextSession=session(r.get("sessionId")); Object scene=r.get("sceneId"); if(!(scene instanceof String)||!((String)scene).matches("[1-9][0-9]{0,15}"))invalid("sceneId ist ungültig.");
        String path=text(r.get("path"),"path",1,8192);text(r.get("title"),"title",1,300);double duration=r.containsKey("duration")?number(r.get("duration"),"duration",0,86400):0;
        Map<String,Object> src=object(r.get("scripts"),"scripts");exact(src,AXES.toArray(new String[0]));if(src.isEmpty())invalid("scripts enthält keine Achsen.");
        // Every script is parsed before any field changes, so a bad script leaves the previous
        // session fully intact.
        LinkedHashMap<String,Script> parsed=new LinkedHashMap<String,Script>();for(String a:AXES) if(src.containsKey(a)) parsed.put(a,parseScript(a,object(src.get(a),"scripts."+a)));
        // A new session resets seq, so its state reports may start again from 0; playback starts
        // paused at time 0.
        sendNeutral();sessionId=nextSession;mediaPath=path;mediaDuration=duration;scripts=parsed;lastSeq=-1;playerState="paused";mediaTimeSeconds=0;playbackRate=1;stateAtMs=clock.elapsedRealtimeMs();lastStateReceivedMs=stateAtMs;lastError=null;return statusMap();}

    private Script parseScript(String axis,Map<String,Object> o){exact(o,"title","actions");requireKeys(o,"title","actions");
        String title=text(o.get("title"),"scripts."+axis+".title",1,300);List<Object> actions=array(o.get("actions"),"scripts."+axis+".actions");
        if(actions.isEmpty())invalid("Das Funscript enthält keine Aktionen.");if(actions.size()>MAX_ACTIONS)invalid("Das Funscript enthält zu viele Aktionen.");
        // Positions 0..100 are scaled to 0..1 and packed next to the timestamp as raw long bits,
        // so one list can be sorted by time. longInteger rejects fractional timestamps.
        ArrayList<long[]> points=new ArrayList<long[]>(actions.size());for(Object v:actions){Map<String,Object> m=object(v,"action");exact(m,"at","pos");long at=longInteger(m.get("at"),"action.at",0,MAX_AT_MS);double pos=number(m.get("pos"),"action.pos",0,100)/100.0;points.add(new long[]{at,Double.doubleToRawLongBits(pos)});}
        // Collections.sort is stable, so actions sharing a timestamp keep their input order.
        Collections.sort(points,new Comparator<long[]>(){public int compare(long[] a,long[] b){return a[0]<b[0]?-1:(a[0]==b[0]?0:1);}});
        // The later of two equal timestamps wins; for example (500, 90) followed by (500, 40)
        // keeps (500, 0.4). This leaves timestamps strictly increasing.
        ArrayList<long[]> unique=new ArrayList<long[]>(points.size());for(long[] p:points){if(!unique.isEmpty()&&unique.get(unique.size()-1)[0]==p[0])unique.set(unique.size()-1,p);else unique.add(p);}
        long[] at=new long[unique.size()];double[] pos=new double[unique.size()];for(int i=0;i<unique.size();i++){at[i]=unique.get(i)[0];pos[i]=Double.longBitsToDouble(unique.get(i)[1]);}return new Script(title,at,pos);}

    /**
     * path is optional here; all other fields are required.
     */
    private Map<String,Object> state(Map<String,Object> r){exact(r,"sessionId","seq","path","currentTime","duration","playbackRate","state");requireKeys(r,"sessionId","seq","currentTime","duration","playbackRate","state");
        // seq must rise strictly within a session, so duplicate or reordered reports are rejected
        // and leave the state unchanged.
        requireSession(r.get("sessionId"));long seq=longInteger(r.get("seq"),"seq",0,9_007_199_254_740_991L);if(seq<=lastSeq)invalid("seq muss für diese Sitzung monoton steigen.");
        // currentTime may run up to 5 s past duration; with duration 60, 65 passes and 65.1 fails.
        // A duration of 0 disables the check.
        double current=number(r.get("currentTime"),"currentTime",0,MAX_AT_MS/1000.0),duration=number(r.get("duration"),"duration",0,MAX_AT_MS/1000.0);if(duration>0&&current>duration+5)invalid("currentTime liegt hinter duration.");
        double rate=number(r.get("playbackRate"),"playbackRate",0.1,4.0);String newState=text(r.get("state"),"state",1,16);if(!STATES.contains(newState))invalid("state ist ungültig.");
        // While lifecycle-paused, only non-playing states are accepted.
        if(!lifecycleActive&&"playing".equals(newState))invalid("Die VR-App ist pausiert; TCode bleibt gestoppt.");
        // Anchors the time estimate at this report; any non-playing state also centres the device.
        if(r.containsKey("path"))mediaPath=text(r.get("path"),"path",1,8192);lastSeq=seq;mediaTimeSeconds=current;mediaDuration=duration;playbackRate=rate;playerState=newState;stateAtMs=clock.elapsedRealtimeMs();lastStateReceivedMs=stateAtMs;if(!"playing".equals(newState))sendNeutral();return statusMap();}

    /**
     * Keeps the device and axis settings. playbackRate is not reset here, but load resets it.
     */
    private Map<String,Object> unload(Map<String,Object> r){exact(r,"sessionId");requireKeys(r,"sessionId");requireSession(r.get("sessionId"));sendNeutral();sessionId=null;mediaPath=null;mediaDuration=0;scripts.clear();lastSeq=-1;playerState="paused";mediaTimeSeconds=0;return statusMap();}

    /**
     * sessionId is optional for axis updates, but must match the active session when given.
     */
    private Map<String,Object> updateAxes(Map<String,Object> r){exact(r,"axes","syncOffset","persist","clientId","revision","sessionId");if(r.containsKey("sessionId"))requireSession(r.get("sessionId"));
        if(r.containsKey("clientId")!=r.containsKey("revision"))invalid("clientId und revision müssen gemeinsam übergeben werden.");
        if(!r.containsKey("axes")&&!r.containsKey("syncOffset"))invalid("Keine Achseneinstellungen übergeben.");
        if(r.containsKey("persist")&&!(r.get("persist") instanceof Boolean))invalid("persist ist ungültig.");
        boolean persist=r.containsKey("persist")&&Boolean.TRUE.equals(r.get("persist"));
        String client=null;long nextRevision=axisUpdateRevision+1;
        // A stale or repeated revision changes nothing. If a client's last accepted revision was
        // 5, then revision 5 or 4 returns status with axisUpdateApplied false and
        // axisUpdateRevision 5. An accepted client revision becomes axisUpdateRevision directly;
        // without a clientId the counter just increments.
        if(r.containsKey("clientId")){client=text(r.get("clientId"),"clientId",8,128);if(!client.matches("[A-Za-z0-9._:-]+"))invalid("clientId ist ungültig.");long revision=longInteger(r.get("revision"),"revision",1,9_007_199_254_740_991L);Long prior=clientRevisions.get(client);if(prior!=null&&revision<=prior.longValue()){axisUpdateApplied=false;axisUpdateRevision=prior.longValue();return statusMap();}if(prior==null&&clientRevisions.size()>=64)invalid("Zu viele Achsen-Clients.");nextRevision=revision;}
        // Patches are applied to a copy, so a failure in any axis leaves the live settings
        // untouched.
        LinkedHashMap<String,Axis> next=copyAxes(axes);if(r.containsKey("axes")){Map<String,Object> patches=object(r.get("axes"),"axes");for(Map.Entry<String,Object> e:patches.entrySet()){Axis a=next.get(e.getKey());if(a==null)invalid("Unbekannte TCode-Achse: "+e.getKey());applyPatch(e.getKey(),a,object(e.getValue(),e.getKey()));}}
        double nextOffset=r.containsKey("syncOffset")?number(r.get("syncOffset"),"syncOffset",-5,5):syncOffset;
        // Commits only after every field has passed validation.
        axes.clear();axes.putAll(next);syncOffset=nextOffset;axisUpdateApplied=true;axisUpdateRevision=nextRevision;if(client!=null)clientRevisions.put(client,Long.valueOf(nextRevision));
        // When not playing, the device is centred under the new ranges; while playing, the next
        // tick applies them.
        if(persist){persistedAxes=copyAxes(axes);persistedSyncOffset=syncOffset;}if(!"playing".equals(playerState))sendNeutral();return statusMap();}

    private void applyPatch(String axis,Axis a,Map<String,Object> p){exact(p,"enabled","min","max","intensity","mode","source","phaseMs","invert","periodMs");if(p.isEmpty())invalid(axis+" enthält keine Einstellungen.");
        // min and max are compared after both are applied, so one patch can move both. With min 0
        // and max 20, {min:50,max:80} passes while {min:50} alone fails.
        if(p.containsKey("enabled"))a.enabled=bool(p.get("enabled"),axis+".enabled");if(p.containsKey("min"))a.min=number(p.get("min"),axis+".min",0,100);if(p.containsKey("max"))a.max=number(p.get("max"),axis+".max",0,100);if(a.min>a.max)invalid(axis+": min darf nicht größer als max sein.");
        if(p.containsKey("intensity"))a.intensity=number(p.get("intensity"),axis+".intensity",0,200);if(p.containsKey("mode")){a.mode=text(p.get("mode"),axis+".mode",1,16);if(!MODES.contains(a.mode))invalid(axis+".mode ist ungültig.");}
        // source must name one of the six axes; periodMs is at least 100, so pulse half-periods
        // are at least 50 ms.
        if(p.containsKey("source")){a.source=text(p.get("source"),axis+".source",2,2);if(!AXES.contains(a.source))invalid(axis+".source ist ungültig.");}if(p.containsKey("phaseMs"))a.phaseMs=integer(p.get("phaseMs"),axis+".phaseMs",-5000,5000);if(p.containsKey("invert"))a.invert=bool(p.get("invert"),axis+".invert");if(p.containsKey("periodMs"))a.periodMs=integer(p.get("periodMs"),axis+".periodMs",100,10000);}

    /**
     * sessionId is optional; when given it must match the active session.
     */
    private Map<String,Object> status(Map<String,Object> r){exact(r,"sessionId");if(r.containsKey("sessionId"))requireSession(r.get("sessionId"));return statusMap();}
    /**
     * Returns an empty map when inactive or without a loaded session. Time is clamped into
     * 0..duration (upper bound only when duration is positive), playerState is 0 for playing and 1
     * otherwise, and speed is 0 unless playing.
     */
    synchronized Map<String,Object> deoVrPlayerPacket(){LinkedHashMap<String,Object> packet=new LinkedHashMap<String,Object>();if(closed||!lifecycleActive||sessionId==null||mediaPath==null)return packet;boolean playing="playing".equals(playerState);double clock=Math.max(0,estimatedMediaTimeSeconds());if(mediaDuration>0)clock=Math.min(clock,mediaDuration);packet.put("path",mediaPath);packet.put("duration",mediaDuration);packet.put("currentTime",clock);packet.put("playbackSpeed",playing?playbackRate:0);packet.put("playerState",playing?0:1);return packet;}
    /**
     * Discovery runs while holding the lock, so ticks and calls wait for it. Candidates with a
     * null or disallowed address or an out-of-range port are dropped. A device is created
     * automatically only when none is configured and exactly one candidate remains; its id is
     * "auto-", the address with dots turned into dashes, "-" and the port. Failures set state
     * "error" and lastError but still return status.
     */
    private Map<String,Object> discover(Map<String,Object> r){exact(r);discoveryState="searching";try{List<TCodeDiscovery.Candidate> found=discovery.discover(device==null?null:device.address,device==null?TCodeDiscovery.DEFAULT_PORT:device.port);ArrayList<TCodeDiscovery.Candidate> safe=new ArrayList<TCodeDiscovery.Candidate>();for(TCodeDiscovery.Candidate c:found)if(c!=null&&c.address!=null&&PrivateIpv4Policy.isAllowed(c.address)&&c.port>=1&&c.port<=65535)safe.add(c);discovered=Collections.unmodifiableList(safe);discoveryState=discovered.isEmpty()?"not_found":(discovered.size()==1?"found":"multiple");if(device==null&&discovered.size()==1){TCodeDiscovery.Candidate c=discovered.get(0);device=new Device("auto-"+c.address.getHostAddress().replace('.','-')+"-"+c.port,c.name,c.address.getHostAddress(),c.address,c.port);}lastError=null;}catch(RuntimeException|IOException e){discoveryState="error";lastError="TCode-Suche: "+safeMessage(e);}return statusMap();}
    /**
     * tcodeCandidates falls back to the configured device when discovery holds nothing; seq is
     * null before the first report.
     */
    private Map<String,Object> statusMap(){LinkedHashMap<String,Object> out=new LinkedHashMap<String,Object>();out.put("ok",Boolean.TRUE);out.put("sessionId",sessionId);out.put("scripts",Integer.valueOf(scripts.size()));out.put("scriptError",lastError);out.put("tcodeConnected",Boolean.valueOf(device!=null));out.put("tcodeTarget",device==null?null:device.address.getHostAddress()+":"+device.port);out.put("tcodeDiscoveryState",discoveryState);ArrayList<Object> candidates=new ArrayList<Object>();if(!discovered.isEmpty())for(TCodeDiscovery.Candidate c:discovered)candidates.add(c.address.getHostAddress()+":"+c.port);else if(device!=null)candidates.add(device.address.getHostAddress()+":"+device.port);out.put("tcodeCandidates",candidates);out.put("axisSettings",axesJson(axes));out.put("syncOffset",Double.valueOf(syncOffset));out.put("persistedAxisSettings",axesJson(persistedAxes));out.put("persistedSyncOffset",Double.valueOf(persistedSyncOffset));out.put("axisUpdateApplied",Boolean.valueOf(axisUpdateApplied));out.put("axisUpdateRevision",Long.valueOf(axisUpdateRevision));out.put("lastTcode",lastCommand);out.put("state",playerState);out.put("lifecycleActive",Boolean.valueOf(lifecycleActive));out.put("seq",lastSeq>=0?Long.valueOf(lastSeq):null);return out;}

    private Double rawValue(String axis,Axis a,long base){long ms=base+a.phaseMs;
        // phaseMs shifts the sampling time. Sine example: period 1200 and ms 300 give
        // sin(π/2)·0.5+0.5 = 1.0. Pulse example: period 1200 gives 600 ms halves, 1.0 for 0–599
        // and 0.0 for 600–1199; floorDiv keeps negative shifted times alternating.
        if("script".equals(a.mode)){Script s=scripts.get(axis);return s==null?null:Double.valueOf(interpolate(s,ms));}if("mirror".equals(a.mode)){Script s=scripts.get(a.source);return s==null?null:Double.valueOf(interpolate(s,ms));}if("sine".equals(a.mode))return Double.valueOf((Math.sin((ms/(double)a.periodMs)*Math.PI*2)*.5+.5));if("pulse".equals(a.mode))return Double.valueOf(Math.floorDiv(ms,(long)Math.max(1,a.periodMs/2))%2==0?1.0:0.0);return null;}
    /**
     * Requires a non-empty script. The search keeps at[lo] ≤ ms < at[hi]. Example: at {0,1000},
     * pos {0.1,0.9} and ms 250 give 0.1+0.8·0.25 = 0.3; times outside the range hold the end
     * positions.
     */
    static double interpolate(Script s,long ms){if(ms<=s.at[0])return s.pos[0];int last=s.at.length-1;if(ms>=s.at[last])return s.pos[last];int lo=0,hi=last;while(lo+1<hi){int mid=(lo+hi)>>>1;if(s.at[mid]<=ms)lo=mid;else hi=mid;}long den=s.at[hi]-s.at[lo];if(den<=0)return s.pos[hi];double f=(double)(ms-s.at[lo])/den;return s.pos[lo]+((s.pos[hi]-s.pos[lo])*f);}
    /**
     * Inverts, scales the distance from centre by intensity percent, clamps, then maps into the
     * min..max percent range. R0 defaults with raw 1.0: 0.5·0.35+0.5 = 0.675, then 0.35+0.30·0.675
     * = 0.5525. A raw 0.5 always stays at the range midpoint.
     */
    private static double apply(Axis a,double raw){double v=a.invert?(1-raw):raw;v=clamp((v-.5)*(a.intensity/100)+.5,0,1);return clamp((a.min/100)+((a.max-a.min)/100)*v,0,1);}
    /**
     * Each value becomes four digits on a 0..9999 scale; 0.5525 rounds to 5524, giving
     * "R05524I20". Axes are joined by spaces and the command ends with a newline.
     */
    private static String command(Map<String,Double> values,int interval){StringBuilder out=new StringBuilder();for(Map.Entry<String,Double> e:values.entrySet()){if(out.length()>0)out.append(' ');int pos=(int)Math.round(clamp(e.getValue().doubleValue(),0,1)*9999);out.append(e.getKey()).append(String.format(Locale.ROOT,"%04dI%d",Integer.valueOf(pos),Integer.valueOf(interval)));}return out.append('\n').toString();}
    /**
     * Does nothing without a device; if no axis is enabled, L0 is still sent at its midpoint.
     */
    private void sendNeutral(){if(device==null)return;LinkedHashMap<String,Double> values=new LinkedHashMap<String,Double>();for(String axis:AXES){Axis a=axes.get(axis);if(a.enabled)values.put(axis,Double.valueOf(apply(a,.5)));}if(values.isEmpty())values.put("L0",Double.valueOf(.5));send(command(values,SAFE_NEUTRAL_INTERVAL_MS));}
    /**
     * The device is read once into a local and its address is checked again. Send failures are
     * recorded rather than thrown, so handlers still return status, and lastCommand is kept
     * without the trailing newline.
     */
    private void send(String command){Device d=device;if(d==null)return;if(!PrivateIpv4Policy.isAllowed(d.address)){lastError="Nicht-private UDP-Adresse blockiert.";return;}try{sink.send(command.getBytes(StandardCharsets.US_ASCII),d.address,d.port);lastCommand=command.trim();lastError=null;}catch(IOException e){lastError="TCode UDP: "+safeMessage(e);}}
    /**
     * Time advances only while playing. Example: 10 s plus 500 ms elapsed at rate 2 gives 11.0 s;
     * Math.max keeps a backwards clock from reducing it.
     */
    private double estimatedMediaTimeSeconds(){if(!"playing".equals(playerState))return mediaTimeSeconds;long elapsed=Math.max(0,clock.elapsedRealtimeMs()-stateAtMs);return mediaTimeSeconds+elapsed/1000.0*playbackRate;}
    private void requireSession(Object raw){String s=session(raw);if(sessionId==null||!sessionId.equals(s))invalid("Diese TCode-Wiedergabesitzung ist nicht aktiv.");}
    private static String session(Object raw){String s=text(raw,"sessionId",1,128);if(!s.matches("[A-Za-z0-9._:-]+"))invalid("sessionId ist ungültig.");return s;}
    /**
     * A second close returns at once. Centring happens before closed is set and before the sink
     * closes, so the final command can still go out.
     */
    @Override public synchronized void close() throws IOException{if(closed)return;sendNeutral();closed=true;if(scheduler!=null)scheduler.shutdownNow();sink.close();}

    /**
     * requestedHost keeps the host text as given; address is the resolved address that packets are
     * sent to.
     */
    private static final class Device{final String id,name,requestedHost;final Inet4Address address;final int port;Device(String id,String name,String host,Inet4Address address,int port){this.id=id;this.name=name;requestedHost=host;this.address=address;this.port=port;}}
    /**
     * Mutable per-axis settings; copy gives updateAxes a scratch instance, so live settings change
     * only on commit.
     */
    private static final class Axis{boolean enabled,invert;double min,max,intensity;String mode,source;int phaseMs,periodMs;Axis copy(){Axis a=new Axis();a.enabled=enabled;a.min=min;a.max=max;a.intensity=intensity;a.mode=mode;a.source=source;a.phaseMs=phaseMs;a.invert=invert;a.periodMs=periodMs;return a;}Map<String,Object> json(){LinkedHashMap<String,Object> out=new LinkedHashMap<String,Object>();out.put("enabled",Boolean.valueOf(enabled));out.put("min",Double.valueOf(min));out.put("max",Double.valueOf(max));out.put("intensity",Double.valueOf(intensity));out.put("mode",mode);out.put("source",source);out.put("phaseMs",Integer.valueOf(phaseMs));out.put("invert",Boolean.valueOf(invert));out.put("periodMs",Integer.valueOf(periodMs));return out;}}
    /**
     * at rises strictly and matches pos in length; pos values lie in 0..1.
     */
    private static final class Script{final String title;final long[] at;final double[] pos;Script(String t,long[] a,double[] p){title=t;at=a;pos=p;}}
    /**
     * Only L0 and R0 start enabled; R0 mirrors L0 at 35% intensity within a 35–65 range, and the
     * other axes use their own scripts over the full range.
     */
    private static LinkedHashMap<String,Axis> defaultAxes(){LinkedHashMap<String,Axis> m=new LinkedHashMap<String,Axis>();for(String axis:AXES){Axis a=new Axis();a.enabled="L0".equals(axis)||"R0".equals(axis);a.min=axis.equals("R0")?35:0;a.max=axis.equals("R0")?65:100;a.intensity=axis.equals("R0")?35:100;a.mode=axis.equals("R0")?"mirror":"script";a.source="L0";a.phaseMs=0;a.invert=false;a.periodMs=1200;m.put(axis,a);}return m;}
    /**
     * src must contain every name in AXES, or the lookup fails with a NullPointerException.
     */
    private static LinkedHashMap<String,Axis> copyAxes(Map<String,Axis> src){LinkedHashMap<String,Axis> m=new LinkedHashMap<String,Axis>();for(String axis:AXES)m.put(axis,src.get(axis).copy());return m;}
    private static Map<String,Object> axesJson(Map<String,Axis> src){LinkedHashMap<String,Object> out=new LinkedHashMap<String,Object>();for(String axis:AXES)out.put(axis,src.get(axis).json());return out;}
    private static Set<String> set(String...values){return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(values)));}
    /**
     * exact rejects unknown keys and requireKeys rejects missing ones, so most handlers call both.
     * text rejects surrounding whitespace and control characters. longInteger rejects fractions by
     * comparing the double with its long value: 2.5 becomes 2 and fails. integer's cast cannot
     * overflow because its bounds are ints.
     */
    private static void exact(Map<String,Object> m,String...keys){Set<String> allowed=new HashSet<String>(Arrays.asList(keys));for(String k:m.keySet())if(!allowed.contains(k))invalid("Unbekanntes Feld: "+k);}private static void requireKeys(Map<String,Object> m,String...keys){for(String k:keys)if(!m.containsKey(k))invalid("Fehlendes Feld: "+k);}private static Map<String,Object> object(Object o,String n){if(!(o instanceof Map))invalid(n+" ist ungültig.");@SuppressWarnings("unchecked")Map<String,Object>m=(Map<String,Object>)o;return m;}private static List<Object> array(Object o,String n){if(!(o instanceof List))invalid(n+" ist ungültig.");@SuppressWarnings("unchecked")List<Object>v=(List<Object>)o;return v;}private static String text(Object o,String n,int min,int max){if(!(o instanceof String))invalid(n+" ist ungültig.");String s=(String)o;if(s.length()<min||s.length()>max||!s.equals(s.trim()))invalid(n+" ist ungültig.");for(int i=0;i<s.length();i++){char c=s.charAt(i);if(c<32||c==127)invalid(n+" ist ungültig.");}return s;}private static boolean bool(Object o,String n){if(!(o instanceof Boolean))invalid(n+" ist ungültig.");return ((Boolean)o).booleanValue();}private static double number(Object o,String n,double min,double max){if(!(o instanceof Number))invalid(n+" ist ungültig.");double v=((Number)o).doubleValue();if(Double.isNaN(v)||Double.isInfinite(v)||v<min||v>max)invalid(n+" ist ungültig.");return v;}private static int integer(Object o,String n,int min,int max){long v=longInteger(o,n,min,max);return (int)v;}private static long longInteger(Object o,String n,long min,long max){double v=number(o,n,min,max);long l=((Number)o).longValue();if(v!=l)invalid(n+" ist ungültig.");return l;}private static double clamp(double v,double min,double max){return Math.max(min,Math.min(max,v));}private static String safeMessage(Throwable t){String m=t.getMessage();return m==null?t.getClass().getSimpleName():m.replace('\r',' ').replace('\n',' ');}private static void invalid(String m){throw new IllegalArgumentException(m);}
}
