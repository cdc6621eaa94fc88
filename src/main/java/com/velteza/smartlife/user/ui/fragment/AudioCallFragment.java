/*
 * Drives the audio-call screen inside VoipActivity. It picks the outgoing or incoming panel from
 * the activity's mIncomingCall flag, fills in the peer's name and avatar, and starts the matching
 * sound through CallSoundPlayer. Every button wired here goes to the activity's shared
 * voipClickListener, so this fragment only lays out views. For an outgoing call the fragment is
 * handed to the connecting sound as a CompletionListener. Its onComplete then places the SDK audio
 * call after a 500 ms delay, stores the returned AVChatData on the activity and arms the
 * activity's timeout runnable.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;

public class AudioCallFragment extends Fragment implements CompletionListener {
    //呼叫
    public RelativeLayout negativeCall;
    public PercentRelativeLayout positiveCall;
    public AvatarImageView positiveHeadIco,negativeHeadIco;
    public ImageView positiveStop;
    public TextView positiveNickName,positiveTips,negativeNickName,negativeTips;
    public PercentRelativeLayout videoingCall;
    public ImageView negativeRejectCall,negativeAcceptCall;
    public ImageButton speakSwitch,volumeSwitch;
    public Chronometer voicingChronometer;
    /**
     * Copied from VoipActivity.mIncomingCall in onActivityCreated; true selects the accept/reject
     * panel, false the dialling panel.
     */
    protected boolean isIncoming = false;
    private VoipActivity voipActivity;
    /**
     * Arguments captured in onCreate; onComplete reads the "voip" entry from them as the account
     * passed to call2, so outgoing calls rely on the arguments carrying that key.
     */
    private Bundle callArguments;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callArguments = getArguments();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        positiveCall = (PercentRelativeLayout) view.findViewById(R.id.positive_call_layout);
        negativeCall = (RelativeLayout) view.findViewById(R.id.negative_call_layout);
        videoingCall = (PercentRelativeLayout) view.findViewById(R.id.videoing_layout);
        positiveNickName = (TextView) view.findViewById(R.id.positive_callpeople_tv);
        positiveHeadIco = (AvatarImageView) view.findViewById(R.id.positive_callpeople_rv);
        positiveTips = (TextView) view.findViewById(R.id.positive_notice_tips);
        positiveStop = (ImageView) view.findViewById(R.id.positive_stop);
        voicingChronometer= (Chronometer) view.findViewById(R.id.positive_chronometer);
        negativeNickName = (TextView) view.findViewById(R.id.negative_callpeople_tv);
        negativeHeadIco = (AvatarImageView) view.findViewById(R.id.negative_callpeople_rv);
        negativeTips = (TextView) view.findViewById(R.id.negative_notice_tips);
        negativeAcceptCall = (ImageView) view.findViewById(R.id.negative_video_accept);
        negativeRejectCall = (ImageView) view.findViewById(R.id.negative_video_stop);
        speakSwitch = (ImageButton) view.findViewById(R.id.speaking_switch);
        volumeSwitch = (ImageButton) view.findViewById(R.id.volume_switch);


        // Both toggles start with their "on" backgrounds.
        volumeSwitch.setBackgroundResource(R.mipmap.audio_on);
        speakSwitch.setBackgroundResource(R.mipmap.speak_on);

        // voipActivity is set only in onAttach, which the fragment lifecycle runs before
        // onViewCreated, so the shared listener is reachable here; all five buttons report to that
        // one activity listener.
        positiveStop.setOnClickListener(voipActivity.voipClickListener);
        negativeAcceptCall.setOnClickListener(voipActivity.voipClickListener);
        negativeRejectCall.setOnClickListener(voipActivity.voipClickListener);
        speakSwitch.setOnClickListener(voipActivity.voipClickListener);
        volumeSwitch.setOnClickListener(voipActivity.voipClickListener);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Audio focus is muted through CommonUtils before any call sound is started below.
        CommonUtils.muteAudioFocus(true);
        isIncoming=voipActivity.mIncomingCall;
        if (!isIncoming) {
            //拨打
            CallSoundPlayer.addresource( R.raw.avchat_connecting, this);



            // Only the dialling panel stays visible. The img view inside it gets the phone icon
            // because the layout is shared with video calls.
            positiveCall.setVisibility(View.VISIBLE);
            ImageView imageView= (ImageView)positiveCall.findViewById(R.id.img);
            imageView.setImageResource(R.mipmap.ic_perm_phone_msg_hui);
            negativeCall.setVisibility(View.GONE);
            videoingCall.setVisibility(View.GONE);

            positiveNickName.setText(voipActivity.otherNickName);
            // Avatar fallback: a non-empty image path is loaded with Picasso, using the
            // placeholder image on load and on error. Otherwise the nickname's first character is
            // drawn on a coloured background, so "Alice" gives "A". With neither, the generic
            // person icon is shown. substring(0,1) only runs after the isEmpty check, so it never
            // sees an empty name.
            if(!TextUtils.isEmpty(voipActivity.otherHeadIco)){
                Picasso.with(SmartApplication.application).load(CommonUtils.getImg(voipActivity.otherHeadIco)).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(positiveHeadIco);
            }else {
                if(!TextUtils.isEmpty(voipActivity.otherNickName)) {
                    positiveHeadIco.setTextAndColor(voipActivity.otherNickName.substring(0,1),Color.parseColor("#FF2195F2"));
                }else {
                    positiveHeadIco.setImageResource(R.mipmap.ic_person);
                }
            }
            positiveTips.setText("正在链接服务器...");

        } else {
            //接听
            CallSoundPlayer.addresource( R.raw.avchat_ring);


            positiveCall.setVisibility(View.GONE);
            negativeCall.setVisibility(View.VISIBLE);
            ImageView imageView= (ImageView)negativeCall.findViewById(R.id.img);
            imageView.setImageResource(R.mipmap.ic_perm_phone_msg_hui);
            videoingCall.setVisibility(View.GONE);

            negativeNickName.setText(voipActivity.otherNickName);
            if(!TextUtils.isEmpty(voipActivity.otherHeadIco)){
                Picasso.with(SmartApplication.application).load(CommonUtils.getImg(voipActivity.otherHeadIco)).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(negativeHeadIco);
            }else {
                if(!TextUtils.isEmpty(voipActivity.otherNickName)) {
                    negativeHeadIco.setTextAndColor(voipActivity.otherNickName.substring(0, 1), Color.parseColor("#FF2195F2"));
                }else {
                    // Unlike the outgoing side, a missing nickname here shows a fixed text label
                    // rather than the person icon.
                    negativeHeadIco.setTextAndColor("未知", Color.parseColor("#FF2195F2"));
                }
            }


        }


        // Set after both branches, so it also runs for outgoing calls.
        negativeTips.setText(getString(R.string.ec_voip_invited_voice_tip));
    }

    @Override
    public void onComplete() {
        // The main handler runs this with a 500 ms delay, so the SDK call starts on the main
        // thread half a second after the sound completes.
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final AVChatManager avChatManager = AVChatManager.getInstance();
                // 通过SDK去呼叫对方
                avChatManager.call2(callArguments.getString("voip"), AVChatType.AUDIO, voipActivity.extendMessage, new AVChatCallback<AVChatData>() {
                    @Override
                    public void onSuccess(AVChatData data) {
                        // Removing before reposting keeps a single pending timeout, so the 40 *
                        // 1000 = 40 000 ms countdown restarts from this success instead of a
                        // second copy being queued.
                        MainThreadHandler.getMainHandler().removeCallbacks(voipActivity.timeoutRunnble);
                        MainThreadHandler.getMainHandler().postDelayed(voipActivity.timeoutRunnble, 40 * 1000);
                        voipActivity.avChatData = data;
                        positiveTips.setText("正在等待对方接收邀请");
                        // The connecting sound is released and replaced by the ring sound while
                        // the peer is being invited.
                        CallSoundPlayer.release();
                        CallSoundPlayer.addresource( R.raw.avchat_ring);

                    }

                    @Override
                    public void onFailed(int i) {

                        CallSoundPlayer.release();
                        // Each listed SDK code gets its own toast and any other code falls back to
                        // a generic failure toast; in every case the activity is finished
                        // afterwards.
                        if(i == 403) {
                            ToastUtils.showToast("暂无权限，请开通视频服务~~");
                        }else if (i == 404) {
                            ToastUtils.showToast("貌似对方不在线呢~~");
                        }else if(i==1000){
                                ToastUtils.showToast("本地发生了一个异常，请稍后再试哦~~");
                        }else if(i==415){
                            ToastUtils.showToast("还没有连接网络哦~~");
                        }else if(i==503){
                            ToastUtils.showToast("服务器大人现在太忙，请稍后~~");
                        }else if(i==11001){
                            ToastUtils.showToast("对方已离线");
                        } else{
                                ToastUtils.showToast("发起通话失败~~");
                        }

                        voipActivity.finish();
                    }


                    @Override
                    public void onException(Throwable throwable) {
                        // An exception gets the generic failure toast and closes the activity, the
                        // same as an unlisted failure code.
                        CallSoundPlayer.release();
                        ToastUtils.showToast("发起通话失败~~");
                        voipActivity.finish();

                    }
                });

            }
        },500);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a VoipActivity; the view and call methods
        // read activity state through this reference.
        voipActivity= (VoipActivity) context;
    }



    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout shared with VideoCallFragment; the unused video panel is hidden in
        // onActivityCreated.
        return inflater.inflate(R.layout.ec_video_call, container, false);
    }
}
