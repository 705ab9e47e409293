/*
 * Records this app's logcat output in the background, saves uncaught Java crashes, decides whether
 * a previous Vulkan run should fall back to OpenGL ES, and packs diagnostic files into a zip
 * report. initialize installs the crash handler once per process and starts a logcat child that
 * writes rotating files into files/diagnostics. The static recording process is shared by start,
 * stop and recording, and each of them replaces or clears it. prepareGpuFallback reads the
 * render-attempt properties, recent game-startup logs and native-crash exit records, and writes
 * two marker files once a failure is confirmed. collect snapshots logcat, writes device and memory
 * text, copies bounded state files, logs and exit traces into a zip, and keeps the three newest
 * reports.
 */
package org.obdania.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Bounded field diagnostics. Startup recording is on by default.
 * All files are kept in app-private storage. */
final class Diagnostics {
    /**
     * recording holds the only logcat child this class tracks; initialized makes sure the default
     * crash handler is wrapped just once, so crashes are not written twice.
     */
    private static Process recording; private static boolean initialized;
    private static List<String> logcat(String... options) {
        List<String> cmd=new ArrayList<>(); cmd.add("/system/bin/logcat");
        // On API 30 and later the --uid filter is appended after the caller's options, so logcat
        // returns only entries from this app's uid.
        Collections.addAll(cmd,options); if(Build.VERSION.SDK_INT>=30) cmd.add("--uid="+android.os.Process.myUid());
        return cmd; }
    /**
     * Called on every access, so the directory is recreated if it was removed; an existing
     * directory is left as it is.
     */
    static File directory(Context c){ File d=new File(c.getFilesDir(),"diagnostics"); d.mkdirs(); return d; }
    /**
     * A missing preference reads as true, so recording runs until the user turns it off.
     */
    static boolean enabled(Context c){ return c.getSharedPreferences("diagnostics",Context.MODE_PRIVATE)
        .getBoolean("startup_recording", true); }
    /**
     * Stores the flag and always kills the current recorder first; turning recording on then
     * starts a fresh recorder under the fixed label "launcher", whatever label started the old
     * one.
     */
    static void recording(Context c,boolean on){ c.getSharedPreferences("diagnostics",Context.MODE_PRIVATE)
        .edit().putBoolean("startup_recording",on).apply(); if(recording!=null){recording.destroy();recording=null;} if(on)start(c,"launcher"); }
    static synchronized void initialize(Context context,String label){
        // Later calls skip the handler setup and only restart recording when it is enabled; start
        // returns at once if a recorder is still alive.
        if(initialized){ if(enabled(context))start(context,label); return; } initialized=true;
        // The handler keeps the application context rather than the caller's, and keeps the
        // previous handler so it can pass the crash on to it.
        Context app=context.getApplicationContext(); Thread.UncaughtExceptionHandler prior=Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread,err)->{
            // The crash file takes its name from the label of the first initialize call and is
            // overwritten by each crash; write errors are swallowed so the handler chain still
            // runs.
            try(PrintWriter out=new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(directory(app),label+"-java-crash.log")),StandardCharsets.UTF_8))){
                out.println(new java.util.Date()+" thread="+thread.getName()); err.printStackTrace(out);
            } catch(Exception ignored){}
            // With no earlier handler the process is killed, and System.exit(10) follows in case
            // the kill has not yet taken effect.
            if(prior!=null) prior.uncaughtException(thread,err); else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
        });
        if(enabled(context)) start(context,label);
        android.util.Log.i("PostalStartup",label+" APK="+appVersion(context)+" model="+Build.MANUFACTURER+" "+Build.MODEL+" Android="+Build.VERSION.RELEASE);
    }
    private static String appVersion(Context c){ try{return c.getPackageManager().getPackageInfo(c.getPackageName(),0).versionName;}catch(Exception e){return"unknown";}}
    private static void start(Context c,String label){
        if(recording!=null&&recording.isAlive())return;
        try{
            // Reads the main, system and crash buffers into label.log, rotating at 512 KiB (-r)
            // and keeping 2 older files (-n), so at most about 1.5 MiB per label; the recorder's
            // own output goes to label-recorder.log.
            recording=new ProcessBuilder(logcat("-b","main","-b","system","-b","crash","-v","threadtime",
                    "-f",new File(directory(c),label+".log").getAbsolutePath(),
                    "-r","512","-n","2"))
                .redirectErrorStream(true).redirectOutput(new File(directory(c),label+"-recorder.log")).start();}
        catch(IOException e){android.util.Log.w("PostalStartup","Cannot start recording",e);}
    }
    static synchronized void stop(){if(recording!=null){recording.destroy();recording=null;}}

    static void prepareGpuFallback(Context context){
        // getHistoricalProcessExitReasons needs API 30, so older devices never get a fallback
        // marker.
        if(Build.VERSION.SDK_INT<30)return;
        try{
            Properties attempt=new Properties();
            // A missing attempt file throws FileNotFoundException, which the outer catch logs at
            // info level.
            try(InputStream in=new FileInputStream(new File(context.getFilesDir(),"android-render-attempt.txt"))){
                attempt.load(in);
            }
            // Missing keys default to "0", so an attempt without a pid stops at the next check; a
            // non-numeric value throws and is caught below.
            int pid=Integer.parseInt(attempt.getProperty("pid","0"));
            long started=Long.parseLong(attempt.getProperty("started","0"));
            if(!"Vulkan".equals(attempt.getProperty("backend"))||pid<=0)return;
            // Only logs modified since the recorded attempt started are read,
            // each one up to 2 MiB.
            StringBuilder gameLog=new StringBuilder();
            // Base file plus the two rotations that logcat -n 2 keeps for a recorder labelled
            // game-startup.
            String[] names={"game-startup.log","game-startup.log.1","game-startup.log.2"};
            for(String name:names){
                File file=new File(directory(context),name);
                if(!file.isFile()||file.lastModified()<started)continue;
                // The budget counts characters, not bytes, and is checked before each line, so a
                // line read with 1 left is still appended whole.
                int budget=2*1024*1024;
                try(java.io.BufferedReader reader=new java.io.BufferedReader(new java.io.InputStreamReader(new FileInputStream(file),StandardCharsets.UTF_8))){
                    String line;while(budget>0&&(line=reader.readLine())!=null){gameLog.append(line).append('\n');budget-=line.length()+1;}
                }
            }
            // The scheduler-stall check runs first; when it succeeds, the exit records are never
            // queried.
            if(GpuFallback.schedulerStall("Vulkan",pid,gameLog.toString())){
                // Both marker files are overwritten rather than appended to.
                try(FileOutputStream marker=new FileOutputStream(new File(context.getFilesDir(),"android-vulkan-fallback.txt"))){
                    marker.write("confirmed\n".getBytes(StandardCharsets.UTF_8));
                }
                try(FileOutputStream reason=new FileOutputStream(new File(context.getFilesDir(),"android-vulkan-fallback-reason.txt"))){
                    reason.write(("Repeated Mali CMAR scheduler failures in previous Vulkan process: pid="+
                            pid+"\n").getBytes(StandardCharsets.UTF_8));
                }
                android.util.Log.w("PostalStartup","Confirmed Mali CMAR scheduler stall; next engine launch uses OpenGL ES");
                return;
            }
            ActivityManager activityManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks only for exit records of the recorded pid, at most 4 of them.
            List<android.app.ApplicationExitInfo> exits=activityManager.getHistoricalProcessExitReasons(
                    context.getPackageName(),pid,4);
            for(android.app.ApplicationExitInfo exit:exits){
                // Only native crashes that happened after the attempt started can count as
                // evidence.
                if(exit.getReason()!=android.app.ApplicationExitInfo.REASON_CRASH_NATIVE||
                    exit.getTimestamp()<started)continue;
                String backtrace="";
                try(InputStream trace=exit.getTraceInputStream()){
                    if(trace!=null){
                        // Only the first 2 MiB of the native trace are read.
                        java.io.ByteArrayOutputStream bounded=new java.io.ByteArrayOutputStream();
                        byte[] chunk=new byte[8192]; int remaining=2*1024*1024,read;
                        // Math.min keeps each read within the cap: after 256 full 8192-byte chunks
                        // remaining is 0 and the loop ends at exactly 2 MiB.
                        while(remaining>0&&(read=trace.read(chunk,0,Math.min(chunk.length,remaining)))!=-1){
                            bounded.write(chunk,0,read);remaining-=read;
                        }
                        backtrace=GpuFallback.backtrace(bounded.toByteArray(),pid);
                    }
                }
                // A record the check rejects moves on to the next one; the first accepted record
                // writes the markers and returns.
                if(!GpuFallback.driverCrash(attempt.getProperty("backend"),pid,started,exit.getPid(),
                        exit.getTimestamp(),exit.getReason(),backtrace))continue;
                try(FileOutputStream marker=new FileOutputStream(new File(context.getFilesDir(),"android-vulkan-fallback.txt"))){
                    marker.write("confirmed\n".getBytes(StandardCharsets.UTF_8));
                }
                try(FileOutputStream reason=new FileOutputStream(new File(context.getFilesDir(),"android-vulkan-fallback-reason.txt"))){
                    reason.write(("Native Vulkan driver crash: pid="+pid+" time="+exit.getTimestamp()+"\n"+
                            backtrace).getBytes(StandardCharsets.UTF_8));
                }
                android.util.Log.w("PostalStartup","Confirmed Vulkan driver crash; next engine launch uses OpenGL ES");
                return;
            }
        }catch(Exception e){
            // Any failure, such as a missing file, a parse error or a system-service exception,
            // leaves the markers untouched.
            android.util.Log.i("PostalStartup","Vulkan crash fallback evidence unavailable: "+e);
        }
    }

    private static void text(ZipOutputStream zip,String name,String body)throws IOException{
        zip.putNextEntry(new ZipEntry(name)); zip.write(body.getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
    }
    /**
     * Copies at most limit bytes and cuts off silently; the caller owns the stream and closes it.
     */
    private static void stream(ZipOutputStream zip,String name,InputStream in,int limit)throws IOException{
        zip.putNextEntry(new ZipEntry(name)); byte[] b=new byte[32768]; int left=limit,n;
        while(left>0&&(n=in.read(b,0,Math.min(b.length,left)))!=-1){zip.write(b,0,n);left-=n;}
        zip.closeEntry();
    }
    private static void files(ZipOutputStream zip,File directory,String prefix,int maxFiles)throws IOException{
        // Matches plain .log files and numbered rotations such as x.log.1, so snapshot.tmp is
        // never picked up.
        File[] files=directory.listFiles(f->f.isFile()&&(f.getName().endsWith(".log")||
            f.getName().matches(".*\\.log\\.[0-9]+")));
        // listFiles returns null when the directory is missing or unreadable; the sort puts the
        // newest first, so maxFiles keeps the most recent.
        if(files==null)return; Arrays.sort(files,(a,b)->Long.compare(b.lastModified(),a.lastModified()));
        for(int i=0;i<Math.min(maxFiles,files.length);i++){
            File f=files[i];
            // One unreadable log becomes an .error.txt entry instead of aborting the whole report.
            try(InputStream in=new FileInputStream(f)){stream(zip,prefix+f.getName(),in,2*1024*1024);}
            catch(IOException e){text(zip,prefix+f.getName()+".error.txt",e.toString());}
        }
    }
    static File collect(Context c) throws IOException {
        File out=new File(c.getCacheDir(),"diagnostic-reports"); if(!out.isDirectory()&&!out.mkdirs())throw new IOException(Language.t("Не удалось создать папку отчёта"));
        // The millisecond timestamp name matches the cleanup pattern used below.
        File report=new File(out,"report-"+System.currentTimeMillis()+".zip");
        File snapshot=new File(directory(c),"snapshot.tmp");
        String status;
        try{
            // -d dumps the buffers and exits; -t 3000 limits the dump to the last 3000 lines.
            Process p=new ProcessBuilder(logcat("-d","-b","main","-b","system","-b","crash","-t","3000","-v","threadtime"))
                .redirectErrorStream(true).redirectOutput(snapshot).start();
            // After a 5-second timeout the process is force-killed, and whatever it wrote to the
            // snapshot is still zipped.
            if(!p.waitFor(5,TimeUnit.SECONDS)){p.destroyForcibly();status="logcat timed out";}
            else status="logcat exit="+p.exitValue();
        }catch(Exception e){status=e.toString();}
        // An IOException deletes the partial zip before rethrowing; the finally block removes the
        // snapshot on both success and failure.
        try(ZipOutputStream zip=new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(report)))){
            text(zip,"device.txt","POSTAL 2 Android launcher report\n"+"Date: "+new java.util.Date()+"\n"+
                "APK: "+appVersion(c)+"\n"+
                "Manufacturer: "+Build.MANUFACTURER+"\nModel: "+Build.MODEL+"\nDevice: "+Build.DEVICE+"\n"+
                "Hardware: "+Build.HARDWARE+"\nSoC: "+(Build.VERSION.SDK_INT>=31?Build.SOC_MANUFACTURER+" "+Build.SOC_MODEL:"n/a")+"\n"+
                "Android: "+Build.VERSION.RELEASE+" API "+Build.VERSION.SDK_INT+"\n"+
                "ABIs: "+Arrays.toString(Build.SUPPORTED_ABIS)+"\n"+
                "Fingerprint: "+Build.FINGERPRINT+"\nStartup recording: "+enabled(c)+"\n"+status+
                "\n\nOnly this app's logs and process exits are requested. Each log/trace is capped at 2 MiB.\nNo saves or original game data included.\n");
            // MemoryInfo describes the whole device, while Runtime values cover only the Java heap
            // of this reporting process.
            ActivityManager.MemoryInfo memory=new ActivityManager.MemoryInfo();
            ((ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
            Runtime runtime=Runtime.getRuntime();
            text(zip,"memory.txt","totalBytes="+memory.totalMem+" availableBytes="+memory.availMem+
                " lowMemory="+memory.lowMemory+" thresholdBytes="+memory.threshold+
                "\nreport_process_pid="+android.os.Process.myPid()+
                "\nreport_process_java_maxMemory="+runtime.maxMemory()+
                "\nreport_process_java_totalMemory="+runtime.totalMemory()+
                "\nreport_process_java_freeMemory="+runtime.freeMemory()+
                "\nJava heap limits do not cap native Rust/Vulkan memory; see memory/android-game-memory.txt for game-process samples.\n");
            // Optional files, each capped at 64 KiB; missing ones are skipped with no entry.
            for(String name:new String[]{"android-game-memory.txt","android-memory-policy.txt","android-memory-events.txt"}){
                File source=new File(c.getFilesDir(),name);
                if(source.isFile())try(InputStream in=new FileInputStream(source)){stream(zip,"memory/"+name,in,64*1024);}
            }
            if(snapshot.isFile())try(InputStream in=new FileInputStream(snapshot)){stream(zip,"logcat-app.txt",in,2*1024*1024);}
            File mobileConfig=new File(c.getFilesDir(),"android-mobile.cfg");
            if(mobileConfig.isFile())try(InputStream in=new FileInputStream(mobileConfig)){stream(zip,"android-mobile.cfg",in,64*1024);}
            String[] gpuFiles={"android-gpu-profile.txt","android-npc-shader-status.txt",
                "android-render-attempt.txt","android-vulkan-fallback.txt",
                "android-vulkan-fallback-reason.txt","android-runtime-status.txt",
                "android-effects-status.txt","android-gpu-pass-times.txt","android-rust-panic.txt",
                "android-render-stats.txt","android-cpu-profile.txt","android-cpu-state.txt",
                "android-presentation-state.txt","android-surface-config.txt","android-surface-timing.txt",
                "android-game-language.cfg","android-language-status.txt"};
            for(String name:gpuFiles){
                File source=new File(c.getFilesDir(),name);
                if(source.isFile())try(InputStream in=new FileInputStream(source)){stream(zip,"gpu/"+name,in,64*1024);}
            }
            // Up to 10 newest recorder logs plus 6 newest engine logs; getExternalFilesDir returns
            // null when external storage is unavailable.
            files(zip,directory(c),"startup/",10);
            File engine=c.getExternalFilesDir(null); if(engine!=null)files(zip,new File(engine,"logs"),"engine/",6);
            if(Build.VERSION.SDK_INT>=30)exits(c,zip);
            else text(zip,"process-exits.txt","Android 11+ is required for historical process exits and native crash traces.");
        }catch(IOException e){report.delete();throw e;}
        finally{snapshot.delete();}
        File[] old=out.listFiles(f->f.getName().matches("report-[0-9]+\\.zip"));
        // Keeps the three newest reports, which normally includes the one just written, and
        // deletes the rest.
        if(old!=null){Arrays.sort(old,(a,b)->Long.compare(b.lastModified(),a.lastModified()));for(int i=3;i<old.length;i++)old[i].delete();}
        return report;
    }
    private static void exits(Context c,ZipOutputStream zip)throws IOException{
        try{
            ActivityManager manager=(ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
            // Pid 0 asks for exits of any process in this package, at most 8 records.
            List<android.app.ApplicationExitInfo> values=manager.getHistoricalProcessExitReasons(c.getPackageName(),0,8);
            StringBuilder text=new StringBuilder();int index=0;
            for(android.app.ApplicationExitInfo value:values){
                text.append("# ").append(index).append(" process=").append(value.getProcessName())
                    .append(" pid=").append(value.getPid()).append(" time=").append(new java.util.Date(value.getTimestamp()))
                    .append(" reason=").append(value.getReason()).append(" status=").append(value.getStatus())
                    .append(" description=").append(value.getDescription())
                    .append(" pssKiB=").append(value.getPss()).append(" rssKiB=").append(value.getRss()).append('\n');
                // Each trace is capped at 2 MiB; a failure is noted in the text and the loop moves
                // on to the next record.
                try(InputStream in=value.getTraceInputStream()){if(in!=null)stream(zip,"exit-traces/exit-"+index+".trace",in,2*1024*1024);}
                catch(Exception e){text.append("Trace unavailable: ").append(e).append('\n');}
                index++;
            }
            // An empty history still produces process-exits.txt, so the entry is always present.
            text(zip,"process-exits.txt",text.length()==0?"No process exit history available.":text.toString());
        }catch(RuntimeException e){text(zip,"process-exits.txt","Exit history unavailable: "+e);}
    }
}
