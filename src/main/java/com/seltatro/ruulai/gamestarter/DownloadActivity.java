/*
 * Shows a scrolling status log while asking a separate service to install and then launch a game,
 * and closes once that game has launched. onCreate reads the game id from manifest meta-data,
 * sizes the log view, registers a receiver for the service's broadcasts and queues status lines on
 * a MessageQueueThread, whose TextLogHandler appends them to the view on the main thread. The last
 * startup line's callback requests the install; an add broadcast for the same id queues a launch
 * request, and a launch broadcast for that id finishes the activity. onDestroy stops the thread
 * and unregisters the receiver.
 */
package com.seltatro.ruulai.gamestarter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seltatro.android.app.BaseActivity;
import com.seltatro.ruulai.downloader.doudizhu.R;
import com.seltatro.ruulai.gamestarter.message.MessageQueueThread;
import com.seltatro.ruulai.gamestarter.message.QueuedMessage;
import com.seltatro.ruulai.gamestarter.message.TextLogHandler;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.umeng.analytics.MobclickAgent;

public class DownloadActivity extends BaseActivity {

    private static final String logTag = DownloadActivity.class.getSimpleName();

    private TextView contentView;
    private MessageQueueThread messageThread;
    /**
     * Created as a field initializer on the main thread, so handleMessage and all writes to the
     * log view run there even though messages come from the queue thread.
     */
    private TextLogHandler logHandler = new TextLogHandler(this);

    /**
     * Stays empty if the meta-data can't be read, for example when metaData is null and a catch
     * below runs; then only broadcasts carrying an empty id match.
     */
    private String gameId = "";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),
                PackageManager.GET_META_DATA);
            // A numeric value is kept as a number, so it is read as an Object.
            Object id = ai.metaData.get("RUULAI_GAME_ID");
            gameId = id != null ? id.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            MobclickAgent.reportError(this, e);
            Log.e(logTag, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            MobclickAgent.reportError(this, e);
            Log.e(logTag, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
	setContentView(R.layout.activity_download);

        // Initialize the UI.
        contentView = (TextView) findViewById(R.id.content);

        // Margins scale with Constant.getRatio() and are truncated to int: at a ratio of 1.5 they
        // are 82, 60, 82 and 97 px (55*1.5 = 82.5, 65*1.5 = 97.5); the text size uses the same
        // ratio in raw pixels.
        FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        ll.setMargins((int)(Constant.getRatio()*55),(int)(Constant.getRatio()*40),(int)(Constant.getRatio()*55),(int)(Constant.getRatio()*65));
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.textSize*Constant.getRatio());
		contentView.setLayoutParams(ll);
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Must be set before the first line reaches the handler, which writes to this view without
        // a null check.
        logHandler.setTextView(contentView);

		contentView.postInvalidate();

        IntentFilter ft = new IntentFilter();
        ft.addAction("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_ADD");
        ft.addAction("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH");
        // Only broadcasts whose data URI uses the syntrol scheme match; the part after the scheme
        // carries the game id.
        ft.addDataScheme("syntrol");
        registerReceiver(syntrolReceiver, ft);

        if (messageThread == null) {
            messageThread = new MessageQueueThread(logHandler);
            messageThread.start();
        }

        // The queue thread handles at most one message per 500 ms pass, so these lines appear
        // about half a second apart and the start_game callback runs after the two lines before
        // it.
        messageThread.postMessage(160, getResources().getString(R.string.app_init));
        messageThread.postMessage(160, getResources().getString(R.string.check_engine));

        if (messageThread != null) {
            messageThread.postMessage(160, getResources().getString(R.string.start_game),
                    new QueuedMessage.Callback() {
                @Override
                public void execute() {
                    MobclickAgent.onEvent(DownloadActivity.this, "ruulai_ready");
                    Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_INSTALL_GAME");
                    try {
                        ResolveInfo info = Util.resolveService(DownloadActivity.this, intent);
                        intent.setPackage(info.serviceInfo.packageName);
                        intent.putExtra("gameId", gameId);
                        startService(intent);
                    } catch (Exception e) {
                        Log.e(logTag, "install game failed", e);
                        messageThread.postMessage(160,
                                getResources().getString(R.string.error));
                    }
                }
            });
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onDestroy()
    {
        // The thread exits at its next stop check, within about 500 ms, and drops any lines still
        // queued.
        if (messageThread != null) {
            messageThread.requestStop();
            messageThread = null;
        }

        unregisterReceiver(syntrolReceiver);

        super.onDestroy();
    }


    // BroadcastReceiver to catch install and launch complete event, then go back
    private BroadcastReceiver syntrolReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTag, "onReceive");
            if ("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_ADD".equals(action)) {
               // For data syntrol:42 this is 42; the local shadows the field it is compared with
               // on the next line.
               String gameId = intent.getData().getSchemeSpecificPart();
               if (DownloadActivity.this.gameId.equals(gameId)) {
                   if (messageThread != null) {
                       // Queues a second start_game line whose callback asks the launch service,
                       // not the install service, to start the same game.
                       messageThread.postMessage(160,
                               getResources().getString(R.string.start_game),
                               new QueuedMessage.Callback() {

                           @Override
                           public void execute() {
				               MobclickAgent.onEvent(context, "game_start");
                               Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME");
                               try {
                                   ResolveInfo info = Util.resolveService(DownloadActivity.this, intent);
                                   intent.setPackage(info.serviceInfo.packageName);
                                   intent.putExtra("gameId", DownloadActivity.this.gameId);
                                   startService(intent);
                               }
                               catch(Exception e) {
                                   messageThread.postMessage(160,
                                               getResources().getString(R.string.error));
                               }
                           }
                        });
                    }
                }
            }
            else if ("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH".equals(action))
            {
		MobclickAgent.onEvent(context, "game_started");
                String gameId = intent.getData().getSchemeSpecificPart();
                if (DownloadActivity.this.gameId.equals(gameId)) {
                    // Only a launch broadcast for this game's id closes the screen; add broadcasts
                    // never do.
                    finish();
                }
            }
        }
    };


}
