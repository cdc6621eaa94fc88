/*
 * Drives the video-call screen inside VoipActivity. onActivityCreated picks the incoming or
 * outgoing panel from the activity's mIncomingCall flag, fills in the peer's name and avatar, and
 * starts the matching sound. For outgoing calls the fragment is the connecting sound's
 * CompletionListener, and onComplete places the SDK video call after 500 ms. All buttons, and taps
 * on the small video area, go to the activity's voipClickListener. The two addInto methods move
 * the local and remote SurfaceViews into the small and large containers.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.VoipActivity;
import com.velteza.smartlife.user.utils.CallSoundPlayer;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.CompletionListener;
import com.velteza.smartlife.user.utils.MainThreadHandler;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.view.PercentRelativeLayout;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatOptionalConfig;
import com.squareup.picasso.Picasso;

public class VideoCallFragment extends Fragment implements CompletionListener {
    public Chronometer chronometer;
    //呼叫
    public RelativeLayout negativeCall;
    public PercentRelativeLayout positiveCall;
    public AvatarImageView positiveHeadIco,negativeHeadIco,videoingIco;
    public TextView positiveNickName,negativeNickName,negativeTips,videoingNickName;
    private TextView positiveTips;
    public PercentRelativeLayout videoing;
    private ImageView videoingStop,positiveStop,negativeAcceptCall,negativeRejectCall;
    public ImageButton  turnAudioSwitch; //麦克风开关
    private ImageButton videoingCameraSwitch; //摄像头切换
    /**
     * Containers for the video surfaces: addIntoRemoteSurfaceView fills largeVideo and
     * addIntoLocalSurfaceView fills smallVideo.
     */
    public LinearLayout largeVideo,smallVideo;
    private ImageView callIcon;
    /**
     * Captured in onAttach; onComplete reads its "voip" entry as the account to call.
     */
    private Bundle callArguments;
    protected boolean isIncoming = false;
    private VoipActivity voipActivity;

    @Override
    public void onDestroy() {
        super.onDestroy();
        RelativeLayout window = (RelativeLayout) getView();
        if (window != null ) {
            for (int i = 0; i < window.getChildCount(); i++) {
                window.getChildAt(i);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        positiveCall = (PercentRelativeLayout) view.findViewById(R.id.positive_call_layout);
        negativeCall = (RelativeLayout) view.findViewById(R.id.negative_call_layout);
        videoing = (PercentRelativeLayout) view.findViewById(R.id.videoing_layout);
        positiveNickName = (TextView) view.findViewById(R.id.positive_callpeople_tv);
        positiveTips = (TextView) view.findViewById(R.id.positive_notice_tips);
        positiveHeadIco = (AvatarImageView) view.findViewById(R.id.positive_callpeople_rv);
        positiveStop = (ImageView) view.findViewById(R.id.positive_stop);
        negativeNickName = (TextView) view.findViewById(R.id.negative_callpeople_tv);
        negativeTips = (TextView) view.findViewById(R.id.negative_notice_tips);
        negativeHeadIco = (AvatarImageView) view.findViewById(R.id.negative_callpeople_rv);
        negativeAcceptCall = (ImageView) view.findViewById(R.id.negative_video_accept);
        negativeRejectCall = (ImageView) view.findViewById(R.id.negative_video_stop);
        videoingNickName = (TextView) view.findViewById(R.id.videoing_callpeople_tv);
        videoingIco = (AvatarImageView) view.findViewById(R.id.videoing_callpeople_rv);
        videoingCameraSwitch = (ImageButton) view.findViewById(R.id.videoing_camera_switch);
        chronometer= (Chronometer) view.findViewById(R.id.chronometer);
        videoingStop = (ImageView) view.findViewById(R.id.videoing_stop);
        turnAudioSwitch = (ImageButton) view.findViewById(R.id.videoing_audio_on_off);
        largeVideo = (LinearLayout) view.findViewById(R.id.large_video);
        smallVideo = (LinearLayout) view.findViewById(R.id.small_video);

        turnAudioSwitch.setBackgroundResource(R.mipmap.video_audio_on);

        // voipActivity is set in onAttach, which runs before onViewCreated, so the activity's
        // listener exists here. smallVideo is clickable too, so taps on the local preview also
        // reach the activity.
        videoingStop.setOnClickListener(voipActivity.voipClickListener);
        positiveStop.setOnClickListener(voipActivity.voipClickListener);
        negativeAcceptCall.setOnClickListener(voipActivity.voipClickListener);
        negativeRejectCall.setOnClickListener(voipActivity.voipClickListener);
        videoingCameraSwitch.setOnClickListener(voipActivity.voipClickListener);
        turnAudioSwitch.setOnClickListener(voipActivity.voipClickListener);
        smallVideo.setOnClickListener(voipActivity.voipClickListener);

        // findViewById returns the first view with id img in the inflated tree. onActivityCreated
        // sets the video icon on it, and again on the img inside whichever panel is shown.
        callIcon= (ImageView) view.findViewById(R.id.img);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        callIcon.setImageResource(R.mipmap.ic_video_voip);

        // Read from the activity rather than from the arguments; true shows the accept/reject
        // panel, false the dialling panel.
        isIncoming=voipActivity.mIncomingCall;

        if (isIncoming) {

            //接听
            CallSoundPlayer.addresource( R.raw.avchat_ring);

            // Incoming: the ring sound above was started without a listener, so onComplete is not
            // triggered from this path, and only the accept/reject panel is visible.
            positiveCall.setVisibility(View.GONE);
            negativeCall.setVisibility(View.VISIBLE);
            ImageView imageView= (ImageView)negativeCall.findViewById(R.id.img);
            imageView.setImageResource(R.mipmap.ic_video_voip);
            videoing.setVisibility(View.GONE);

            negativeNickName.setText(voipActivity.otherNickName);
            // Avatar fallback: a non-empty image path loads through Picasso with a placeholder and
            // error image. Otherwise the nickname's first character is drawn on a coloured
            // background ("Bob" gives "B"). With neither, a fixed text label is shown. The
            // substring call only runs after the non-empty check.
            if(!TextUtils.isEmpty(voipActivity.otherHeadIco)){
                Picasso.with(SmartApplication.application).load(CommonUtils.getImg(voipActivity.otherHeadIco)).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(negativeHeadIco);
            }else {
                if(!TextUtils.isEmpty(voipActivity.otherNickName)) {
                    negativeHeadIco.setTextAndColor(voipActivity.otherNickName.substring(0, 1), Color.parseColor("#FF2195F2"));
                }else {
                    negativeHeadIco.setTextAndColor("未知", Color.parseColor("#FF2195F2"));
                }
            }

            negativeTips.setText(getString(R.string.ec_voip_invited_video_tip));

        } else {

            //拨打
            CallSoundPlayer.addresource( R.raw.avchat_connecting, this);
            // Outgoing: the connecting sound above was given this fragment as its listener, and
            // its onComplete places the actual call. Without a nickname the avatar falls back to
            // the person icon instead of the text label used for incoming calls.
            positiveNickName.setText(voipActivity.otherNickName);
            if(!TextUtils.isEmpty(voipActivity.otherHeadIco)){
                Picasso.with(SmartApplication.application).load(CommonUtils.getImg(voipActivity.otherHeadIco)).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(positiveHeadIco);
            }else {
                if(!TextUtils.isEmpty(voipActivity.otherNickName)) {
                    positiveHeadIco.setTextAndColor(voipActivity.otherNickName.substring(0,1),Color.parseColor("#FF2195F2"));
                }else {
                    positiveHeadIco.setImageResource(R.mipmap.ic_person);
                }
            }

            // The dialling panel is made visible only after its contents are filled, and the img
            // inside it gets the video icon.
            positiveTips.setText(R.string.ec_voip_call_connecting_server);

            positiveCall.setVisibility(View.VISIBLE);
            negativeCall.setVisibility(View.GONE);
            ImageView imageView= (ImageView) positiveCall.findViewById(R.id.img);
            imageView.setImageResource(R.mipmap.ic_video_voip);
            videoing.setVisibility(View.GONE);

        }


    }

    @Override
    public void onComplete() {
        // The call is posted to the main handler and runs 500 ms after the connecting sound
        // completes.
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AVChatOptionalConfig config=new AVChatOptionalConfig();
                config.enableVideoRotate(true);

                // call2 dials the account from the "voip" argument as a VIDEO call and passes
                // along the activity's extendMessage.
                final AVChatManager avChatManager = AVChatManager.getInstance();
                // 通过SDK去呼叫对方
                avChatManager.call2(callArguments.getString("voip"), AVChatType.VIDEO, voipActivity.extendMessage, new AVChatCallback<AVChatData>() {
                    @Override
                    public void onSuccess(AVChatData data) {

                        // Arms the activity's timeout runnable to run 40 * 1000 = 40 000 ms after
                        // the invitation succeeds.
                        MainThreadHandler.getMainHandler().postDelayed(voipActivity.timeoutRunnble, 40 * 1000);

                        // The call data is kept on the activity, and the connecting sound is
                        // swapped for the ring sound while the peer is invited.
                        voipActivity.avChatData = data;
                        positiveTips.setText("正在等待对方接收邀请");
                        CallSoundPlayer.release();
                        CallSoundPlayer.addresource( R.raw.avchat_ring);
                    }

                    @Override
                    public void onFailed(int i) {
                        Log.i("Reno", "success");
                        // Failure handling depends on the activity's willHangUp flag. When it is
                        // set, the activity hangs up and the sound is released. Otherwise the
                        // sound is released and the ring sound restarted.
                        if (voipActivity != null && voipActivity.willHangUp) {
                            voipActivity.hangUp();
                            CallSoundPlayer.release();
                        } else {
                            CallSoundPlayer.release();
                            CallSoundPlayer.addresource( R.raw.avchat_ring);
                        }
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        // An exception releases the sound, shows the generic failure toast and
                        // finishes the activity.
                        CallSoundPlayer.release();
                        ToastUtils.showToast("发起通话失败~~");
                        Log.i("voip", "2131165264");
                        voipActivity.finish();


                    }
                });

            }
        },500);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host is a VoipActivity. The arguments are captured
        // here too, before any view or call code reads them.
        voipActivity= (VoipActivity) context;
        callArguments = getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout shared with AudioCallFragment.
        return inflater.inflate(R.layout.ec_video_call, container, false);
    }


    public void addIntoLocalSurfaceView(SurfaceView localSurfaceView) {
        // A View can have only one parent, and addView throws IllegalStateException otherwise.
        // Detaching the surface from any earlier container first lets it be moved between
        // containers.
        if (localSurfaceView.getParent() != null) {
            ((ViewGroup) localSurfaceView.getParent()).removeView(localSurfaceView);
        }
             smallVideo.addView(localSurfaceView);
             // Media-overlay Z order puts the local surface above other SurfaceViews in the
             // window, so the small preview shows over the remote video in largeVideo.
             localSurfaceView.setZOrderMediaOverlay(true);


    }

    public void addIntoRemoteSurfaceView(SurfaceView remoteSurfaceView) {
        if (remoteSurfaceView.getParent() != null) {
            ((ViewGroup) remoteSurfaceView.getParent()).removeView(remoteSurfaceView);
        }


            largeVideo.addView(remoteSurfaceView);
            // The remote surface stays in normal media Z order, beneath the overlaid local
            // preview.
            remoteSurfaceView.setZOrderMediaOverlay(false);


    }


}
