/*
 * Runs one anonymous voice call screen: it either places an outgoing call once the server matches
 * or names a peer, or answers an incoming call handed over through the app. For an outgoing call,
 * onCreate asks the server for a peer, and callOut then dials through the app's SDK and attaches
 * MyCallListener. For an incoming call, setupCall adopts the app's current call, and
 * doIncomingCall loads the caller's profile and wakes the screen. SDK callbacks move callState
 * from Init through Matched or Alerting to Established, at which point calling() starts the timer
 * and an ongoing notification. Buttons, the back dialog, the end-of-dialing broadcast and the SDK
 * end callbacks all lead into endCall, which reports the end, saves a record and finishes.
 */
package com.duowan.meow;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.duowan.meow.application.AudioPlayer;
import com.duowan.meow.application.MeowApp;
import com.duowan.meow.bean.CallRecord;
import com.duowan.meow.bean.MatchResult;
import com.duowan.meow.bean.Personal;
import com.duowan.meow.bean.RejectCount;
import com.duowan.meow.bean.Value;
import com.duowan.meow.bean.property.CalledtipFactory;
import com.duowan.meow.bean.property.CalltipFactory;
import com.duowan.meow.bean.property.FemaleNameFactory;
import com.duowan.meow.bean.property.IconFactory;
import com.duowan.meow.bean.property.MaleNameFactory;
import com.duowan.meow.bean.property.PropertyFactory;
import com.duowan.meow.db.DbManager;
import com.duowan.meow.net.request.MatchResultRequest;
import com.duowan.meow.net.request.PersonalDataRequest;
import com.duowan.meow.net.request.SubmitRequest;
import com.duowan.meow.net.request.ValueRequest;
import com.duowan.meow.user.UserManager;
import com.duowan.meow.utils.Constancts;
import com.duowan.meow.utils.Logger;
import com.duowan.meow.utils.StrUtil;
import com.duowan.meow.utils.Utils;
import com.duowan.meow.utils.ViewHelper;
import com.duowan.meow.view.CustomDialog;
import com.duowan.meow.view.CustomDialog.Builder;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.umeng.analytics.MobclickAgent;
import com.yy.sdk.call.data.CallDetails.CallEndCause;
import com.yy.sdk.call.data.CallDetails.CallFail;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.CallListener;
import com.yy.sdk.outlet.HangupReason;

