/*
 * On any uncaught exception, schedules MainActivity to relaunch shortly afterwards through
 * AlarmManager, then kills the current process so the app restarts instead of staying closed.
 */
package syrino.barcodescanner;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Application activity;

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // restart the app after the crash
        Intent intent = new Intent(App.getInstance(), MainActivity.class);
        intent.putExtra("crash", true);
        // FLAG_ONE_SHOT lets this pending intent fire only once; the relaunched activity receives
        // crash set to true.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getInstance(), 2000, intent, PendingIntent.FLAG_ONE_SHOT);

        // schedule the restart in 200 milliseconds
        AlarmManager mgr = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(2);
    }
}
