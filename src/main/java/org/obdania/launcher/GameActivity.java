/*
 * Hosts the native game library and passes platform events to it: controller connection, buttons
 * and axes, resume state, and two overlays that the native side switches through a polled bit
 * mask. onCreate prepares defaults, language and diagnostics, lets the superclass start, loads the
 * library, and only then sets ready, which gates every native call. A 200 ms main-thread poll
 * reads flag files in the files directory to open the donation page or hand control back to the
 * launcher, and shows or hides the credit popup and the notice dialog. onPause and onDestroy undo
 * what onResume and onCreate set up.
 */
package org.obdania.launcher;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public final class GameActivity extends NativeActivity implements InputManager.InputDeviceListener {
    /**
     * creditPopup is built once in installPortCredit and afterwards only shown or dismissed;
     * portNotice stays non-null while the notice dialog is up, which keeps the poll from building
     * a second one.
     */
    private PopupWindow creditPopup; private AlertDialog portNotice;
    /**
     * Bound to the main looper, so portPoll runs on the UI thread and may touch windows and
     * dialogs.
     */
    private final Handler portHandler = new Handler(Looper.getMainLooper());
    private final Runnable portPoll = new Runnable() {
        @Override public void run() {
            // Once ready is false the tick returns without re-posting, which ends the loop for
            // good.
            if(!ready) return; File donate=new File(getFilesDir(),"android-donate-request.txt");
            // Deleting the request file consumes it, so one request opens the page once; while
            // paused the file is left in place and handled on a tick after resume.
            if(resumed && donate.isFile() && donate.delete()) DonateButton.open(GameActivity.this);
            if(new File(getFilesDir(), "android-quit-thanks.txt").isFile()) {
                // Clearing ready first makes this the last tick and turns later input callbacks
                // and native calls into no-ops.
                ready = false;
                Thread exit = new Thread(() -> {
                    try { Thread.sleep(250); } catch(InterruptedException e) { }
                    // After a 250 ms pause, letting the launcher start below go ahead first, the
                    // process ends itself, but only when its name is the package name plus
                    // ":game".
                    if(Application.getProcessName().equals(getPackageName()+":game"))
                        android.os.Process.killProcess(android.os.Process.myPid());
                }, "PostalExitHandoff");
                exit.setDaemon(true);
                exit.start();
                Intent launcher = new Intent(GameActivity.this, LauncherActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing launcher instance rather than
                // stacking a new one on top of it.
                launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launcher);
                return;
            }
            MemoryDiagnostics.snapshot(GameActivity.this, false, "periodic");
            // Bit 0 of the mask asks for the credit popup and bit 1 for the notice; for example, 3
            // shows both and 2 only the notice.
            int flags=nativePortUi();
            // The popup is shown only while resumed and not finishing; any tick with the bit clear
            // or the screen paused dismisses it, so it tracks the native flag within about 200 ms.
            if(resumed && (flags&1)!=0 && !isFinishing()) {
                if(!creditPopup.isShowing()) creditPopup.showAtLocation(getWindow().getDecorView(),
                        android.view.Gravity.RIGHT|android.view.Gravity.BOTTOM, dp(24), dp(40));
            } else creditPopup.dismiss();
            // The null check allows one dialog at a time. It can't be cancelled, so only the
            // button closes it; that reports acceptance to native code and clears the field, and a
            // new dialog appears if bit 1 is still set.
            if(resumed && (flags&2)!=0 && portNotice==null && !isFinishing()) {
                portNotice=new AlertDialog.Builder(GameActivity.this)
                        .setTitle(Language.t("Помогите улучшить порт"))
                        .setMessage(Language.t("При вылетах, зависаниях и других ошибках отправляйте логи в Telegram: @exampledev.\n\n"
                                +"В настройках игры откройте «ЛОГИ», включите запись и повторите ошибку. Затем сохраните отчёт. По возможности укажите модель телефона и что произошло."))
                        .setPositiveButton(Language.t("Понятно, начать игру"), (dialog,which)->{
                            nativePortNoticeAccepted(); portNotice=null;
                        }).setCancelable(false).create();
                portNotice.show();
            }
            // Re-posts itself every 200 ms; only the early returns above stop the loop.
            portHandler.postDelayed(this, 200);
        }
    };
    /**
     * Converts dp to pixels, rounding to nearest: 24 dp at density 2.75 gives 66, plus 0.5 is
     * 66.5, truncated to 66.
     */
    private AchievementSound achievementSound; private int dp(int p){return(int)(p*getResources().getDisplayMetrics().density+.5f);}
    private void openTelegram(){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://t.me/exampledev")));}
        catch(ActivityNotFoundException e){Toast.makeText(this,Language.t("Не найдено приложение для открытия ссылки"),Toast.LENGTH_LONG).show();}}
    /**
     * Builds the icon-and-caption box used as the credit popup, then starts the poll; it runs at
     * the end of onCreate, after ready is set, so the first tick may call native code.
     */
    private void installPortCredit() {
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(android.view.Gravity.CENTER); box.setPadding(dp(8), dp(6), dp(8), dp(6));
        box.setBackgroundColor(0xb0201712);
        ImageView icon=new ImageView(this);
        int id=getResources().getIdentifier("telegram_icon","drawable",getPackageName());
        icon.setImageResource(id); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        box.addView(icon,new LinearLayout.LayoutParams(dp(48),dp(48)));
        TextView title=new TextView(this); title.setText("Port by Example Dev");
        title.setTextColor(0xfff0dec0); title.setTextSize(12); title.setGravity(android.view.Gravity.CENTER);
        box.addView(title,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        box.setContentDescription(Language.t("Port by Example Dev. Открыть Telegram")); box.setOnClickListener(v->openTelegram());
        // The false argument makes the popup non-focusable, so showing it does not pull input away
        // from the game window.
        creditPopup=new PopupWindow(box,dp(116),dp(80),false); creditPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        creditPopup.setOutsideTouchable(false); creditPopup.setElevation(dp(4)); portHandler.post(portPoll);
    }

    private InputManager inputs;
    private boolean ready, resumed;
    /**
     * Ids of devices that passed ControllerDevices.accepted; key and motion routing checks this
     * set instead of re-testing each event.
     */
    private final Set<Integer> acceptedControllers = new HashSet<>();

    /**
     * Events with no device are never treated as coming from a controller.
     */
    private boolean controller(InputDevice device) {
        return device != null && acceptedControllers.contains(device.getId());
    }

    @Override public void onCreate(Bundle s) {
        // A failure here is only logged and startup continues.
        try { MobileDefaults.initialize(getFilesDir()); }
        catch(IOException e) { Log.e("PostalDefaults", "Cannot initialize renderer defaults", e); }
        try {
            File data = new File(getFilesDir(), "Postal2");
            File languageFile = new File(getFilesDir(), "android-language.txt");
            // The language comes from a trimmed UTF-8 text file and defaults to "ru" when the file
            // is absent; a read failure skips GameLanguages.configure and only logs.
            String language = languageFile.isFile()
                    ? new String(Files.readAllBytes(languageFile.toPath()), StandardCharsets.UTF_8).trim()
                    : "ru";
            GameLanguages.configure(getFilesDir(), data, language);
        } catch(IOException e) { Log.e("PostalLanguage", "Selected language unavailable", e); }
        Language.load(this);
        MemoryDiagnostics.snapshot(this, true, "before-native-start");
        Diagnostics.initialize(this, "game-startup");
        achievementSound=new AchievementSound(this);
        // ready turns true only after the library is loaded, so listener callbacks and dispatch
        // overrides never reach native methods before they are linked.
        super.onCreate(s); System.loadLibrary("postal2_android"); ready=true;
        inputs=(InputManager)getSystemService(INPUT_SERVICE);
        inputs.registerInputDeviceListener(this,null);
        // Devices already connected before registration go through the same path, so native code
        // learns of them at start.
        for(int id:InputDevice.getDeviceIds()) onInputDeviceAdded(id);
        installPortCredit();
    }
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        MemoryDiagnostics.snapshot(this, true, "onTrimMemory-" + level);
    }
    @Override public void onInputDeviceAdded(int id){
        if(!ready)return;InputDevice d=InputDevice.getDevice(id);
        // Rejected devices are still reported to native code as not ok, so a device that stops
        // qualifying after a change is dropped there as well.
        if(ControllerDevices.accepted(d)){acceptedControllers.add(id);nativePadDevice(id,true);
            Log.i("PostalGamepad","Accepted controller: "+d.getName()+" id="+id);
        } else {
            acceptedControllers.remove(id);nativePadDevice(id,false);
            if(d!=null)Log.i("PostalGamepad","Ignored non-controller: "+d.getName()+" id="+id);
        }}
    /**
     * A change is handled as removal followed by re-evaluation, so native state is reset before
     * the device is judged again.
     */
    @Override public void onInputDeviceChanged(int id){if(ready){nativePadDevice(id,false);onInputDeviceAdded(id);}}
    /**
     * The set is updated even when not ready, so stale ids never remain.
     */
    @Override public void onInputDeviceRemoved(int id){acceptedControllers.remove(id);if(ready)nativePadDevice(id,false);}
    /**
     * Only BUTTON_A through BUTTON_MODE and the four D-pad keys from accepted controllers are
     * captured; they are consumed even for actions other than DOWN and UP, which are not
     * forwarded. All other keys take the default path.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){if(ready&&controller(e.getDevice())){int k=e.getKeyCode();if((k>=KeyEvent.KEYCODE_BUTTON_A&&k<=KeyEvent.KEYCODE_BUTTON_MODE)||(k>=KeyEvent.KEYCODE_DPAD_UP&&k<=KeyEvent.KEYCODE_DPAD_RIGHT)){if(e.getAction()==KeyEvent.ACTION_DOWN||e.getAction()==KeyEvent.ACTION_UP)nativePadButton(e.getDeviceId(),k,e.getAction()==KeyEvent.ACTION_DOWN);return true;}}return super.dispatchKeyEvent(e);}        @Override public boolean dispatchGenericMotionEvent(MotionEvent e){
        // The right stick is read from Z/RZ, or from RX/RY when the device reports no Z range.
        // Each trigger takes the larger of its trigger axis and BRAKE or GAS, so a pad reporting
        // only GAS still drives rt.
        if(ready&&controller(e.getDevice())&&e.isFromSource(InputDevice.SOURCE_JOYSTICK)&&e.getActionMasked()==MotionEvent.ACTION_MOVE){float rx=e.getAxisValue(MotionEvent.AXIS_Z),ry=e.getAxisValue(MotionEvent.AXIS_RZ);if(e.getDevice().getMotionRange(MotionEvent.AXIS_Z)==null){rx=e.getAxisValue(MotionEvent.AXIS_RX);ry=e.getAxisValue(MotionEvent.AXIS_RY);}nativePadAxes(e.getDeviceId(),e.getAxisValue(MotionEvent.AXIS_X),e.getAxisValue(MotionEvent.AXIS_Y),rx,ry,Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),e.getAxisValue(MotionEvent.AXIS_BRAKE)),Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),e.getAxisValue(MotionEvent.AXIS_GAS)),e.getAxisValue(MotionEvent.AXIS_HAT_X),e.getAxisValue(MotionEvent.AXIS_HAT_Y));return true;}
        return super.dispatchGenericMotionEvent(e);}
    @Override public void onResume(){super.onResume();resumed=true;if(achievementSound!=null)achievementSound.setActive(true);if(ready)nativeResumed(true);}
    /**
     * Pausing also clears native pad state and dismisses the popup, which the poll re-shows only
     * after resume.
     */
    @Override public void onPause(){resumed=false;if(achievementSound!=null)achievementSound.setActive(false);if(creditPopup!=null)creditPopup.dismiss();if(ready){nativeResumed(false);nativePadReset();}super.onPause();}
    /**
     * The poll is removed first so no tick runs against released objects, and ready is cleared
     * before the superclass teardown.
     */
    @Override public void onDestroy(){portHandler.removeCallbacks(portPoll);if(achievementSound!=null){achievementSound.close();achievementSound=null;}if(creditPopup!=null)creditPopup.dismiss();if(portNotice!=null){portNotice.dismiss();portNotice=null;}if(inputs!=null)inputs.unregisterInputDeviceListener(this);if(ready)nativePadReset();ready=false;super.onDestroy();Diagnostics.stop();}
    /**
     * Native entry points; every call site above runs only while ready is true.
     */
    private static native void nativePadDevice(int id,boolean ok);
    private static native void nativePadButton(int id,int key,boolean down);
    private static native void nativePadAxes(int id,float lx,float ly,float rx,float ry,float lt,float rt,float hx,float hy);
    private static native void nativePadReset();
    private static native void nativeResumed(boolean active);
    private static native int nativePortUi(); private static native void nativePortNoticeAccepted();
}