import java.util.HashMap;
import java.util.Locale;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class CallActivity extends BasicActivity {
	/**
	 * Call progress; doEndReport uses it to pick the reported end state and saveRecord uses it to
	 * mark a completed call. Only the SDK's onCallEstablished callback sets Established.
	 */
	private enum State {
		Init, Matched, Alerting, Established
	}

	@ViewInject(id=R.id.center_image)
	private ImageView mCenterGif;
	@ViewInject(id=R.id.viewFlipper)
    private ViewFlipper mViewFlipper;
	private AnimationDrawable animationDrawable;
	/**
	 * True for outgoing calls. It is read from the launching intent and defaults to true; it also
	 * picks the end sound and the reported direction.
	 */
	private boolean doCall = true;
	/**
	 * Time the call was established. Zero means it never connected, which makes the saved and
	 * reported durations zero and lets onCallEstablished run calling() only once.
	 */
	private long mCallStart = 0;
	/**
	 * When this screen began the call flow; saved as the call record's time.
	 */
	private long timestamp;
	@ViewInject(id=R.id.timer_text)
	private TextView mTimerText;
	@ViewInject(id=R.id.tips_text)
	private TextView mTipsText;
	@ViewInject(id=R.id.status_text)
	private TextView mStatusText;
	@ViewInject(id=R.id.sex_text)
	private TextView mSexText;
	@ViewInject(id=R.id.defriend_text) 
	private TextView mDeText;
	@ViewInject(id=R.id.call_info)
	private View mCallInfoView;
	/**
	 * Toggle states for the mute and speaker buttons, flipped after each SDK call so that the next
	 * tap does the opposite.
	 */
	private boolean mMuteAudio = false;
	private boolean mExternalAudioSpeaker = false;
	@ViewInject(id = R.id.mutBtn)
	private ImageView mMuteBtn;
	@ViewInject(id = R.id.speakerBtn)
	private ImageView mSpearkerBtn;
	private MyCallListener mCallListener;
	private MeowApp mApp;
	private State callState = State.Init;
	/**
	 * Call passed to the last SDK end callback; doEndReport reads its end cause. It stays null
	 * when the user hangs up before any such callback arrives.
	 */
	private Call mFailCall;
	private NotificationManager nm;
	/**
	 * Preference flag. Once set, rejectClk stops counting and the repeated-reject tip is not shown
	 * again; the tip itself or blocking a peer sets it.
	 */
	private final String KEY_REJECT = "reject_prompt";
	private Runnable timeRun;
	private Runnable countdownRun;
	private AudioPlayer mAudioPlayer;
	private Call mCall;
	private Personal mPerson;
	/**
	 * Lets other parts of the app end dialing through a local broadcast: it hangs up any SDK call,
	 * then takes the shared end path.
	 */
	private final BroadcastReceiver mEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mCall != null) {
				mCall.hangup(HangupReason.NORMAL);
			}
			endCall();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_main);
		mApp = MeowApp.getInstance();
		mAudioPlayer = new AudioPlayer(this);
		// The intent decides the direction. Outgoing calls carry either a peer id for a direct
		// call or tag ids for server matching; incoming calls carry the SDK call id.
		doCall = getIntent().getBooleanExtra("doCall", true);
		if (doCall) {
			String tagIds = getIntent().getStringExtra("call_tag");
			p2pId = getIntent().getStringExtra("call_p2pid");
			if (!TextUtils.isEmpty(p2pId)) {// 私聊
				doP2PCall(p2pId);
			} else {
				doMatching(tagIds);
			}
			// Peer info stays hidden until showInfo has a profile to fill it.
			mCallInfoView.setVisibility(View.INVISIBLE);
			mAudioPlayer.playRingtone(true);
			mTipsText.setText(new CalltipFactory().getProperty(null));
		} else {
			mTipsText.setText(new CalledtipFactory().getProperty(null));
			// With no call id, setupCall adopts whatever is already in mApp.mCurrentCall.
			// Otherwise the call is first looked up in the SDK, and only when the SDK is started.
			int callId = getIntent().getIntExtra("call_id", 0);
			callState = State.Alerting;
			if (callId == 0) {
				setupCall();
			} else {
				Logger.i("## get incoming call from broadcast, call_id=" + callId);
				// If the SDK isn't started, nothing is adopted, mCall stays null, and the check
				// below closes the screen.
				if (mApp.mMobileSdk.isStarted()) {
					Call call = mApp.mMobileSdk.getIncomingCall(callId);
					if (call != null) {
						Logger.i("## already started, call:" + call);
						mApp.mCurrentCall = call;
						setupCall();
					} else {
						Logger.e("get incoming call from SDK failed, callId:" + callId);
						Toast.makeText(this, "background call not exist!", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
				}
			}
			// Reaching here without a call means there is nothing to answer, so the ring stops and
			// the screen closes.
			if (mCall == null) {
				mAudioPlayer.stopRingtone();
				finish();
				return;
			}
			doIncomingCall();
			// Incoming calls show flipper child 2; agreeClk switches to child 0 and calling() to
			// child 1.
			mViewFlipper.setDisplayedChild(2);
		}
		timestamp = System.currentTimeMillis();
		// The layout's center image must be an AnimationDrawable, or this cast fails. It animates
		// while waiting and is reset when the call connects or ends.
		animationDrawable = (AnimationDrawable) mCenterGif.getDrawable();
		animationDrawable.start();
		checkNetwork();
		// Volume keys adjust the ring stream while this screen is up; onDestroy restores the
		// default.
		setVolumeControlStream(AudioManager.STREAM_RING);
		mDeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blocking needs the peer's profile, so taps before the profile arrives do
				// nothing. A peer already in the local block list only gets a toast.
				if (mPerson != null) {
					final String yyuid = mPerson.getUserId();
					if (Utils.isEvil(getApplicationContext(), yyuid)) {
						ViewHelper.toast(getApplicationContext(), "已拉黑");
					} else {
						String url = "http://api.meow.example/call/shield.do";
						url = StrUtil.setUrlParam(url, "peerUserId", yyuid);
						url = StrUtil.setUrlParam(url, "opr", "1");
						// On success the server's value replaces the number shown in this same
						// view, the peer is saved locally as blocked, and the reject tip is marked
						// as shown.
						new ValueRequest(url, new Listener<Value>() {
							@Override
							public void onSuccess(Value value) {								
								mDeText.setText(""+value.getValue());
								Utils.saveEvil(getApplicationContext(), yyuid, true);
								ViewHelper.toast(getApplicationContext(), "已拉黑，不再接听对方来电!");
								saveRejectPrompt(true);
							}
						}).execute();
					}
				}
			}
		});
		LocalBroadcastManager.getInstance(this).registerReceiver(mEndReceiver,
				new IntentFilter(Constancts.ACTION_END_OF_DIALING));
	}
	
	/**
	 * Adopts the app-wide current call once. It attaches the shared listener, mutes the video side
	 * of an audio-video call so only audio flows, and starts the ringtone. If mCall is already set
	 * it does nothing; if the app has no current call, mCall stays null.
	 */
	private void setupCall() {
		if (mCall == null) {
			Logger.d("setting up call");
			mCall = mApp.mCurrentCall;
			if (mCallListener == null) {
				mCallListener = new MyCallListener();
			}
			if (mCall != null) {
				mCall.addCallListener(mCallListener);
			}
			if (mCall != null && mCall.getCallType() == CallType.AUDIO_VIDEO) {
				mCall.getVideoController().muteVideo();
			}
			mAudioPlayer.playRingtone(false);
		}
	}
	
	/**
	 * Closing the screen hangs up any held call, so paths that only call finish() still end the
	 * SDK call.
	 */
	@Override
	public void finish() {
		if (mCall != null) {
			mCall.hangup(HangupReason.NORMAL);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mEndReceiver);
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		if (mCall != null && mCallListener != null) {
			mCall.removeCallListener(mCallListener);
		}
		releaseWakeLock();
	}

	/**
	 * Asks the server to match a peer by tag ids. Success stores the peer and dials. Failure shows
	 * the error, logs a "nomatch" analytics event and ends while callState is still Init, so
	 * doEndReport sends end state 10.
	 */
	private void doMatching(final String tagIds) {
		mStatusText.setText("正在匹配当前标签...");
		String url = "http://api.meow.example/call/create.do";
		url = StrUtil.setUrlParam(url, "tagIds", tagIds);
		new MatchResultRequest(url, new Listener<MatchResult>() {
			@Override
			public void onSuccess(MatchResult result) {
				mPerson = result.getCalledParty();
				callOut();
			}
			
			public void onError(NetroidError error) {
				super.onError(error);
				ViewHelper.toast(getApplicationContext(), error.getMessage());
				causeEvent("nomatch", error.getMessage());
				endCall();
			};
			
		}).execute();
	}

	/**
	 * Peer id from the intent for a direct call. doEndReport falls back to it when there is
	 * neither a call nor a profile.
	 */
	private String p2pId;

	/**
	 * Same flow as doMatching, except the server resolves a named peer instead of matching by
	 * tags.
	 */
	private void doP2PCall(String p2pId) {
		mStatusText.setText("正在呼叫...");
		String url = "http://api.meow.example/call/callByP2P.do";
		url = StrUtil.setUrlParam(url, "peerUserId", p2pId);
		new MatchResultRequest(url , new Listener<MatchResult>() {

			@Override
			public void onSuccess(MatchResult result) {
				mPerson = result.getCalledParty();
				callOut();
			}
			
			public void onError(NetroidError error) {
				super.onError(error);
				ViewHelper.toast(getApplicationContext(), error.getMessage());
				causeEvent("nomatch", error.getMessage());
				endCall();
			};

		}).execute();
	}

	/**
	 * Loads the caller's profile in the background while the phone rings. On success it may show
	 * the repeated-reject tip and then fills the peer info; on error the info stays hidden.
	 */
	private void doIncomingCall() {
		String url = "http://api.meow.example/user/get.do";
		mCallInfoView.setVisibility(View.INVISIBLE);
		url = StrUtil.setUrlParam(url, "userId", mCall.getRemoteUserId());
		new PersonalDataRequest(url, new Listener<Personal>() {
			@Override
			public void onSuccess(Personal person) {
				mPerson = person;
				ifRejectcountReached(mPerson.getUserId());
				showInfo();
			}

			@Override
			public void onError(NetroidError error) {
				super.onError(error);
			}
		}).execute();
		mStatusText.setText("匿名来电中...");
		// A full wake lock that turns the screen on, together with these window flags, lets the
		// incoming call appear over the lock screen. releaseWakeLock drops the lock when the call
		// ends or the screen is destroyed.
		mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.FULL_WAKE_LOCK, "" ) ;
		mWakeLock.acquire();
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	/**
	 * 若被拒接达到3次，提示一次后不再提醒
	 */
	private void ifRejectcountReached(final String yyuid) {
		// Counts come from rejectClk and are keyed by peer id. For example, a third rejection of
		// the same peer makes the count 3; the next call from that peer shows the tip and sets the
		// flag, and after that no peer triggers it again.
		FinalDb db = DbManager.getInStance().getDb();
		if (!isRejectPrompt()) {
			RejectCount rejectCount = db.findById(yyuid, RejectCount.class);
			if (rejectCount != null && rejectCount.getCount() >= 3) {
				ViewHelper.evitips(getApplicationContext());
				saveRejectPrompt(true);
			}
		}
	}

	/**
	 * Writes with commit, so isRejectPrompt sees the new value at once.
	 */
	private void saveRejectPrompt(boolean suc) {
		Editor edit = getSharedPreferences("Preferences",
				Activity.MODE_PRIVATE).edit();
		edit.putBoolean(KEY_REJECT, suc);
		edit.commit();
	}

	private boolean isRejectPrompt() {
		return getSharedPreferences("Preferences", Activity.MODE_PRIVATE)
				.getBoolean(KEY_REJECT, false);
	}

	/**
	 * Switches the screen to the connected state. It stops the ring, starts the per-second timer
	 * from mCallStart, shows flipper child 1, freezes the animation on its first frame and cancels
	 * any pending countdown.
	 */
	private void calling() {
		mAudioPlayer.stopRingtone();
		mTimerText.setVisibility(View.VISIBLE);
		mTipsText.setVisibility(View.GONE);
		mStatusText.setText("通话中");
		startTiming();
		mViewFlipper.setDisplayedChild(1);
		animationDrawable.selectDrawable(0);
		animationDrawable.stop();
		cancelCountdown();

		// An ongoing notification reopens this activity while the call runs. Its id is the app
		// name resource, and endCall clears it by cancelling all of this app's notifications.
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;// 设置常驻 Flag
		Intent intent = new Intent(this, getClass());
		PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, "猫咪", "匿名通话中...", pendingIntent);
		nm.notify(R.string.app_name, notification);
	}

	/**
	 * Set by the first endCall so that later triggers skip the end work, such as the SDK end
	 * callback arriving after a button hang-up.
	 */
	private boolean mCallEnd = false;

	private WakeLock mWakeLock;

	/**
	 * Turning off reference counting makes a single release drop the lock, however many times it
	 * was acquired.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.setReferenceCounted(false);
			mWakeLock.release();
		}
	}

	/**
	 * Shared end path. It is synchronized and guarded by mCallEnd so the report and the record
	 * happen once. doEndReport and saveRecord run before mApp.mCurrentCall is cleared. The 500 ms
	 * delay keeps the ended status visible before finish() hangs up and closes.
	 */
	private synchronized void endCall() {
		mTipsText.setVisibility(View.GONE);
		if (!mCallEnd) {
			mAudioPlayer.stopRingtone();
			// The end sound depends on the call direction; when it completes, the ringtone stop is
			// repeated.
			mAudioPlayer.playEndCall(doCall, new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mAudioPlayer.stopRingtone();
				}
			});
			doEndReport();
			saveRecord();
			mApp.mCurrentCall = null;
			mCallEnd = true;
			animationDrawable.stop();
			animationDrawable.selectDrawable(0);
			mStatusText.setText("通话结束");
			mViewFlipper.setVisibility(View.GONE);
			cancelCountdown();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 500);
			if (nm != null)
				nm.cancelAll();
			releaseWakeLock();
		}
	}

	@Override
	public void onBackPressed() {
		// Back never leaves directly. Confirming hangs up as a local hang-up by setting doHangoff;
		// cancelling only dismisses the dialog.
		new CustomDialog.Builder(this)
				.setTitle("你正在通话中\n确定要中止通话吗？")
				.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mCall != null) {
									mCall.hangup(HangupReason.NORMAL);
								}
								doHangoff = true;
								endCall();
							}
						})
				.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Layout click handler that does nothing until a call exists. It flips mute in the SDK's audio
	 * controller and swaps the icon and selected state.
	 */
	public void muteClk(View view) {
		if (mCall != null) {
			boolean cur = mMuteAudio;
			if(!cur){
				mCall.getAudioController().muteAudio();
				mMuteBtn.setImageResource(R.drawable.btn_mute_p);
			}else{
				mCall.getAudioController().unmuteAudio();
				mMuteBtn.setImageResource(R.drawable.btn_mute_n);
			}

			mMuteAudio = !cur;
			view.setSelected(mMuteAudio);
		}
	}

	/**
	 * Same pattern as muteClk, toggling the loudspeaker through the SDK's audio controller.
	 */
	public void speakerClk(View view) {
		if (mCall != null) {
			boolean cur = mExternalAudioSpeaker;
			if(!cur){
				mSpearkerBtn.setImageResource(R.drawable.btn_loudspeaker_p); 
				mCall.getAudioController().enableAudioSpeaker();
			}else{
				mCall.getAudioController().disableAudioSpeaker();
				mSpearkerBtn.setImageResource(R.drawable.btn_loudspeaker_n);
			}

			mExternalAudioSpeaker = !cur;
			view.setSelected(mExternalAudioSpeaker);
		}
	}
	
	/**
	 * Puts the system audio into in-call mode and sets the speakerphone from the flag.
	 */
	public void setAudioMode(boolean modeNormal) {
		AudioManager audiomanager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		if (modeNormal) {
			audiomanager.setMode(AudioManager.MODE_IN_CALL);
			audiomanager.setSpeakerphoneOn(true);
		} else {
			audiomanager.setMode(AudioManager.MODE_IN_CALL);
			audiomanager.setSpeakerphoneOn(false);
		}
	}

	/**
	 * Sets doHangoff before endCall so that doEndReport names the local user as the one who hung
	 * up.
	 */
	public void cancelClk(View view) {
		if (mCall != null) {
			mCall.hangup(HangupReason.NORMAL);
		}
		doHangoff = true;
		endCall();
	}
	
	/**
	 * Skipped when no peer profile was ever loaded, such as after a failed match. Duration is the
	 * milliseconds elapsed since establishment, so a 65 s call stores 65000; it is zero if the
	 * call never connected. Name and icon come from property factories keyed by peer id, with
	 * female names when sex is 1.
	 */
	private void saveRecord() {
		if (mPerson != null) {
			// Stops the on-screen timer before the record is built.
			stopTiming();
			CallRecord cr = new CallRecord();
			int duration = 0;
			if (mCallStart != 0) {
				duration = (int) (System.currentTimeMillis() - mCallStart);
			}
			cr.setDuration(duration);
			cr.setTimestamp(timestamp);
			if (mPerson.getSex() == 1) {// 女
				PropertyFactory femaleName = new FemaleNameFactory();
				cr.setName(femaleName.getProperty(mPerson.getUserId()));
			} else {
				PropertyFactory maleName = new MaleNameFactory();
				cr.setName(maleName.getProperty(mPerson.getUserId()));
			}
			Logger.d("保存拨号记录：to " + mPerson.getUserId());
			cr.setSex(mPerson.getSex());
			cr.setUserId(mPerson.getUserId());
			cr.setIcon("assets://icons/" + new IconFactory().getProperty(mPerson.getUserId()));
			// Only calls that reached Established are saved as completed calls; every other
			// outcome is saved as not connected.
			if (callState == State.Established) {// 成功通话
				cr.setType(Constancts.TYPE_CALL);
			} else {
				cr.setType(Constancts.TYPE_NOCALL);
			}
			DbManager.getInStance().getDb().save(cr);
			// 刷新通话记录
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("update_record"));
		}
	}

	/**
	 * Same local hang-up path as cancelClk.
	 */
	public void hangupClk(View view) {
		if (mCall != null) {
			mCall.hangup(HangupReason.NORMAL);
		}
		doHangoff = true;
		endCall();
	}
	
	/**
	 * 拒接
	 */
	public void rejectClk(View view) {
		// Counting stops once the tip flag is set. The first rejection of a peer saves a row with
		// count 1 and later ones increment it; ifRejectcountReached acts when the count reaches 3.
		FinalDb db = DbManager.getInStance().getDb();
		if (!isRejectPrompt() && mCall != null) {
			RejectCount rejectCount = db.findById(mCall.getRemoteUserId(),
					RejectCount.class);
			if (rejectCount == null) {
				RejectCount rc = new RejectCount();
				rc.setCount(1);
				rc.setYyuid(mCall.getRemoteUserId());
				db.save(rc);
			} else {
				rejectCount.setCount(rejectCount.getCount() + 1);
				db.update(rejectCount);
			}
		}
		if (mCall != null) {
			mCall.hangup(HangupReason.NORMAL);
		}
		doHangoff = true;
		endCall();
	}

	/**
	 * Answers with the call's own type. The connected screen appears only when the SDK reports
	 * establishment through onCallEstablished.
	 */
	public void agreeClk(View view) {
		mViewFlipper.setDisplayedChild(0);
		mAudioPlayer.stopRingtone();
		if (mCall != null) {
			mCall.answer(mCall.getCallType());
		}
		cancelCountdown();
	}

	/**
	 * Receives SDK events for the current call and maps them onto callState and the end path.
	 * Video and info-exchange events are only logged or ignored.
	 */
	private class MyCallListener implements CallListener {
		/**
		 * Set when the far side accepts an outgoing call. onCallEstablished needs this, or an
		 * incoming direction, before it starts the timer.
		 */
		private boolean mCallAccepted = false;

		@Override
		public void onCallAlerting(Call call) {
			Logger.d("##call onCallAlerting.");
			callState = State.Alerting;
		}
		
		@Override
		public void onCallReject(Call call) {
			Logger.d("##call onCallReject.");
			onCauseEnd(call);
			ViewHelper.toast(getApplicationContext(), "对方拒接");
		}

		@Override
		public void onCallAccept(Call call) {
			Logger.d("##call onCallAccept.");
			mCallAccepted = true;
		}

		@Override
		public void onCallEstablished(Call call) {
			Logger.d("##call onCallEstablished.");
			callState = State.Established;
			// Checking that mCallStart is zero keeps a repeated establishment callback from
			// restarting the timer and the notification.
			if (mCallStart == 0
					&& (mCall.getDirection() == CallDirection.INCOMING || mCallAccepted)) {
				mCallStart = System.currentTimeMillis();
				calling();
			}
		}

		@Override
		public void onCallReconnecting(Call call) {
			Logger.d("##call onCallReconnectings.");
		}

		@Override
		public void onVideoFirstFrameArrived(Call call) {
			Logger.d("##call onVideoFirstFrameArrived.");
		}

		@Override
		public void onVideoRemoteReqOpen(Call call) {
			Logger.d("##call onVideoRemoteReqOpen.");
		}

		@Override
		public void onVideoRemoteReqClose(Call call) {
			Logger.d("##call onVideoRemoteReqClose.");
		}

		@Override
		public void onCallEnd(Call call) {
			onCauseEnd(call);
		}

		@Override
		public void onCallRemoteEnd(Call call) {
			onCauseEnd(call);
		}

		/**
		 * Shared handler for the reject and end callbacks. It records the call for doEndReport,
		 * shows a toast for the end cause and for one specific fail code, then runs endCall. It
		 * reads the details, end cause and error without null checks.
		 */
		private void onCauseEnd(Call call) {
			mFailCall = call;
			CallEndCause endCause = call.getDetails().getEndCause();
			CallFail callFail = call.getDetails().getError();
			int failCode = callFail.mFailCode;
			if (endCause == CallEndCause.HUNG_UP) {
				ViewHelper.toast(getApplicationContext(), "对方挂断");
			} else if (endCause == CallEndCause.BUSY) {
				ViewHelper.toast(getApplicationContext(), "对方正忙");
			} else if (endCause == CallEndCause.NO_ANSWER) {
				ViewHelper.toast(getApplicationContext(), "无人应答");
			}
			switch (failCode) {
			case 10496:// 被叫不在线
				ViewHelper.toast(getApplicationContext(), "被叫用户不在线");
				break;
			}
			Logger.e("## call ended, cause:" + endCause.toString() + ",errMsg:"
					+ callFail.toString());
			endCall();
		}

		@Override
		public void onCallExchangeInfo(String msgId, String msgContent) {
		}
	}

	/**
	 * Dials the chosen peer, audio only. State moves to Matched before dialing, so a failure is
	 * reported through the Matched branch of doEndReport. A null result, including one from a
	 * caught null pointer, ends the call at once; otherwise the listener is attached for progress
	 * events.
	 */
	private void callOut() {
		showInfo();
		mStatusText.setText("正在呼叫...");
		callState = State.Matched;
		Call ret = null;
		Logger.d("callOut : " + mPerson.getUserId());
		try {
			ret = mApp.mMobileSdk.call(CallType.AUDIO_ONLY, mPerson.getUserId());
		} catch (NullPointerException e) {
		}
		if (ret == null) {
			this.endCall();
			ViewHelper.toast(getApplicationContext(), "呼叫失败");
		} else {
			mCall = ret;
			if (mCallListener == null) {
				mCallListener = new MyCallListener();
			}
			mCall.addCallListener(mCallListener);
		}
	}
	
	/**
	 * Fills in the sex and the getEvilNum count from the profile and reveals the info view. Sex 1
	 * shows as female and any other value as male.
	 */
	private void showInfo() {
		if (mPerson != null) {
			final Personal person = mPerson;
			if (person.getSex() == 1) {
				mSexText.setText("女");
				mSexText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call_icon_female, 0, 0, 0);
			} else {
				mSexText.setText("男");
				mSexText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call_icon_male, 0, 0, 0);
			}
			mDeText.setText(""+person.getEvilNum());
			mCallInfoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The runnable reschedules itself before drawing, then shows the time since mCallStart as
	 * minutes and seconds. For example, 125000 ms gives 125 s, shown as 02:05. Minutes are not
	 * capped, so 100 minutes shows as 100:00.
	 */
	private void startTiming() {
		timeRun = new Runnable() {
			@Override
			public void run() {
				mHandler.postDelayed(this, 1000);
				long dtime = System.currentTimeMillis() - mCallStart;
				long seconds = dtime / 1000;
				long minutes = (seconds / 60);
				seconds %= 60;
				mTimerText.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
			}
		};
		mHandler.post(timeRun);
	}

	private void stopTiming() {
		mHandler.removeCallbacks(timeRun);
	}
	
	private void countdown(final String msg) {
		countdownRun = new Runnable() {
			@Override
			public void run() {
				if (mCall != null) {
					mCall.hangup(HangupReason.NORMAL);
				}
				endCall();
				ViewHelper.toast(getApplicationContext(), msg);
			}
		};
		mHandler.postDelayed(countdownRun, 50000);
	}
	
	private void cancelCountdown() {
		mHandler.removeCallbacks(countdownRun);
	}
	
	/**
	 * Only asks when the user has turned "nowifi_allowed" off; it is allowed by default. Off
	 * Wi-Fi, a dialog lets the user continue or hang up as a local hang-up.
	 */
	private void checkNetwork() {
		if (getSharedPreferences("Preferences", MODE_PRIVATE).getBoolean("nowifi_allowed", true))  {
			return;
		}
		if (!Utils.isWifiOk(getApplicationContext())) {
			Builder builder = new CustomDialog.Builder(this)
			.setTitle("您当前处在流量模式，是否继续通话？")
			.setPositiveButton("继续",
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setNegativeButton("取消",
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (mCall != null) {
						mCall.hangup(HangupReason.NORMAL);
					}
					doHangoff = true;
					endCall();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Sends a named analytics event with a label.
	 */
	private void causeEvent(String event, String lable) {
		MobclickAgent.onEvent(getApplicationContext(), event, lable);
	}
	
	/**
	 * True when the local user ended the call; it decides whom doEndReport names as the side that
	 * hung up.
	 */
	private boolean doHangoff = false;
	/**
	 * Reports the end to the server with an end state chosen from callState and the SDK end cause,
	 * the peer, the direction (1 outgoing, 0 incoming) and who hung up. When no branch applies, -1
	 * is sent, for example Matched with no end cause and no local hang-up. Established calls also
	 * send the duration in whole seconds.
	 */
	private void doEndReport() {
		int endState = -1;
		String url = "http://api.meow.example/call/ringoff.do";
		CallEndCause endCause = null;
		if (mFailCall != null) {
			endCause = mFailCall.getDetails().getEndCause();
		}
		if (callState == State.Init) {
			endState = 10;
		} else if (callState == State.Matched) {
			if (endCause == CallEndCause.BUSY) {
				MobclickAgent.onEvent(getApplicationContext(), "busy");
				endState = 22;
			} else if (endCause == CallEndCause.FAILURE) {
				endState = 20;
				causeEvent("failure", endCause.toString() + "-->" + mFailCall.getDetails().getError().toString());
			} else if (doHangoff) {
				endState = 1;
			}
		} else if (callState == State.Alerting) {
			if (endCause == CallEndCause.NO_ANSWER) {
				MobclickAgent.onEvent(getApplicationContext(), "noAnswer");
				endState = 2;
			} else {
				endState = 1;
			}
		} else if (callState == State.Established) {
			if (endCause == CallEndCause.FAILURE) {
				endState = 21;
				causeEvent("failure", endCause.toString() + "-->" + mFailCall.getDetails().getError().toString());
			} else {
				endState = 0;
			}
			int duration = 0;
			if (mCallStart != 0) {
				duration = (int) ((System.currentTimeMillis() - mCallStart) / 1000);
			}
			url = StrUtil.setUrlParam(url, "duration", "" + duration);
			if (doCall) {
				HashMap<String, String> kv = new HashMap<String, String>();
				kv.put("doCall", "主叫");
				MobclickAgent.onEventValue(getApplicationContext(), "establish", kv, duration);
			}
		}
		// The peer id falls back from the call, to the profile, to the direct-call id. It may
		// still be null for a matching call that never found a peer.
		String peerId = null;
		if (mCall != null) {
			peerId = mCall.getRemoteUserId();
		} else if (mPerson != null) {
			peerId = mPerson.getUserId();
		} else {
			peerId = p2pId;
		}
		url = StrUtil.setUrlParam(url, "peerUserId", peerId);
		if (doCall) {
			url = StrUtil.setUrlParam(url, "direction", "1");
		} else {
			url = StrUtil.setUrlParam(url, "direction", "0");
		}
		url = StrUtil.setUrlParam(url, "endState", "" + endState);
		// When the local user didn't hang up, the peer is named as the one who did.
		if (doHangoff) {
			url = StrUtil.setUrlParam(url, "hangoffOperator", UserManager.get().getId());
		} else {
			url = StrUtil.setUrlParam(url, "hangoffOperator", peerId);
		}
		new SubmitRequest(url, null).execute();
	}
}
